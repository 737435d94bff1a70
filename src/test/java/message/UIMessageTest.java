/*
 * UI_message turns queued input alarms into one SMS per phone user and one mail for the addresses,
 * skipping "null" slots. With confirmation on, Confirm sends the alarm on, one user at a time,
 * until someone answers. setUp gives input 1 five users, with confirmation on the rising flank, a
 * delay of "1" and one repeat.
 */
package message;

import static org.junit.Assert.*;

import com.cinterion.io.ATCommand;
import java.util.Arrays;
import main.GV;
import org.junit.Before;
import org.junit.Test;

public class UIMessageTest
{
	@Before
	public void setUp()
	{
		GV.GlobalAtc = new ATCommand(false);
		GV.nr_ui = 1;
		GV.remotePortal = false;
		GV.logEvents = "false";
		GV.smtpFrom = "m@x";
		GV.smtpDefaultSubject = "S";
		// Filling with "null" first makes every slot after the five users an empty entry.
		Arrays.fill(GV.ar_uiUser[0], "null");
		String[] u = {"+31611111111", "null", "a@x", "+31622222222", "b@x"};
		System.arraycopy(u, 0, GV.ar_uiUser[0], 0, u.length);
		GV.ar_uiConfirmStartOnRisingFlank[0] = "true";
		GV.ar_uiConfirmStartOnFallingFlank[0] = "false";
		GV.ar_uiConfirmDelay[0] = "1";
		GV.ar_uiConfirmRepeats[0] = "1";
		GV.ar_diMessageTextRising[0] = "open";
		GV.sms_buffer.removeAllElements();
		GV.mail_buffer.removeAllElements();
	}
	
	private static void alarm(String stat, String text)
	{
		GV.ar_uiStat[0] = stat;
		GV.UI_buffer.addElement("0M Door " + text);
		new UI_message().run();
	}
	
	@Test
	public void alarmGoesBySmsToPhoneUsersAndInOneMail()
	{
		GV.ar_uiConfirm[0] = "false";
		// A leading entry that is not an alarm line is queued first, and the buffer must still end
		// up empty.
		GV.UI_buffer.addElement("x");
		alarm("1", "open");
		assertEquals("[+31611111111||M Door open||false||, +31622222222||M Door open||false||]", GV.sms_buffer.toString());
		assertEquals("[m@x||a@x,b@x||S||M Door open||null||null||false||null||]", GV.mail_buffer.toString());
		assertTrue(GV.UI_buffer.isEmpty());
	}
	
	@Test
	public void confirmationWalksValidUsersAfterDelayForRepeatsPlusOnePasses()
	{
		// Only the first phone user gets the first alarm. Each passed interval then sends to the
		// next valid user in list order, wrapping around, for repeats plus one passes, and then
		// stops.
		GV.ar_uiConfirm[0] = "true";
		alarm("1", "open");
		assertEquals(1, GV.sms_buffer.size());
		assertEquals(0, GV.mail_buffer.size());
		assertEquals("open", GV.ar_confirmation_last[0]);
		Confirm.check_confirm();
		String sent = "";
		for (int i = 0; i < 10; i++)
		{
			int n = GV.sms_buffer.size() + GV.mail_buffer.size();
			// Moves the send timestamp back 60000 ms so that each check sees the confirm delay as
			// passed.
			GV.ar_uiConfirmSendTimestamp[0] -= 60000;
			Confirm.check_confirm();
			// The current sender is recorded only on steps that added a message.
			sent += GV.sms_buffer.size() + GV.mail_buffer.size() > n ? GV.ar_confirmSender[0] + " " : "";
		}
		assertEquals("a@x +31622222222 b@x +31611111111 a@x +31622222222 b@x ", sent);
		// Each confirm mail goes to a single address.
		assertEquals("m@x||a@x||S||M Door open||null||null||false||null||", GV.mail_buffer.elementAt(0));
		assertFalse(GV.ar_Confirming[0] || GV.confirmingSequence);
	}
	
	@Test
	public void answerOfWaitedUserEndsAndReturningFlankStops()
	{
		GV.ar_uiConfirm[0] = "true";
		alarm("1", "open");
		GV.logEvents = "true";
		// An answer from a user not yet messaged keeps confirmation running. An answer from the
		// user already messaged ends it and records who ended it.
		answer("+31622222222");
		assertTrue(GV.ar_Confirming[0]);
		answer("+31611111111");
		assertFalse(GV.ar_Confirming[0]);
		assertEquals("+31611111111", GV.ar_confirmation_ended_by[0]);
		assertEquals("event_log|| - Incoming SMS from +31611111111: ok||", GV.log_buffer.lastElement());
		
		alarm("1", "open");
		assertTrue(GV.ar_Confirming[0]);
		GV.sms_buffer.removeAllElements();
		// The falling flank stops confirmation. Because confirmation starts only on rising flanks,
		// the closed message goes to both phones and one mail.
		alarm("0", "closed");
		assertFalse(GV.ar_Confirming[0]);
		assertEquals(2, GV.sms_buffer.size());
		assertEquals(1, GV.mail_buffer.size());
		
		alarm("1", "ajar");
		assertEquals("M Door ajar", GV.ar_confirmation_last[0]);
		assertFalse(GV.ar_ConfirmingFirst[0]);
	}
	
	private static void answer(String nr)
	{
		// The reply is stored in the simulated SMS store, which raises +CMTI. Queuing "1" assumes
		// the reply occupies slot 1.
		ATCommand.typed("sms " + nr + " ok");
		GV.incoming_message_buffer.addElement("1");
		new Process_sms().run();
	}
}
