/*
 * Sends each queued SMS through the modem with AT+CMGS, skips entries without a number and logs
 * failed ones, then removes every handled entry from GV.sms_buffer. sms_buffer_clear stays true
 * for the whole run and is released in finally together with clearing_buffer.
 */
package message;

import main.Diagnostics;
import main.GV;

/**
 * Sends the queued SMS (entries "number||text||report||") through the modem in text mode.
 */
public class Send_SMS implements Runnable
{
	public void run()
	{
		GV.sms_buffer_clear = true;
		String[] entries = new String[GV.sms_buffer.size()];
		// Works on a snapshot, so entries queued while sending stay for the next run; an exception
		// ends the loop and leaves the rest queued.
		GV.sms_buffer.copyInto(entries);
		try
		{
			for (int i = 0; i < entries.length; i++)
			{
				String entry = entries[i];
				int sep = entry.indexOf("||");
				int end = entry.indexOf("||", sep + 2);
				// With only one separator, e.g. "123||hi", the text runs to the end of the entry.
				if (sep >= 0 && end < 0)
				{
					end = entry.length();
				}
				String number = sep < 0 ? "" : entry.substring(0, sep).trim();
				if (number.length() == 0 || number.equalsIgnoreCase("null"))
				{
					Diagnostics.System_out_println("SMS without number skipped\r");
				}
				else if (!send(number, entry.substring(sep + 2, end)))
				{
					Diagnostics.System_out_println("SMS to " + number + " failed\r");
					if (GV.logEvents.equalsIgnoreCase("true"))
					{
						GV.log_buffer.addElement("event_log|| - SMS to " + number + " failed||");
						GV.log_buffer_time = GV.log_buffer_time_val;
					}
				}
				// a failed SMS is not tried again: it is logged instead
				GV.sms_buffer.removeElement(entry);
			}
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in Send_SMS run: "+e.toString()+"\r");}
		finally
		{
			GV.sms_buffer_clear = false;
			GV.clearing_buffer = false;
			if (GV.power_down)
			{
				GV.power_down_sms = false;
			}
		}
	}
	
	private static boolean send(String number, String text) throws Exception
	{
		// The modem must prompt with > before the text, which Ctrl-Z (char 26) ends; success needs
		// a +CMGS reply without ERROR.
		String answer = GV.GlobalAtc.send("AT+CMGS=\"" + number + "\"\r");
		if (answer.indexOf(">") < 0)
		{
			return false;
		}
		answer = GV.GlobalAtc.send(text + (char) 26);
		return answer.indexOf("+CMGS") >= 0 && answer.indexOf("ERROR") < 0;
	}
}
