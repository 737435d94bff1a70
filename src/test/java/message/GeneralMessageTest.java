/*
 * Checks how sendSettingsTab splits general-message users. Each phone number gets its own SMS, and
 * all addresses share one mail with a comma-joined recipient list. The power-up tag and the
 * periodical tag also send an app request, and the periodical tag can add I/O status and mail log
 * attachments.
 */
package message;

import static org.junit.Assert.*;

import main.GV;
import org.junit.Test;

public class GeneralMessageTest
{
	@Test
	public void power_up_and_periodical_split_sms_users_and_one_mail()
	{
		GV.generalMessageUser = new String[]{"+31600000001", "a@b.com", "c@d.com"};
		GV.nrgeneralMessageUsers = 3;
		GV.moduleName = "Unit";
		GV.startupMessageText = "Power";
		GV.periodicalMessage = false;
		GV.remotePortal = false;
		GV.power_down = false;
		GV.useAPP = "true";
		GV.mobileData = "True";
		GV.smtpFrom = "f";
		GV.smtpDefaultSubject = "S";
		GV.nr_ui = 0;
		GV.sms_buffer.removeAllElements();
		GV.mail_buffer.removeAllElements();
		// For the power-up tag, the SMS and mail text is the module name, a CR and the startup
		// text.
		General_Message.sendSettingsTab("~power_up_mess~");
		assertEquals("[+31600000001||Unit\rPower||true||]", GV.sms_buffer.toString());
		assertEquals("[f||a@b.com,c@d.com||S||Unit\rPower||null||null||false||null||]", GV.mail_buffer.toString());
		assertTrue(((String) GV.http_buffer.elementAt(0)).endsWith("&text=Power"));
		GV.mail_buffer.removeAllElements();
		// Plain text without a tag is mailed as given, with no module-name prefix.
		General_Message.sendSettingsTab("Unit recovered");
		assertEquals("[f||a@b.com,c@d.com||S||Unit recovered||null||null||false||null||]", GV.mail_buffer.toString());

		GV.sms_buffer.removeAllElements();
		GV.mail_buffer.removeAllElements();
		GV.http_buffer.removeAllElements();
		GV.periodicalMessage = true;
		GV.periodicalMessageText = "Daily";
		// With the three add flags set, "DO1 = 0" is appended, and the event and analog logs go
		// out as two attachment mails ahead of the text mail. Their recipient list ends in a
		// trailing comma.
		GV.periodicalAddIOStat = true;
		GV.periodicalAddEVLog = true;
		GV.periodicalAddAILog = true;
		General_Message.sendSettingsTab("~peri_mess~");
		assertEquals("[+31600000001||Unit\rDaily\rDO1 = 0\r||true||]", GV.sms_buffer.toString());
		assertEquals("[f||a@b.com,c@d.com,||S||Periodical Log File||eep_eventLog.txt||eeprom||true||null||, "
			+ "f||a@b.com,c@d.com,||S||Periodical Log File||eep_aiLog.txt||eeprom||true||null||, "
			+ "f||a@b.com,c@d.com||S||Unit\rDaily\r\nDO1 = 0\r\r||null||null||false||null||]", GV.mail_buffer.toString());
		assertTrue(((String) GV.http_buffer.elementAt(0)).endsWith("&type=event&time=&text=Daily"));
	}
}
