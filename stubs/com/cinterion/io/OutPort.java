// Stand-in for the modem's GPIO output port: holds the value written to its pins and prints each
// change, since there is no wiring here.
package com.cinterion.io;

import java.util.Vector;

public class OutPort
{
	private String pins_name = "";
	private int value = 0;

	public OutPort(Vector pins, Vector values)
	{
		StringBuffer names = new StringBuffer();
		for (int i = 0; (pins != null) && (i < pins.size()); i++)
		{
			if (i > 0)
			{
				names.append(",");
			}
			names.append(String.valueOf(pins.elementAt(i)));
		}
		pins_name = names.toString();
		if ((values != null) && (values.size() > 0) && (values.elementAt(0) instanceof Integer))
		{
			value = ((Integer) values.elementAt(0)).intValue();
		}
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
