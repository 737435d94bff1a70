/*
 * Checks a ring-triggered one-shot on output 1: a listed caller switches it on, and a later tick
 * switches it off with the fall text.
 */
package main;

import static org.junit.Assert.*;

import com.cinterion.io.ATCommand;
import org.junit.Test;

public class OneShotTest
{
	@Test
	public void ringShotEndsAfterItsTimeOnTimerTicks()
	{
		GV.GlobalAtc = new ATCommand(false);
		GV.starting_up = false;
		GV.T0_running = true;
		GV.moduleName = "M";
		GV.useAPP = "true";
		GV.ar_doUser = new String[][]{{"0612345678"}};
		GV.ar_doRingToggle[0] = "True";
		GV.ar_doRingShot[0] = "2";
		GV.ar_doFallMessageText[0] = "off";
		GV.oneshot__fall_answer[0] = true;
		GV.ring_buffer.addElement("+31612345678");
		GV.ring_buffer_time = 1;
		TimerTask_0 timer = new TimerTask_0();
		// Two ticks are run before the output is expected to be on in one-shot mode.
		timer.run();
		timer.run();
		assertTrue(GV.ar_doOneShot[0]);
		assertEquals(1, GV.ar_doStatus[0]);
		
		// Moving the switch timestamp 2000 ms back lets the next tick find the two-second shot
		// expired without waiting. That tick turns DO1 off and queues the fall text by SMS and to
		// the app.
		GV.ar_doDelayTimestamp[0] -= 2000;
		timer.run();
		assertFalse(GV.ar_doOneShot[0]);
		assertEquals(0, GV.ar_doStatus[0]);
		assertEquals("+31612345678||M DO1 = off after 2 seconds||false||", GV.sms_buffer.lastElement());
		assertTrue(GV.http_buffer.lastElement().toString().endsWith("text=DO1+off"));
	}
}
