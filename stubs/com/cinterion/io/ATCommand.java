// Stand-in for the modem's AT command channel. Every instance talks to the one simulated modem in
// SimModem. Typed lines on standard input (read by a daemon thread started on first use) play the
// network and wiring side: see SimModem.typed.
package com.cinterion.io;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

public class ATCommand
{
	// ATCommandListener objects that get the typed lines the modem and the bus do not know
	public static Vector line_handlers = new Vector();

	private static boolean input_started = false;

	public ATCommand(boolean csd)
	{
		// The csd flag is ignored here; the real constructor asks for a CSD-capable channel.
		start_input();
	}

	public String send(String cmd)
	{
		return SimModem.answer(cmd);
	}

	// the simulated modem keeps no state per channel, so there is nothing to free
	public void release()
	{
	}

	public void addListener(ATCommandListener listener)
	{
		SimModem.add_listener(listener);
	}

	public static void typed(String line)
	{
		SimModem.typed(line);
	}

	private static synchronized void start_input()
	{
		// A test JVM forked by the build tool talks to the build over standard input: leave it alone.
		if (input_started || (System.getProperty("surefire.real.class.path") != null))
		{
			return;
		}
		input_started = true;
		Thread reader = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
					for (String line; (line = in.readLine()) != null;)
					{
						try
						{
							typed(line);
						}
						catch (RuntimeException e)
						{
							System.out.println("line " + line + " failed: " + e);
						}
					}
				}
				catch (Exception e)
				{
					System.out.println("modem: standard input closed: " + e.toString());
				}
			}
		}, "modem-input");
		reader.setDaemon(true);
		reader.start();
	}
}
