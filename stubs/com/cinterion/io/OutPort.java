// Stand-in for the modem's GPIO output port: holds the value written to its pins and prints each
// change, since there is no wiring here.
package com.cinterion.io;

import java.util.Vector;

public class OutPort
{
	private String pins_name = "";
	private int value;

	public OutPort(Vector pins, Vector values)
	{
		for (Object pin : pins)
		{
			pins_name += ((pins_name.length() > 0) ? "," : "") + pin;
		}
		// Only the first initial value is kept, unlike the real port, which takes one value per
		// pin.
		value = ((Integer) values.elementAt(0)).intValue();
	}

	public synchronized void setValue(int new_value)
	{
		if (new_value != value)
		{
			System.out.println("OutPort " + pins_name + ": " + value + " -> " + new_value);
			value = new_value;
		}
	}

	public synchronized int getValue()
	{
		return value;
	}
}
