package message;

import main.Diagnostics;
import main.GV;

/**
 * Sends the modbus slave texts (output changes by the master) to the general message users.
 */
public class mbslave_message implements Runnable
{
	public void run()
	{
		GV.mbslave_buffer_clear = true;
		String[] texts;
		synchronized (GV.mbslave_buffer)
		{
			texts = new String[GV.mbslave_buffer.size()];
			GV.mbslave_buffer.copyInto(texts);
			GV.mbslave_buffer.removeAllElements();
		}
		try
		{
			for (int i = 0; i < texts.length; i++)
			{
				GV.settings_message_buffer.addElement(GV.moduleName + " " + texts[i]);
				GV.settings_message_buffer_time = GV.settings_message_buffer_time_val;
			}
		}
		catch (Exception e)
		{
			Diagnostics.System_out_println("Exception found in mbslave_message run: " + e.toString() + "\r");
		}
		finally
		{
			GV.mbslave_buffer_clear = false;
		}
	}
}
