package modbus;

import java.util.Vector;

import main.Diagnostics;
import main.GV;

/**
 * Sends the modbus_buffer texts to the general message users (through the settings message
 * buffer, which General_Message sends by SMS, mail and app).
 */
public class Modbus_message implements Runnable
{
	public void run()
	{
		// Marks the buffer as being moved. The finally block clears the mark.
		GV.modbus_buffer_clear = true;
		try
		{
			to_general_users(GV.modbus_buffer, "");
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in Modbus_message run: "+e.toString()+"\r");}
		finally
		{
			GV.modbus_buffer_clear = false;
		}
	}
	
	// moves every text of the buffer, after the prefix, to the settings message buffer
	public static void to_general_users(Vector buffer, String prefix)
	{
		// The buffer is emptied before the texts are handed on, so each text is passed on once.
		String[] texts = new String[buffer.size()];
		buffer.copyInto(texts);
		buffer.removeAllElements();
		for (int i = 0; i < texts.length; i++)
		{
			GV.settings_message_buffer.addElement(prefix + texts[i]);
			// Each text restarts the settings message timer.
			GV.settings_message_buffer_time = GV.settings_message_buffer_time_val;
		}
	}
}
