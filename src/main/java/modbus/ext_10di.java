/*
 * Polls the 10DI extensions and forwards their confirmed input changes. ext_di10_delay, run each
 * tick, keeps a state row per extension and arms the buffer timer on a report; run later moves the
 * buffered texts to the general message users.
 */
package modbus;

import main.Diagnostics;
import main.GV;

/** Digital inputs of the 10DI extensions (master role). */
public class ext_10di implements Runnable
{
	public ext_10di(String task)
	{
	}
	
	public static void ext_di10_delay()
	{
		try
		{
			// A changed extension count rebuilds the rows, so each next reading only seeds them.
			if (GV.ext_10di_state == null || GV.ext_10di_state.length != GV.nr_extensions)
			{
				GV.ext_10di_state = new int[GV.nr_extensions][];
			}
			if (Extensions.check_extension_inputs(GV.ext_10di_state, "10DI", 10, "DI", GV.ext_10di_buffer))
			{
				GV.ext_10di_buffer_time = GV.ext_10di_buffer_time_val;
			}
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in ext_10di ext_di10_delay: "+e.toString()+"\r");}
	}
	
	public void run()
	{
		GV.ext_10di_buffer_clear = true;
		try
		{
			Modbus_message.to_general_users(GV.ext_10di_buffer, "");
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in ext_10di run: "+e.toString()+"\r");}
		finally
		{
			GV.ext_10di_buffer_clear = false;
		}
	}
}
