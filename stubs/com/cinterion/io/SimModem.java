// Stand-in for the modem device itself: the one simulated modem behind every ATCommand. It answers
// the AT commands the module sends from its own state (network, SIM, SMS store, clock, ADC, pulse
// counter, GPS) and applies the typed lines that play the network and wiring side.
package com.cinterion.io;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

class SimModem
{
	private static final String OK = "\r\nOK\r\n";
	private static final String ERROR = "\r\nERROR\r\n";
	private static final SimpleDateFormat CLOCK = new SimpleDateFormat("yy/MM/dd,HH:mm:ss");

	private static Vector listeners = new Vector();

	private static int creg = 1;
	private static String cpin = "READY";
	private static int csq = 20;
	private static int act = 7;
	private static int[] adc_mv = {0, 0, 12000};
	private static int pulses = 0;
	private static String gps = "NOFIX";

	// The clock is the system clock moved by clock_offset, in the zone +zz (quarter hours).
	private static long clock_offset = 0;
	private static String zone = system_zone();

	// SMS store: index i is element i-1, {number, time, text}, null once deleted
	private static Vector sms = new Vector();

	// the number of an AT+CMGS whose text is the next send
	private static String cmgs_number = null;
	private static int cmgs_reference = 0;

	static
	{
		CLOCK.setLenient(false);
	}

	static void add_listener(ATCommandListener listener)
	{
		if (!listeners.contains(listener))
		{
			listeners.addElement(listener);
		}
	}

	//------------------------------------------------------------------------------------------------

	static synchronized String answer(String raw)
	{
		if (cmgs_number != null)
		{
			return sms_text(raw);
		}
		String cmd = raw.trim();
		try
		{
			if (cmd.equals("AT+CREG?"))
				return info("+CREG: 0," + creg);
			if (cmd.equals("AT+CPIN?"))
				return cpin.equals("ERROR") ? ERROR : info("+CPIN: " + cpin);
			if (cmd.equals("AT+CSQ"))
				return info("+CSQ: " + csq + ",99");
			if (cmd.equals("AT+COPS?"))
				return info(registered() ? "+COPS: 0,0,\"SIM-NET\"," + act : "+COPS: 0");
			if (cmd.startsWith("AT^SXRAT="))
			{
				// 0/1: GSM (AcT 0), 2: UMTS (AcT 2), otherwise LTE preferred (AcT 7)
				int rat = Integer.parseInt(cmd.substring(9));
				act = (rat <= 1) ? 0 : ((rat == 2) ? 2 : 7);
				return OK;
			}
			if (cmd.startsWith("AT+COPS=") || cmd.startsWith("AT^SJNET=") || cmd.startsWith("AT+CMGF=")
				|| cmd.startsWith("AT+CLIP=") || cmd.startsWith("AT+CNMI=") || cmd.equals("AT^SWDKICK"))
				return OK;
			if (cmd.equals("AT+CGSN"))
				return info("351234567890123");
			if (cmd.equals("AT+CGMM"))
				return info("ELS61-E");
			if (cmd.startsWith("AT+CMGS="))
			{
				cmgs_number = cmd.split("\"")[1];
				return "\r\n> ";
			}
			if (cmd.startsWith("AT+CMGR="))
			{
				String[] m = (String[]) sms.elementAt(Integer.parseInt(cmd.substring(8)) - 1);
				return (m == null) ? ERROR : "\r\n" + sms_header("+CMGR: ", m) + "\r\n" + m[2] + "\r\n" + OK;
			}
			if (cmd.startsWith("AT+CMGD="))
			{
				int i = Integer.parseInt(cmd.substring(8));
				// Deleting an index past the store still answers OK.
				if (i <= sms.size())
					sms.setElementAt(null, i - 1);
				return OK;
			}
			if (cmd.equals("AT+CMGL=ALL"))
			{
				StringBuffer list = new StringBuffer();
				for (int i = 0; i < sms.size(); i++)
				{
					String[] m = (String[]) sms.elementAt(i);
					if (m != null)
						list.append("\r\n" + sms_header("+CMGL: " + (i + 1) + ",", m) + "\r\n" + m[2]);
				}
				return list + OK;
			}
			if (cmd.equals("AT+CCLK?"))
				return info("+CCLK: \"" + clock() + "\"");
			if (cmd.startsWith("AT+CCLK="))
				return set_clock(cmd.split("\"")[1]) ? OK : ERROR;
			if (cmd.startsWith("AT^SRADC="))
			{
				int channel = Integer.parseInt(cmd.substring(9));
				return info("^SRADC: " + channel + ",1," + adc_mv[channel]);
			}
			if (cmd.equals("AT^SCCNT?"))
				return info("^SCCNT: " + pulses);
			if (cmd.equals("AT^SCCNT=0"))
			{
				pulses = 0;
				return OK;
			}
			if (cmd.equals("AT^SGPSFIX?"))
				return info("^SGPSFIX: " + gps);
			// This only prints the command; a real modem restarts on it.
			if (cmd.equals("AT+CFUN=1,1"))
			{
				System.out.println("modem: restarting (AT+CFUN=1,1)");
				return OK;
			}
		}
		catch (RuntimeException e)
		{
			// a bad number or index in the command
		}
		// Any command not listed above answers ERROR, where a real modem accepts many more.
		return ERROR;
	}

	// The text of an AT+CMGS, up to Ctrl-Z: sent while the modem is registered.
	private static String sms_text(String raw)
	{
		String number = cmgs_number;
		cmgs_number = null;
		int end = raw.indexOf((char) 26);
		String text = ((end < 0) ? raw : raw.substring(0, end)).replace("\r\n", "\n").replace('\r', '\n').trim();
		if (!registered())
		{
			System.out.println("modem: SMS to " + number + " not sent, no network");
			return "\r\n+CMS ERROR: 331\r\n";
		}
		System.out.println("SMS to " + number + ": " + text);
		return "\r\n+CMGS: " + (++cmgs_reference) + "\r\n" + OK;
	}

	//------------------------------------------------------------------------------------------------

	// One typed line from the network and wiring side.
	static void typed(String line)
	{
		String l = line.trim();
		String word = l.split(" ")[0].toLowerCase();
		String rest = l.substring(word.length()).trim();
		String[] two = rest.split(" +", 2);
		String[] urcs = {};
		if (word.equals("reg") || word.equals("write") || word.equals("read"))
		{
			org.microemu.cldc.comm.Connection.typed(l);
			return;
		}
		try
		{
			synchronized (SimModem.class)
			{
				switch (word)
				{
					case "creg":
						creg = Integer.parseInt(rest);
						break;
					case "csq":
						csq = Integer.parseInt(rest);
						break;
					case "cpin":
						cpin = given(rest).toUpperCase();
						break;
					case "in":
						adc_mv[Integer.parseInt(two[0])] = Integer.parseInt(two[1]);
						break;
					case "count":
						pulses += Integer.parseInt(rest);
						break;
					case "gps":
						gps = two[0] + "," + two[1];
						break;
					case "clock":
						if (!set_clock(rest))
							throw new IllegalArgumentException();
						break;
					case "ring":
						urcs = new String[]{"\r\nRING\r\n", "\r\n+CLIP: \"" + given(rest) + "\",145\r\n"};
						break;
					case "sms":
						urcs = new String[]{"\r\n+CMTI: \"SM\"," + store_sms(two[0], two[1]) + "\r\n"};
						break;
					default:
						word = null;
				}
			}
		}
		catch (RuntimeException e)
		{
			System.out.println("modem: bad line: " + l);
			return;
		}
		if (word == null)
		{
			hand_over(l);
			return;
		}
		System.out.println("modem: " + l);
		for (String urc : urcs)
		{
			for (Object listener : (Vector) listeners.clone())
				((ATCommandListener) listener).ATEvent(urc);
		}
	}

	// Lines neither the modem nor the bus knows go to the line handlers (the stand-in servers).
	private static void hand_over(String line)
	{
		if (ATCommand.line_handlers.isEmpty() && (line.length() > 0))
			System.out.println("unknown line: " + line);
		for (Object handler : (Vector) ATCommand.line_handlers.clone())
			((ATCommandListener) handler).ATEvent(line);
	}

	private static String given(String text)
	{
		if (text.length() == 0)
			throw new IllegalArgumentException("missing");
		return text;
	}

	//------------------------------------------------------------------------------------------------

	private static int store_sms(String number, String text)
	{
		String[] m = {number, clock(), text};
		int free = sms.indexOf(null);
		if (free < 0)
		{
			sms.addElement(m);
			return sms.size();
		}
		sms.setElementAt(m, free);
		return free + 1;
	}

	private static String sms_header(String prefix, String[] m)
	{
		// Every message is listed as REC UNREAD, even after AT+CMGR, unlike a real modem, which
		// marks read messages REC READ.
		return prefix + "\"REC UNREAD\",\"" + m[0] + "\",,\"" + m[1] + "\"";
	}

	private static boolean registered()
	{
		return (creg == 1) || (creg == 5);
	}

	private static String system_zone()
	{
		int q = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (15 * 60 * 1000);
		return ((q < 0) ? "-" : "+") + ((Math.abs(q) < 10) ? "0" : "") + Math.abs(q);
	}

	// yy/MM/dd,hh:mm:ss+zz
	private static String clock()
	{
		return CLOCK.format(new Date(System.currentTimeMillis() + clock_offset)) + zone;
	}

	// Sets the clock from yy/MM/dd,hh:mm:ss with an optional +zz/-zz; false when it is no such time.
	private static boolean set_clock(String time)
	{
		if ((time.length() != 17) && !time.matches(".{17}[+-]\\d\\d"))
			return false;
		try
		{
			clock_offset = CLOCK.parse(time.substring(0, 17)).getTime() - System.currentTimeMillis();
		}
		catch (ParseException e)
		{
			return false;
		}
		if (time.length() == 20)
			zone = time.substring(17);
		return true;
	}

	private static String info(String line)
	{
		return "\r\n" + line + "\r\n" + OK;
	}
}
