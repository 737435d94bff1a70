/*
 * startApp takes the IMEI and model from the simulated modem's AT+CGSN and AT+CGMM answers and the
 * module name from the loaded settings. Its own timer is cancelled so that a single manual tick
 * completes startup.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest
{
	@Test
	public void startup_reads_the_modem_and_ends_through_the_timer()
	{
		TestHost.init();
		TestHost.capture();
		new Startup().startApp();
		Startup.timer_0.cancel();
		assertEquals("351234567890123", GV.imei);
		assertEquals("ELS61-E", GV.modemType);
		assertTrue(GV.SIM_CARD_FOUND);
		assertEquals("Unit-1", GV.moduleName);
		
		TimerTask_0 timer = new TimerTask_0();
		timer.run();
		assertTrue(GV.moduleIsRunning);
		assertTrue(TestHost.output().indexOf("module started") >= 0);
	}
}
