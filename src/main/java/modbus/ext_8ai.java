/*
 * Polls the 8AI extensions and forwards their confirmed value changes. ext_ai8_delay, run each
 * tick, keeps a state row per extension and arms the buffer timer on a report; run later moves the
 * texts to the general message users.
 */
package modbus;

import main.Diagnostics;
import main.GV;

/** Analog inputs of the 8AI extensions (master role). */
public class ext_8ai implements Runnable
{
	public ext_8ai(String task)
	{
	}
	
	public static void ext_ai8_delay()
	{
		try
		{
			// A changed extension count rebuilds the rows, so each next reading only seeds them.
			if (GV.ext_8ai_state == null || GV.ext_8ai_state.length != GV.nr_extensions)
			{
				GV.ext_8ai_state = new int[GV.nr_extensions][];
			}
			if (Extensions.check_extension_inputs(GV.ext_8ai_state, "8AI", 8, "AI", GV.ext_8ai_buffer))
			{
				GV.ext_8ai_buffer_time = GV.ext_8ai_buffer_time_val;
			}
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in ext_8ai ext_ai8_delay: "+e.toString()+"\r");}
	}
	
	public void run()
	{
		GV.ext_8ai_buffer_clear = true;
		try
		{
			Modbus_message.to_general_users(GV.ext_8ai_buffer, "");
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in ext_8ai run: "+e.toString()+"\r");}
		finally
		{
			GV.ext_8ai_buffer_clear = false;
		}
	}
}
