/*
 * Asks the modem for a GPS fix and stores the latitude, the longitude and a map link in GV.
 * GV.gettingGpsFix is set for the whole request and cleared even when the request fails.
 */
package hardware;

import main.Diagnostics;
import main.GV;

/**
 * One GPS fix from the modem: the location and its link, or "NULL" when there is no fix.
 */
public class GPS_location implements Runnable
{
	public static GPS_location gps_loc = null;
	
	public GPS_location(String requester)
	{
	}
	
	public void run()
	{
		GV.gettingGpsFix = true;
		try
		{
			String response = GV.GlobalAtc.send("AT^SGPSFIX?\r");
			int pos = response.indexOf("^SGPSFIX:");
			// A "NOFIX" after the tag leaves the earlier location values in place.
			if (pos >= 0 && response.indexOf("NOFIX", pos) < 0)
			{
				int end = response.indexOf('\r', pos);
				// The text after "^SGPSFIX:" up to "\r" is split at its first comma, so "^SGPSFIX:
				// 52.1,4.3" gives LAT "52.1" and LON "4.3". With no comma, the substring throws
				// and the exception is logged.
				String fix = response.substring(pos + 9, end < 0 ? response.length() : end).trim();
				int comma = fix.indexOf(',');
				GV.moduleLocation_LAT = fix.substring(0, comma).trim();
				GV.moduleLocation_LON = fix.substring(comma + 1).trim();
				GV.locationLink = "https://maps.example/?q=" + GV.moduleLocation_LAT + "," + GV.moduleLocation_LON;
				Diagnostics.System_out_println("GPS fix: " + GV.moduleLocation_LAT + "," + GV.moduleLocation_LON + "\r");
			}
			else
			{
				Diagnostics.System_out_println("no GPS fix\r");
			}
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in GPS_location run: "+e.toString()+"\r");}
		finally
		{
			GV.gettingGpsFix = false;
		}
	}
}
