package hardware;

import main.Diagnostics;
import main.GV;

import message.Confirm;

/**
 * The universal inputs (ADC channels 0 and 1) and the supply voltage (channel 2). A new input
 * state is taken over only after it held for the input's delay in seconds (one call per second).
 */
public class MUX_ADC
{
	private static final int SUPPLY_CHANNEL = 2;
	
	// state waiting for its delay per input (-1 none) and the calls it has held
	private static int[] pending_state = new int[0];
	private static int[] pending_ticks = new int[0];
	
	// start: takes each input's state as it is, without an alarm
	public static void read_inputs()
	{
		// Fresh arrays, so no change that was pending before is carried over.
		reset_pending();
		for (int i = 0; i < GV.nr_ui; i++)
		{
			int mv = read_channel(i);
			if (mv >= 0)
			{
				set_value(i, mv);
				int state = input_state(i, mv);
				GV.ar_uiStat[i] = Integer.toString(state);
				GV.ar_diStatus[i] = state;
			}
		}
		read_supply();
	}
	
	public static void UI_delay()
	{
		try
		{
			// Rebuilt when the number of inputs changed. Pending changes are lost then.
			if (pending_state.length != GV.nr_ui)
			{
				reset_pending();
			}
			
			for (int i = 0; i < GV.nr_ui; i++)
			{
				int mv = read_channel(i);
				if (mv < 0)
				{
					// A failed reading leaves the input and its pending change as they are.
					continue;
				}
				set_value(i, mv);
				
				int state = input_state(i, mv);
				if (Integer.toString(state).equals(GV.ar_uiStat[i]))
				{
					// back to the current state: a pending change is cancelled
					pending_state[i] = -1;
					pending_ticks[i] = 0;
					continue;
				}
				
				// A different new state restarts the count.
				if (state != pending_state[i])
				{
					pending_state[i] = state;
					pending_ticks[i] = 0;
				}
				
				// For example, with delay 3 the new state must be seen on 3 calls in a row. A
				// delay of 0 or 1 takes it on the first call.
				if (++pending_ticks[i] >= GV.ar_uiDelay[i])
				{
					pending_state[i] = -1;
					pending_ticks[i] = 0;
					change_state(i, state);
				}
			}
			
			read_supply();
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in MUX_ADC UI_delay: "+e.toString()+"\r");}
	}
	
	private static void change_state(int i, int state)
	{
		GV.ar_uiStat[i] = Integer.toString(state);
		GV.ar_diStatus[i] = state;
		Diagnostics.System_out_println("UI" + (i + 1) + " changed to " + state + "\r");
		// The entry starts with the input index, followed directly by the module name, e.g. "0" +
		// name.
		GV.UI_buffer.addElement(i + GV.moduleName + " " + ui_name(i) + " " + Confirm.determine_confirm_text(i));
		GV.UI_buffer_time = GV.UI_buffer_time_val;
	}
	
	public static String ui_name(int i)
	{
		return GV.ar_uiType[i].equalsIgnoreCase("ai") ? GV.ar_aiName[i] : GV.ar_diName[i];
	}
	
	// di: 1 at or above the threshold else 0; ai: 2 below the lower limit, 4 above the upper, else 3
	private static int input_state(int i, int mv)
	{
		if (GV.ar_uiType[i].equalsIgnoreCase("ai"))
		{
			// The limits are exclusive: a value equal to a limit gives 3.
			if (mv < GV.ar_aiLowerLimit[i])
			{
				return 2;
			}
			if (mv > GV.ar_aiUpperLimit[i])
			{
				return 4;
			}
			return 3;
		}
		// The threshold itself counts as 1.
		return mv >= GV.di_threshold ? 1 : 0;
	}
	
	private static void set_value(int i, int mv)
	{
		if (i == 0)
		{
			GV.UI1_val = mv;
		}
		else if (i == 1)
		{
			GV.UI2_val = mv;
		}
	}
	
	// modulePower in steps of 29.961 mV above 0.6 V, rounded
	private static void read_supply()
	{
		int mv = read_channel(SUPPLY_CHANNEL);
		if (mv >= 0)
		{
			// Adding half a step rounds to nearest. For example, 12600 mV gives
			// (12000*1000+14980)/29961 = 401. Anything below 600 mV gives 0.
			int steps = ((mv - 600) * 1000 + 14980) / 29961;
			GV.modulePower = steps < 0 ? 0 : steps;
		}
	}
	
	// millivolts of the channel from "^SRADC: <ch>,1,<mV>", -1 when there is no reading
	private static int read_channel(int ch)
	{
		try
		{
			String response = GV.GlobalAtc.send("AT^SRADC=" + ch + "\r");
			int pos = response.indexOf("^SRADC:");
			if (pos < 0)
			{
				return -1;
			}
			int end = response.indexOf('\r', pos);
			String line = response.substring(pos + 7, end < 0 ? response.length() : end).trim();
			// Takes the value after the last comma, e.g. "0,1,2500" gives 2500.
			return Integer.parseInt(line.substring(line.lastIndexOf(',') + 1).trim());
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in MUX_ADC read_channel: "+e.toString()+"\r");}
		return -1;
	}
	
	private static void reset_pending()
	{
		pending_state = new int[GV.nr_ui];
		pending_ticks = new int[GV.nr_ui];
		for (int i = 0; i < GV.nr_ui; i++)
		{
			pending_state[i] = -1;
		}
	}
}
