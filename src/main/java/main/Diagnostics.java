package main;

/**
 * Output of the module: lines printed at once, and the diagnostics buffer printed by the timer.
 */
public class Diagnostics implements Runnable
{
	public static void System_out_println(String text)
	{
		System.out.println(text);
	}
	
	public void run()
	{
		GV.diagn_buffer_clear = true;
		try
		{
			// The lines are copied out and the buffer emptied before printing, so the loop prints
			// from its own array.
			String[] lines = new String[GV.diagn_buffer.size()];
			GV.diagn_buffer.copyInto(lines);
			GV.diagn_buffer.removeAllElements();
			for (int i = 0; i < lines.length; i++)
			{
				System_out_println(lines[i]);
			}
		}
		catch(Exception e){System_out_println("Exception found in Diagnostics run: "+e.toString()+"\r");}
		finally
		{
			// Reset in finally, so the flag is cleared even after an exception.
			GV.diagn_buffer_clear = false;
		}
	}
}
