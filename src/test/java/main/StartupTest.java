package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cinterion.io.ATCommand;

import org.junit.Test;

public class StartupTest
{
	@Test
	public void startup_reads_the_modem_ends_through_the_timer_and_reports_the_network()
	{
		TestHost.init();
		TestHost.capture();
		ATCommand.typed("creg 0");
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
		
		for (int tick = 0; tick < 10; tick++)
		{
			timer.run();
		}
		assertEquals("2", GV.ar_errors[4]);
		
		ATCommand.typed("creg 1");
		for (int tick = 10; tick < 60; tick++)
		{
			timer.run();
		}
		assertTrue(GV.gsm_connection_ok);
		assertTrue(TestHost.output().indexOf("LED_COM_GREEN: 0 -> 1") >= 0);
	}
}
