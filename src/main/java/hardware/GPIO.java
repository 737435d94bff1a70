/*
 * Drives the module's output pins. init_ports opens DO1 and three LEDs as single-pin OutPorts that
 * start at 0. set_digital_outputs copies changed output states from GV.ar_doStatus to the pin and,
 * when GV.pro2e is set, queues them for record storage; set_status_leds switches or toggles an LED
 * by name. get_rall_IOStatus renders every input and output as text lines. A failed open leaves
 * that port and every later one null, and the setters skip null ports.
 */
package hardware;

import com.cinterion.io.OutPort;

import java.util.Vector;

import main.Diagnostics;
import main.Functions;
import main.GV;

import message.Confirm;

/**
 * The module's outputs: the digital output DO1 and the status LEDs "run", "comGreen" and "error".
 */
public class GPIO
{
	public static OutPort digitalOutput_status = null;
	
	private static OutPort led_run = null;
	private static OutPort led_comGreen = null;
	private static OutPort led_error = null;
	
	public static void init_ports()
	{
		try
		{
			digitalOutput_status = open_port("DO1");
			led_run = open_port("LED_RUN");
			led_comGreen = open_port("LED_COM_GREEN");
			led_error = open_port("LED_ERROR");
			Diagnostics.System_out_println("GPIO ports ready\r");
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in GPIO init_ports: "+e.toString()+"\r");}
	}
	
	private static OutPort open_port(String pin) throws Exception
	{
		Vector pins = new Vector();
		pins.addElement(pin);
		Vector values = new Vector();
		values.addElement(new Integer(0));
		return new OutPort(pins, values);
	}
	
	// writes each output whose status differs from its image; DO1 (index 0) is the only physical
	// output
	public static synchronized void set_digital_outputs()
	{
		try
		{
			boolean changed = false;
			for (int i = 0; i < GV.nr_do; i++)
			{
				// img_ar_doStatus holds the last applied states, so only changes are written.
				// Indexes other than 0 only update their image.
				if (GV.ar_doStatus[i] != GV.img_ar_doStatus[i])
				{
					changed = true;
					GV.img_ar_doStatus[i] = GV.ar_doStatus[i];
					if (i == 0 && digitalOutput_status != null)
					{
						digitalOutput_status.setValue(GV.ar_doStatus[i]);
					}
				}
			}
			
			if (changed && GV.pro2e)
			{
				StringBuffer digits = new StringBuffer();
				for (int i = 0; i < GV.nr_do; i++)
				{
					digits.append(GV.ar_doStatus[i]);
				}
				// One digit is written per output in index order: statuses 1 and 0 queue
				// "RMS_DO||1||10||", which RMS_updater stores in record 1 of RMS_DO.
				GV.RMS_io_buffer.addElement("RMS_DO||1||" + digits.toString() + "||");
				GV.RMS_io_buffer_time = GV.RMS_io_buffer_time_val;
			}
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in GPIO set_digital_outputs: "+e.toString()+"\r");}
	}
	
	// state 0 off, 1 on, 2 toggles
	public static void set_status_leds(String led, int state)
	{
		try
		{
			OutPort port = null;
			if (led.equals("run"))
			{
				port = led_run;
			}
			else if (led.equals("comGreen"))
			{
				port = led_comGreen;
			}
			else if (led.equals("error"))
			{
				port = led_error;
			}
			
			// An unknown LED name, or a port that failed to open, is ignored.
			if (port == null)
			{
				return;
			}
			
			if (state == 2)
			{
				// Toggling reads the pin's current value, so any nonzero value turns the LED off.
				port.setValue(port.getValue() == 0 ? 1 : 0);
			}
			else
			{
				port.setValue(state);
			}
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in GPIO set_status_leds: "+e.toString()+"\r");}
	}
	
	// one line per input and output: prefix + name + " = " + status text
	public static String get_rall_IOStatus(String prefix)
	{
		StringBuffer status = new StringBuffer();
		try
		{
			for (int i = 0; i < GV.nr_ui; i++)
			{
				// An input shows its confirm text, or its raw state string when that text is
				// empty.
				String text = Confirm.determine_confirm_text(i);
				if (text.length() == 0)
				{
					text = GV.ar_uiStat[i];
				}
				status.append(prefix + MUX_ADC.ui_name(i) + " = " + text + "\r");
			}
			
			for (int i = 0; i < GV.nr_do; i++)
			{
				// An output shows its rise or fall message according to its state, else "1" or
				// "0". Output "Pump" at 1 with no message and an empty prefix gives "Pump = 1\r".
				String text = GV.ar_doStatus[i] == 1 ? GV.ar_doMessageText[i] : GV.ar_doFallMessageText[i];
				if (text.length() == 0)
				{
					text = GV.ar_doStatus[i] == 1 ? "1" : "0";
				}
				status.append(prefix + GV.ar_doName[i] + " = " + text + "\r");
			}
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in GPIO get_rall_IOStatus: "+e.toString()+"\r");}
		return status.toString();
	}
	
	public static void pro2e_check_all_leds()
	{
		set_status_leds("run", 1);
		// comGreen is lit only while error entry 4 reads "0".
		set_status_leds("comGreen", GV.ar_errors[4].equals("0") ? 1 : 0);
		Functions.check_errors();
	}
}
