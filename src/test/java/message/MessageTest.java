package message;

import static org.junit.Assert.*;

import com.cinterion.io.ATCommand;
import main.GV;
import main.TestHost;
import org.junit.Test;

public class MessageTest
{
	@Test
	public void sendsSmsAndSkipsEntryWithoutNumber()
	{
		GV.GlobalAtc = new ATCommand(false);
		ATCommand.typed("creg 1");
		GV.sms_buffer.removeAllElements();
		GV.sms_buffer.addElement("+31611111111||hello||false||");
		GV.sms_buffer.addElement("||lost||false||");
		GV.sms_buffer_clear = true;
		GV.clearing_buffer = true;
		TestHost.capture();
		new Send_SMS().run();
		String out = TestHost.output();
		assertTrue(out.contains("SMS to +31611111111: hello"));
		assertFalse(out.contains("lost"));
		assertTrue(GV.sms_buffer.isEmpty());
		assertFalse(GV.sms_buffer_clear || GV.clearing_buffer);
	}
	
	@Test
	public void smsFromWaitedUserEndsConfirmation()
	{
		GV.GlobalAtc = new ATCommand(false);
		GV.logEvents = "true";
		GV.remotePortal = false;
		GV.log_buffer.removeAllElements();
		GV.ar_Confirming[0] = true;
		GV.ar_confirmSender[0] = "0612345678";
		GV.ar_confirmation_ended_by[0] = "";
		GV.GlobalAtc.send("AT+CMGD=1\r");
		ATCommand.typed("sms +31612345678 ok");
		GV.incoming_message_buffer.removeAllElements();
		GV.incoming_message_buffer.addElement("1");
		new Process_sms().run();
		assertEquals("event_log|| - Incoming SMS from +31612345678: ok||", GV.log_buffer.elementAt(0));
		assertEquals("+31612345678", GV.ar_confirmation_ended_by[0]);
		assertFalse(GV.ar_Confirming[0]);
		assertFalse(GV.incoming_message_buffer_clear);
	}
	
	@Test
	public void doSenderMatchesLastNineDigits()
	{
		GV.ar_doUser = new String[][]{{"", "null", "0612345678"}};
		assertTrue(Validate.validate_do_sender("+31612345678", 0));
		assertFalse(Validate.validate_do_sender("+31612345679", 0));
	}
}
