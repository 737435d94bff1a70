package hardware;

import main.Diagnostics;
import main.GV;

/**
 * The modem's watchdog: restarts the module unless it is kicked in time.
 */
public class WatchDog
{
	/**
	 * Any exception from the send is printed here and not passed on to the caller.
	 */
	public static void kickWatchdog()
	{
		try
		{
			GV.GlobalAtc.send("AT^SWDKICK\r");
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in WatchDog kickWatchdog: "+e.toString()+"\r");}
	}
}
