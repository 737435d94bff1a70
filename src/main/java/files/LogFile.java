package files;

import java.io.File;

import main.Diagnostics;
import main.GV;

/**
 * The event log (eeprom/eep_eventLog.txt) and the analog input log (eeprom/eep_aiLog.txt). A log
 * that has reached GV.max_log_size bytes takes no more lines until it is mailed and emptied; the
 * full state is kept in RMS_LOG_NOTI (record 1 event log, record 3 input log).
 */
public class LogFile implements Runnable
{
	private static final String FOLDER = "eeprom";
	private static final String EVENT_LOG = "eep_eventLog.txt";
	private static final String AI_LOG = "eep_aiLog.txt";
	
	public void run()
	{
		String[] entries;
		// Copied and emptied under the buffer's lock, so entries added meanwhile are kept for the
		// next run.
		synchronized (GV.log_buffer)
		{
			entries = new String[GV.log_buffer.size()];
			GV.log_buffer.copyInto(entries);
			GV.log_buffer.removeAllElements();
		}
		try
		{
			StringBuffer lines = new StringBuffer();
			for (int i = 0; i < entries.length; i++)
			{
				String entry = entries[i];
				// Only "event_log||" entries are written. Others are lost when the buffer is
				// emptied.
				if (entry.startsWith("event_log||"))
				{
					// 11 is the length of "event_log||". For example, "event_log|| - Portal
					// closed: x||" becomes " - Portal closed: x".
					String text = entry.substring(11);
					if (text.endsWith("||"))
					{
						text = text.substring(0, text.length() - 2);
					}
					lines.append(GV.fullTimeStamp + text + "\r\n");
				}
			}
			// Once the log is full, new lines are discarded until GV.EventLogFullDetected is
			// cleared.
			if (lines.length() > 0 && !GV.EventLogFullDetected)
			{
				GV.EventLogFullDetected = append(EVENT_LOG, lines.toString(), 1);
			}
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in LogFile run: "+e.toString()+"\r");}
		finally
		{
			// Cleared even after an exception.
			GV.log_buffer_clear = false;
		}
	}
	
	public static void log_ai_values()
	{
		GV.putting_log_to_file = true;
		try
		{
			if (GV.AiLogActive && !GV.AiLogFullDetected)
			{
				GV.AiLogFullDetected = append(AI_LOG, GV.fullTimeStamp + ";" + GV.UI1_val + ";" + GV.UI2_val + "\r\n", 3);
			}
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in LogFile log_ai_values: "+e.toString()+"\r");}
		finally
		{
			GV.putting_log_to_file = false;
		}
	}
	
	// appends while the log is below its size; a full log sets the record of RMS_LOG_NOTI and gives true
	private static boolean append(String file, String text, int record)
	{
		// The size is checked before writing, so a log can pass GV.max_log_size by one batch. A
		// missing file has length 0.
		if (new File(FOLDER, file).length() < GV.max_log_size)
		{
			WriteFile.WriteFile(FOLDER, file, text, true);
			return false;
		}
		RMS.update_record(record, "true", "RMS_LOG_NOTI");
		Diagnostics.System_out_println(file + " full\r");
		return true;
	}
}
