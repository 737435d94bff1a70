package modem;

import main.Diagnostics;
import main.GV;

import dratevel.HTTP_request;

/**
 * Checks the modem clock against the build year and, when it is behind, fetches the time from
 * the time server and sets it (GSM.set_time restarts the module).
 */
public class Set_time implements Runnable
{
	public static Set_time timeSet = null;
	
	public static void check_time()
	{
		try
		{
			String answer = GV.GlobalAtc.send("AT+CCLK?\r");
			int quote = answer.indexOf('"');
			// The answer holds the time in quotes. The two digits after the first quote are the
			// year.
			int year = full_year(answer.substring(quote + 1, quote + 3));
			// A clock at or after the build year counts as set.
			if (year >= GV.buidYear)
			{
				GV.timeOK = true;
				GV.ar_errors[1] = "0";
			}
			else
			{
				GV.ar_errors[1] = "1";
				Diagnostics.System_out_println("Clock year " + year + " is before " + GV.buidYear + "\r");
				// One fetch at a time: run sets settingTime and clears it in finally.
				if (!GV.settingTime)
				{
					timeSet = new Set_time();
					new Thread(timeSet).start();
				}
			}
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in Set_time check_time: "+e.toString()+"\r");}
	}
	
	public void run()
	{
		GV.settingTime = true;
		try
		{
			String time = HTTP_request.HTTP_reg(GV.http_URL_time).trim();
			// An empty answer leaves the clock alone until the next check.
			if (time.length() > 0)
			{
				GSM.set_time(time);
			}
			else
			{
				Diagnostics.System_out_println("Time could not be fetched\r");
			}
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in Set_time run: "+e.toString()+"\r");}
		finally
		{
			GV.settingTime = false;
		}
	}
	
	// 80 to 99 are 1980 to 1999 (a modem clock after a reset), the rest 2000 to 2079
	private static int full_year(String yy)
	{
		int y = Integer.parseInt(yy);
		return (y >= 80) ? 1900 + y : 2000 + y;
	}
}
