/*
 * Applies the record-store writes queued in GV.RMS_io_buffer. GV.RMS_io_buffer_busy is cleared
 * when the run ends, even after an error.
 */
package files;

import main.Diagnostics;
import main.GV;

/**
 * Writes the queued record updates (entries "store||id||value||") to the record stores.
 */
public class RMS_updater implements Runnable
{
	public void run()
	{
		// Works on a snapshot, so entries added during the run wait for the next run.
		String[] entries = new String[GV.RMS_io_buffer.size()];
		GV.RMS_io_buffer.copyInto(entries);
		try
		{
			for (int i = 0; i < entries.length; i++)
			{
				String entry = entries[i];
				int sep1 = entry.indexOf("||");
				int sep2 = entry.indexOf("||", sep1 + 2);
				int sep3 = entry.indexOf("||", sep2 + 2);
				// For example "RMS_DO||1||10||" writes "10" to record 1 of RMS_DO. An empty store
				// name or a missing separator drops the entry.
				if (sep1 > 0 && sep2 > sep1 && sep3 >= sep2)
				{
					String store = entry.substring(0, sep1);
					// A non-numeric id throws and ends the loop, leaving this entry and the later
					// ones in the buffer.
					int id = Integer.parseInt(entry.substring(sep1 + 2, sep2).trim());
					RMS.update_record(id, entry.substring(sep2 + 2, sep3), store);
				}
				else
				{
					Diagnostics.System_out_println("RMS entry dropped: " + entry + "\r");
				}
				GV.RMS_io_buffer.removeElement(entry);
			}
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in RMS_updater run: "+e.toString()+"\r");}
		finally
		{
			GV.RMS_io_buffer_busy = false;
		}
	}
}
