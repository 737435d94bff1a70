package message;

import main.Diagnostics;
import main.GV;

import modbus.Modbus_message;

/**
 * Sends the modbus slave texts (output changes by the master) to the general message users.
 */
public class mbslave_message implements Runnable
{
	public void run()
	{
		// The texts get the module name in front, e.g. "Unit DO1 set to 1 by Modbus".
		GV.mbslave_buffer_clear = true;
		try
		{
			Modbus_message.to_general_users(GV.mbslave_buffer, GV.moduleName + " ");
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in mbslave_message run: "+e.toString()+"\r");}
		finally
		{
			GV.mbslave_buffer_clear = false;
		}
	}
}
