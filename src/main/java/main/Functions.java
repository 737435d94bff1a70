/*
 * Builds a one-line status text for the module, prints it and queues it for the event log when
 * logging is on, and turns the codes in GV.ar_errors into the state of the error LED.
 */
package main;

import hardware.GPIO;

import modem.GSM;

public class Functions
{
	public static String module_info_string()
	{
		String info = GV.moduleName + " IMEI: " + GV.imei + " FW: " + GV.firmwareVersion
			+ " carrier: " + GV.carrierName + " signal: " + GSM.get_signal_strength() + "% time: " + GV.fullTimeStamp;
		Diagnostics.System_out_println(info + "\r");
		if (GV.logEvents.equalsIgnoreCase("true"))
		{
			GV.log_buffer.addElement("event_log|| - " + info + "||");
			GV.log_buffer_time = GV.log_buffer_time_val;
		}
		return info;
	}
	
	public static void check_errors()
	{
		// Any slot not equal to "0" sets error to 1, so one faulty slot is enough to light the
		// LED.
		int error = 0;
		for (int i = 0; i < GV.ar_errors.length; i++)
		{
			if (!GV.ar_errors[i].equals("0"))
			{
				error = 1;
			}
		}
		GPIO.set_status_leds("error", error);
	}
}
