/*
 * Process_RING takes a caller from ring_buffer and toggles DO1 when the caller passes the output's
 * number check. setUp lists 0612345678 and 12345 with the check on and DO1 off.
 */
package message;

import static org.junit.Assert.*;

import com.cinterion.io.ATCommand;
import main.GV;
import org.junit.Before;
import org.junit.Test;

public class RingTest
{
	@Before
	public void setUp()
	{
		GV.GlobalAtc = new ATCommand(false);
		GV.nr_do = 1;
		GV.moduleName = "M";
		GV.logEvents = "false";
		GV.remotePortal = false;
		GV.useAPP = "true";
		GV.ar_doUser = new String[][]{{"0612345678", "12345"}};
		GV.ar_doNumberID[0] = "True";
		GV.ar_doRingToggle[0] = "True";
		GV.ar_doMessage[0] = "True";
		GV.ar_doMessageText[0] = "on";
		GV.ar_doFallMessageText[0] = "off";
		GV.ar_doStatus[0] = 0;
		GV.oneshot__rise_answer[0] = true;
		GV.sms_buffer.removeAllElements();
		GV.http_buffer.removeAllElements();
	}
	
	private static void ring(String nr)
	{
		GV.ring_buffer.addElement(nr);
		new Process_RING().run();
	}
	
	@Test
	public void listedCallerTogglesAndIsAnswered()
	{
		GV.ar_doRingShot[0] = "0";
		GV.remotePortal = true;
		GV.PortalOpen = true;
		GV.mobileData = "True";
		GV.imei = "123";
		// +31612345678 is accepted for the listed 0612345678, as the toggle shows. With the portal
		// open, the change is queued on tcp_buffer in IOCHANGE form with the IMEI.
		ring("+31612345678");
		assertEquals(1, GV.ar_doStatus[0]);
		assertEquals("~~IOCHANGE~~123~~||do||1||1||~~", GV.tcp_buffer.lastElement());
		GV.remotePortal = false;
		ring("+31612345678");
		assertEquals(0, GV.ar_doStatus[0]);
		assertEquals("+31612345678||M DO1 off\r\n||false||", GV.sms_buffer.elementAt(1));
		assertTrue(GV.http_buffer.elementAt(0).toString().endsWith("text=DO1+on"));
		
		// An unlisted number and the bare 12345 leave DO1 unchanged and add no SMS. Once the
		// number check is off, any caller toggles the output.
		ring("+31699999999");
		ring("12345");
		assertEquals(0, GV.ar_doStatus[0]);
		assertEquals(2, GV.sms_buffer.size());
		GV.ar_doNumberID[0] = "False";
		ring("+31699999999");
		assertEquals(1, GV.ar_doStatus[0]);
		
		// With two callers queued, the reply is expected to go to +31622222222, the one added
		// last.
		GV.ring_buffer.addElement("+31611111111");
		ring("+31622222222");
		assertEquals("+31622222222||M DO1 on\r\n||false||", GV.sms_buffer.lastElement());
	}
}
