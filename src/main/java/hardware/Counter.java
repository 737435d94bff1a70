package hardware;

import files.WriteFile;

import main.Diagnostics;
import main.GV;

/**
 * The modem's pulse counter: read every 2 s, stored and reset once a day, and the day's count sent
 * to the general message users.
 */
public class Counter implements Runnable
{
	public static void check_counter_value()
	{
		int count = read_counter();
		// -1, meaning no reading, keeps the last value.
		if (count >= 0)
		{
			GV.counter_val = count;
		}
	}
	
	// stores the day's count in eeprom/eep_counter.txt, resets the counter and queues the message
	public static void counter_process_day_val(boolean dayPassed, boolean test)
	{
		GV.counter_saving = true;
		try
		{
			int count = read_counter();
			if (count < 0)
			{
				// Without a reading, the last polled value is stored instead.
				count = GV.counter_val;
			}
			
			// Appended to file before the modem counter is reset, so the count is kept even if the
			// reset fails.
			WriteFile.WriteFile("eeprom", "eep_counter.txt", GV.dateStamp + ";" + count + "\r\n", true);
			
			GV.GlobalAtc.send("AT^SCCNT=0\r");
			// Zeroed to match the reset counter.
			GV.counter_val = 0;
			
			String text = GV.moduleName + " counter " + GV.dateStamp + ": " + count;
			if (test)
			{
				text = text + " (test)";
			}
			Diagnostics.System_out_println(text + "\r");
			GV.counter_buffer.addElement(text);
			GV.counter_buffer_time = GV.counter_buffer_time_val;
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in Counter counter_process_day_val: "+e.toString()+"\r");}
		finally
		{
			GV.counter_saving = false;
		}
	}
	
	// each counter text by SMS to every general message user without "@"
	public void run()
	{
		GV.counter_buffer_clear = true;
		try
		{
			String[] texts = new String[GV.counter_buffer.size()];
			GV.counter_buffer.copyInto(texts);
			GV.counter_buffer.removeAllElements();
			
			for (int j = 0; j < texts.length; j++)
			{
				for (int i = 0; i < GV.nrgeneralMessageUsers; i++)
				{
					// Only users without "@" get it, by SMS.
					if (GV.generalMessageUser[i].indexOf("@") < 0)
					{
						// SMS entry format is "<user>||<text>||false||".
						GV.sms_buffer.addElement(GV.generalMessageUser[i] + "||" + texts[j] + "||false||");
						GV.sms_buffer_time = GV.sms_buffer_time_val;
					}
				}
			}
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in Counter run: "+e.toString()+"\r");}
		finally
		{
			GV.counter_buffer_clear = false;
		}
	}
	
	// pulses from "^SCCNT: <pulses>", -1 when there is no reading
	private static int read_counter()
	{
		try
		{
			String response = GV.GlobalAtc.send("AT^SCCNT?\r");
			int pos = response.indexOf("^SCCNT:");
			if (pos < 0)
			{
				return -1;
			}
			int end = response.indexOf('\r', pos);
			// For example, "^SCCNT: 1234\r" gives 1234, with 7 skipping "^SCCNT:". A non-numeric
			// value throws and gives -1.
			return Integer.parseInt(response.substring(pos + 7, end < 0 ? response.length() : end).trim());
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in Counter read_counter: "+e.toString()+"\r");}
		return -1;
	}
}
