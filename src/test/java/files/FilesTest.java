/*
 * Checks the record-store updater, the event log and the analog log against the emulator's
 * in-memory record store that TestHost.init installs. Each test first resets the shared GV buffers
 * and files it reads, because GV is static and keeps its state across tests.
 */
package files;

import static org.junit.Assert.*;

import main.GV;
import main.TestHost;
import org.junit.Test;

public class FilesTest
{
	@Test
	public void updaterWritesPastTheEndAndMissingReadsEmpty()
	{
		TestHost.init();
		GV.RMS_io_buffer.removeAllElements();
		// A queued entry reads store||record id||value||. Record 3 of store T is written although
		// records 1 and 2 never were, and any missing record or store reads back as an empty
		// string.
		GV.RMS_io_buffer.addElement("T||3||abc||");
		GV.RMS_io_buffer_busy = true;
		new RMS_updater().run();
		assertEquals("abc", RMS.read_record(3, "T"));
		assertEquals("", RMS.read_record(2, "T"));
		assertEquals("", RMS.read_record(4, "T"));
		assertEquals("", RMS.read_record(1, "none"));
		assertTrue(GV.RMS_io_buffer.isEmpty());
		assertFalse(GV.RMS_io_buffer_busy);
	}
	
	@Test
	public void eventLogStopsWhenFull()
	{
		TestHost.init();
		WriteFile.WriteFile("eeprom", "eep_eventLog.txt", "", false);
		// Each logged line is 14 bytes: the "T " timestamp, the event text and CRLF. The expected
		// file holds two lines, 28 bytes, so the third event is the one dropped after the 20-byte
		// limit has been passed.
		GV.max_log_size = 20;
		GV.EventLogFullDetected = false;
		GV.fullTimeStamp = "T ";
		GV.log_buffer.removeAllElements();
		for (int i = 0; i < 3; i++)
		{
			GV.log_buffer.addElement("event_log|| - event " + i + "||");
			new LogFile().run();
		}
		// Restores a large limit so that later tests sharing the static GV are not stopped by the
		// 20-byte one.
		GV.max_log_size = 100000;
		assertEquals("T  - event 0\r\nT  - event 1\r\n", ReadFile.read_file("eeprom", "eep_eventLog.txt"));
		assertTrue(GV.EventLogFullDetected);
		assertEquals("true", RMS.read_record(1, "RMS_LOG_NOTI"));
	}
	
	@Test
	public void aiValuesAreLoggedWithTheTime()
	{
		TestHost.init();
		WriteFile.WriteFile("eeprom", "eep_aiLog.txt", "", false);
		GV.AiLogActive = true;
		GV.fullTimeStamp = "T";
		// The expected line is the timestamp, then both values, each separated by a semicolon and
		// ended by CRLF.
		GV.UI1_val = 12000;
		GV.UI2_val = 300;
		LogFile.log_ai_values();
		assertEquals("T;12000;300\r\n", ReadFile.read_file("eeprom", "eep_aiLog.txt"));
		assertFalse(GV.putting_log_to_file);
	}
}
