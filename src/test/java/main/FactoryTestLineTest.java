/*
 * Checks that, in test mode, the timer prints the status line only on every second tick. The first
 * run prints nothing and the second prints the fields the assertion lists.
 */
package main;

import static org.junit.Assert.*;

import com.cinterion.io.ATCommand;
import org.junit.Test;

public class FactoryTestLineTest
{
	@Test
	public void status_line_every_two_ticks_in_test_mode()
	{
		GV.GlobalAtc = new ATCommand(false);
		GV.starting_up = false;
		GV.moduleIsTesting = true;
		GV.ar_doStatus[0] = 1;
		GV.img_ar_doStatus[0] = 1;
		ATCommand.typed("in 0 12000");
		TestHost.capture();
		TimerTask_0 timer = new TimerTask_0();
		timer.run();
		assertEquals(-1, TestHost.output().indexOf("[MODULE_STATUS]"));
		timer.run();
		assertTrue(TestHost.output().indexOf("||[MODULE_STATUS]||1||0||1||11.99||||1.0.0||0||") >= 0);
	}
}
