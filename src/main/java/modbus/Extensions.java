package modbus;

import java.util.Vector;

import main.Diagnostics;
import main.GV;

/**
 * The extension modules on the Modbus (GV.extensionAddress / GV.extensionType), read by the
 * module as master. Types are matched by their ending: "10DI", "8AI", "4DO".
 */
public class Extensions
{
	/**
	 * same_type only matches these endings, so an extension of any other type is skipped
	 * everywhere.
	 */
	private static final String[] TYPES = {"10DI", "8AI", "4DO"};
	
	/**
	 * Position among the extensions of the same type (0 for the first 4DO and so on), used as the
	 * column of per-type tables such as ext_4do_io_name. Returns -1 when no extension of that type
	 * has the address.
	 */
	public static int get_modulepos_by_modbus_address(int address, String type)
	{
		int position = 0;
		for (int e = 0; e < GV.nr_extensions; e++)
		{
			if (same_type(GV.extensionType[e], type))
			{
				if (GV.extensionAddress[e] == address)
				{
					return position;
				}
				++position;
			}
		}
		return -1;
	}
	
	public static String get_all_extension_status(boolean sms, String user)
	{
		StringBuffer text = new StringBuffer();
		try
		{
			for (int e = 0; e < GV.nr_extensions; e++)
			{
				String type = GV.extensionType[e];
				int address = GV.extensionAddress[e];
				// One register per input or output.
				int count = same_type(type, "10DI") ? 10 : same_type(type, "8AI") ? 8 : same_type(type, "4DO") ? 4 : 0;
				if (count == 0)
				{
					continue;
				}
				text.append("Ext " + address + " " + type + ":");
				// A silent module gets "no answer" and the following modules are still read.
				int[] values = Modbus_protocol.read_registers(address, 0, count);
				if (values == null)
				{
					text.append(" no answer\r");
					continue;
				}
				for (int i = 0; i < count; i++)
				{
					text.append(" " + io_name(type, address, i) + "=" + values[i]);
				}
				text.append("\r");
			}
			if (sms && text.length() > 0)
			{
				// Queued as a Send_SMS entry number||text||report||.
				GV.sms_buffer.addElement(user + "||" + text.toString() + "||false||");
				GV.sms_buffer_time = GV.sms_buffer_time_val;
			}
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in Extensions get_all_extension_status: "+e.toString()+"\r");}
		return text.toString();
	}
	
	/**
	 * Master role, each tick: reads the inputs of every extension of the type. state[e] holds the
	 * last reported values, the pending new values and the ticks each has held; the first reading
	 * only sets it. A new value that holds for ext_delay ticks goes into the buffer; true if any did.
	 */
	static boolean check_extension_inputs(int[][] state, String type, int count, String label, Vector buffer)
	{
		boolean reported = false;
		// Only the master polls extensions.
		if (GV.modbus_type.indexOf("master") < 0)
		{
			return false;
		}
		for (int e = 0; e < GV.nr_extensions; e++)
		{
			if (!same_type(GV.extensionType[e], type))
			{
				continue;
			}
			int[] values = Modbus_protocol.read_registers(GV.extensionAddress[e], 0, count);
			if (values == null)
			{
				continue;
			}
			// The first valid reading becomes the reported state, so start-up raises no messages.
			if (state[e] == null)
			{
				// Layout: [0,count) reported values, [count,2count) pending values,
				// [2count,3count) ticks held.
				state[e] = new int[3 * count];
				System.arraycopy(values, 0, state[e], 0, count);
				continue;
			}
			int[] s = state[e];
			for (int i = 0; i < count; i++)
			{
				// Back at the reported value: the pending change is dropped.
				if (values[i] == s[i])
				{
					s[2 * count + i] = 0;
					continue;
				}
				// A new or different pending value restarts its tick count.
				if (s[2 * count + i] == 0 || values[i] != s[count + i])
				{
					s[count + i] = values[i];
					s[2 * count + i] = 0;
				}
				// With ext_delay 3 a change must be read on three ticks in a row before it is
				// reported. With ext_delay 0 or 1 the first differing reading is reported.
				if (++s[2 * count + i] >= GV.ext_delay)
				{
					s[i] = values[i];
					s[2 * count + i] = 0;
					buffer.addElement(GV.moduleName + " Ext " + GV.extensionAddress[e] + " " + label + (i + 1) + " = " + values[i]);
					reported = true;
				}
			}
		}
		return reported;
	}
	
	private static boolean same_type(String a, String b)
	{
		for (int i = 0; i < TYPES.length; i++)
		{
			// Both must end with the same known type, with case and outer spaces ignored.
			if (a.trim().toUpperCase().endsWith(TYPES[i]) && b.trim().toUpperCase().endsWith(TYPES[i]))
			{
				return true;
			}
		}
		return false;
	}
	
	private static String io_name(String type, int address, int i)
	{
		if (same_type(type, "4DO"))
		{
			// Indexed [output][position among the 4DO extensions]. A null name falls back to DO1,
			// DO2 and so on.
			String name = GV.ext_4do_io_name[i][get_modulepos_by_modbus_address(address, type)];
			return name == null ? "DO" + (i + 1) : name;
		}
		return (same_type(type, "10DI") ? "DI" : "AI") + (i + 1);
	}
}
