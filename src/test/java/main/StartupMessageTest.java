/*
 * Restart messages are built from records left in the RMS_PWR_DWN and RMS_OTA stores. Running
 * startup_message twice checks that each message goes out once and that the records are reset
 * afterwards.
 */
package main;

import static org.junit.Assert.*;

import files.RMS;
import org.junit.Test;

public class StartupMessageTest
{
	@Test
	public void restart_messages_are_sent_once_and_reset() throws Exception
	{
		TestHost.init();
		RMS.update_record(1, "true", "RMS_PWR_DWN");
		RMS.update_record(1, "true", "RMS_OTA");
		// As the expected texts show, record 2 is the number that receives the configuration
		// message and record 4 is the earlier firmware version.
		RMS.update_record(2, "+31600000001", "RMS_OTA");
		RMS.update_record(3, "true", "RMS_OTA");
		RMS.update_record(4, "0.9", "RMS_OTA");
		RMS.update_record(5, "TCP", "RMS_OTA");
		GV.settings_message_buffer.removeAllElements();
		GV.sms_buffer.removeAllElements();
		GV.http_buffer.removeAllElements();
		GV.rms_set_delay = 0;
		GV.startup_messages_checked = false;
		GV.power_down = false;
		GV.startupMessage = "True";
		GV.useAPP = "true";
		GV.moduleName = "Unit";
		GV.firmwareVersion = "1.0";
		for (int i = 0; i < 2; i++)
		{
			// The checked flag is cleared before each call so the second call also runs, and it
			// must add nothing new.
			GV.startup_messages_checked = false;
			TimerTask_0.startup_message();
		}
		assertEquals("[~power_up_mess~]", GV.settings_message_buffer.toString());
		assertEquals("[+31600000001||Unit configuration file updated||true||]", GV.sms_buffer.toString());
		assertEquals(2, GV.http_buffer.size());
		assertTrue(((String) GV.http_buffer.elementAt(1)).endsWith("&text=Firmware+updated+from%3A+0.9+to%3A+1.0"));
		String records = RMS.read_record(1, "RMS_PWR_DWN");
		for (int id = 1; id <= 5; id++)
		{
			records += "," + RMS.read_record(id, "RMS_OTA");
		}
		// After sending, the flags read back "false" and records 2, 4 and 5 of RMS_OTA read
		// "null".
		assertEquals("false,false,null,false,null,null", records);
	}
}
