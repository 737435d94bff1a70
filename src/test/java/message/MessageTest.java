/*
 * Send_SMS empties sms_buffer through the simulated AT+CMGS exchange. While registered (creg 1),
 * the message is printed and an entry with no number is dropped without a log line. With creg 0,
 * the modem answers +CMS ERROR and one event-log line records the failure, and the buffer is
 * emptied in both cases.
 */
package message;

import static org.junit.Assert.*;

import com.cinterion.io.ATCommand;
import main.GV;
import main.TestHost;
import org.junit.Test;

public class MessageTest
{
	@Test
	public void sendsSmsSkipsEntryWithoutNumberAndLogsFailure()
	{
		GV.GlobalAtc = new ATCommand(false);
		GV.logEvents = "true";
		GV.log_buffer.removeAllElements();
		ATCommand.typed("creg 1");
		GV.sms_buffer.addElement("+31611111111||hello||false||");
		GV.sms_buffer.addElement("||lost||false||");
		GV.sms_buffer_clear = true;
		GV.clearing_buffer = true;
		TestHost.capture();
		new Send_SMS().run();
		assertTrue(TestHost.output().contains("SMS to +31611111111: hello"));
		assertTrue(GV.log_buffer.isEmpty());
		assertTrue(GV.sms_buffer.isEmpty());
		assertFalse(GV.sms_buffer_clear || GV.clearing_buffer);
		
		ATCommand.typed("creg 0");
		GV.sms_buffer.addElement("+31611111111||hello||false||");
		new Send_SMS().run();
		assertEquals("[event_log|| - SMS to +31611111111 failed||]", GV.log_buffer.toString());
		assertTrue(GV.sms_buffer.isEmpty());
	}
}
