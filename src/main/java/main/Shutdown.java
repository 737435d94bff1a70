package main;

import dratevel.TCP_portal;

import files.RMS;
import files.WriteFile;

public class Shutdown
{
	/**
	 * Restarts the modem and ends the MIDlet; the reason (unless "null") is written to the event
	 * log at once, as the log buffer is not flushed any more.
	 */
	public static void reset_device(boolean log_reason, String reason)
	{
		// Set first, before any step that can throw.
		GV.ModuleResetting = true;
		try
		{
			// reason must not be a Java null. It is appended directly after "reset device" with no
			// separator.
			Diagnostics.System_out_println("reset device" + (reason.equals("null") ? "" : reason) + "\r");
			if (log_reason && !reason.equals("null"))
			{
				WriteFile.WriteFile("eeprom", "eep_eventLog.txt", GV.fullTimeStamp + reason + "\r\n", true);
			}
			GV.GlobalAtc.send("AT+CFUN=1,1\r");
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in Shutdown reset_device: "+e.toString()+"\r");}
		// Placed outside the try, so the MIDlet ends even when the log write or the AT command
		// throws.
		stopJavaApp();
	}
	
	// the next start sends the power-up message
	public static void prepare_stop()
	{
		// Cleared before the portal is closed and the record is written.
		GV.T0_running = false;
		TCP_portal.TCP_close_portal("Module stopping");
		RMS.update_record(1, "true", "RMS_PWR_DWN");
	}
	
	public static void stopJavaApp()
	{
		// Both may still be null if startApp failed or never finished.
		if (Startup.timer_0 != null)
		{
			Startup.timer_0.cancel();
		}
		if (Startup.midlet != null)
		{
			Startup.midlet.notifyDestroyed();
		}
	}
}
