// Stand-in for the modem device itself: the one simulated modem behind every ATCommand. It answers
// the AT commands the module sends from its own state (network, SIM, SMS store, clock, ADC, pulse
// counter, GPS) and applies the typed lines that play the network and wiring side.
package com.cinterion.io;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

class SimModem
{
	private static final String OK = "\r\nOK\r\n";
	private static final String ERROR = "\r\nERROR\r\n";
	private static final int SMS_SLOTS = 25;
	private static final long QUARTER_HOUR = 15L * 60L * 1000L;

	private static Vector listeners = new Vector();

	private static int creg = 1;
	private static boolean deregistered = false;	// AT+COPS=2 until AT+COPS=0
	private static String cpin = "READY";
	private static int csq = 20;
	private static String operator = "SIM-NET";
	private static int act = 7;
	private static String imei = "351234567890123";
	private static String model = "ELS61-E";
	private static int[] adc_mv = {0, 0, 12000};
	private static int pulses = 0;
	private static String gps_lat = null;
	private static String gps_lon = null;

	// The modem's clock is the system clock plus clock_offset, shown in its zone (quarter hours);
	// the zone is the system's until the clock is set with one.
	private static long clock_offset = 0;
	private static boolean zone_set = false;
	private static int zone_quarters = 0;

	// SMS store, index 1..SMS_SLOTS
	private static String[] sms_number = new String[SMS_SLOTS + 1];
	private static String[] sms_text = new String[SMS_SLOTS + 1];
	private static String[] sms_time = new String[SMS_SLOTS + 1];
	private static boolean[] sms_read = new boolean[SMS_SLOTS + 1];

	// AT+CMGS in progress: the number, and the text received so far
	private static String cmgs_number = null;
	private static StringBuffer cmgs_text = null;
	private static int cmgs_reference = 0;

	static synchronized void add_listener(ATCommandListener listener)
	{
		if ((listener != null) && !listeners.contains(listener))
		{
			listeners.addElement(listener);
		}
	}

	//------------------------------------------------------------------------------------------------

	static synchronized String answer(String raw)
	{
		if (raw == null)
		{
			return ERROR;
		}
		if (cmgs_number != null)
		{
			return sms_text_part(raw);
		}
		String cmd = raw.trim();
		String up = cmd.toUpperCase();
		try
		{
			if (up.equals("AT") || up.equals("AT^SWDKICK"))
			{
				return OK;
			}
			if (up.equals("AT+CREG?"))
			{
				return info("+CREG: 0," + registration());
			}
			if (up.equals("AT+CPIN?"))
			{
				return cpin.equals("ERROR") ? ERROR : info("+CPIN: " + cpin);
			}
			if (up.equals("AT+CSQ"))
			{
				return info("+CSQ: " + csq + ",99");
			}
			if (up.equals("AT+COPS?"))
			{
				return registered() ? info("+COPS: 0,0,\"" + operator + "\"," + act) : info("+COPS: 0");
			}
			if (up.startsWith("AT+COPS="))
			{
				String mode = up.substring(8);
				if (mode.startsWith("2"))
				{
					deregistered = true;
				}
				else if (mode.startsWith("0"))
				{
					deregistered = false;
				}
				else if (mode.length() == 0)
				{
					return ERROR;
				}
				return OK;
			}
			if (up.startsWith("AT^SXRAT="))
			{
				int rat = Integer.parseInt(first_number(up.substring(9)));
				if ((rat < 0) || (rat > 6))
				{
					return ERROR;
				}
				act = (rat <= 1) ? 0 : ((rat == 2) ? 2 : 7);
				return OK;
			}
			if (up.startsWith("AT^SJNET=") || up.startsWith("AT+CMGF=") || up.startsWith("AT+CLIP=")
				|| up.startsWith("AT+CNMI="))
			{
				return OK;
			}
			if (up.equals("AT+CGSN"))
			{
				return info(imei);
			}
			if (up.equals("AT+CGMM"))
			{
				return info(model);
			}
			if (up.startsWith("AT+CMGS="))
			{
				String number = quoted(cmd);
				if (number == null)
				{
					return ERROR;
				}
				cmgs_number = number;
				cmgs_text = new StringBuffer();
				return "\r\n> ";
			}
			if (up.startsWith("AT+CMGR="))
			{
				int i = Integer.parseInt(up.substring(8).trim());
				if (!stored(i))
				{
					return ERROR;
				}
				String reply = "\r\n" + sms_header("+CMGR: ", i) + "\r\n" + sms_text[i] + "\r\n" + OK;
				sms_read[i] = true;
				return reply;
			}
			if (up.startsWith("AT+CMGD="))
			{
				int i = Integer.parseInt(first_number(up.substring(8)));
				if ((i < 1) || (i > SMS_SLOTS))
				{
					return ERROR;
				}
				sms_number[i] = null;
				sms_text[i] = null;
				sms_time[i] = null;
				return OK;
			}
			if (up.equals("AT+CMGL=ALL") || up.equals("AT+CMGL=\"ALL\""))
			{
				StringBuffer list = new StringBuffer();
				for (int i = 1; i <= SMS_SLOTS; i++)
				{
					if (stored(i))
					{
						list.append("\r\n" + sms_header("+CMGL: " + i + ",", i) + "\r\n" + sms_text[i]);
						sms_read[i] = true;
					}
				}
				return list.toString() + (list.length() > 0 ? "\r\n" : "") + OK;
			}
			if (up.equals("AT+CCLK?"))
			{
				return info("+CCLK: \"" + clock_string() + "\"");
			}
			if (up.startsWith("AT+CCLK="))
			{
				String time = quoted(cmd);
				return ((time != null) && set_clock(time)) ? OK : ERROR;
			}
			if (up.startsWith("AT^SRADC="))
			{
				int channel = Integer.parseInt(first_number(up.substring(9)));
				if ((channel < 0) || (channel >= adc_mv.length))
				{
					return ERROR;
				}
				return info("^SRADC: " + channel + ",1," + adc_mv[channel]);
			}
			if (up.equals("AT^SCCNT?"))
			{
				return info("^SCCNT: " + pulses);
			}
			if (up.equals("AT^SCCNT=0"))
			{
				pulses = 0;
				return OK;
			}
			if (up.equals("AT^SGPSFIX?"))
			{
				return info("^SGPSFIX: " + ((gps_lat == null) ? "NOFIX" : (gps_lat + "," + gps_lon)));
			}
			if (up.equals("AT+CFUN=1,1"))
			{
				System.out.println("modem: restarting (AT+CFUN=1,1)");
				return OK;
			}
		}
		catch (NumberFormatException e)
		{
			return ERROR;
		}
		return ERROR;
	}

	// The text of an AT+CMGS: Ctrl-Z sends it, Esc cancels it, anything else is one more line.
	private static String sms_text_part(String raw)
	{
		int end = raw.indexOf((char) 26);
		int esc = raw.indexOf((char) 27);
		if ((esc >= 0) && ((end < 0) || (esc < end)))
		{
			cmgs_number = null;
			return OK;
		}
		if (end < 0)
		{
			cmgs_text.append(raw);
			return "\r\n> ";
		}
		cmgs_text.append(raw.substring(0, end));
		String number = cmgs_number;
		String text = cmgs_text.toString();
		cmgs_number = null;
		cmgs_text = null;
		if (!registered())
		{
			System.out.println("modem: SMS to " + number + " not sent, no network");
			return "\r\n+CMS ERROR: 331\r\n";
		}
		cmgs_reference = (cmgs_reference % 255) + 1;
		System.out.println("SMS to " + number + ": " + printable(text));
		return "\r\n+CMGS: " + cmgs_reference + "\r\n" + OK;
	}

	//------------------------------------------------------------------------------------------------

	// One typed line from the network and wiring side.
	static void typed(String line)
	{
		if (line == null)
		{
			return;
		}
		String l = line.trim();
		if (l.length() == 0)
		{
			return;
		}
		int space = l.indexOf(' ');
		String word = ((space < 0) ? l : l.substring(0, space)).toLowerCase();
		String rest = (space < 0) ? "" : l.substring(space + 1).trim();
		Vector urcs = new Vector();
		try
		{
			if (word.equals("reg") || word.equals("write") || word.equals("read"))
			{
				org.microemu.cldc.comm.Connection.typed(l);
				return;
			}
			synchronized (SimModem.class)
			{
				if (word.equals("creg"))
				{
					creg = in_range(rest, 0, 5);
				}
				else if (word.equals("csq"))
				{
					int n = Integer.parseInt(rest);
					if (((n < 0) || (n > 31)) && (n != 99))
					{
						throw new NumberFormatException(rest);
					}
					csq = n;
				}
				else if (word.equals("cpin"))
				{
					String state = rest.toUpperCase();
					if (!state.equals("READY") && !state.equals("ERROR") && !state.equals("SIM PIN"))
					{
						throw new NumberFormatException(rest);
					}
					cpin = state;
				}
				else if (word.equals("in"))
				{
					int channel = in_range(word_at(rest, 0), 0, adc_mv.length - 1);
					adc_mv[channel] = Integer.parseInt(word_at(rest, 1));
				}
				else if (word.equals("count"))
				{
					pulses += in_range(rest, 0, Integer.MAX_VALUE);
				}
				else if (word.equals("gps"))
				{
					String lat = word_at(rest, 0);
					String lon = word_at(rest, 1);
					Double.parseDouble(lat);
					Double.parseDouble(lon);
					gps_lat = lat;
					gps_lon = lon;
				}
				else if (word.equals("clock"))
				{
					if (!set_clock(rest))
					{
						throw new NumberFormatException(rest);
					}
				}
				else if (word.equals("ring"))
				{
					if (rest.length() == 0)
					{
						throw new NumberFormatException(rest);
					}
					urcs.addElement("\r\nRING\r\n");
					urcs.addElement("\r\n+CLIP: \"" + rest + "\",145\r\n");
				}
				else if (word.equals("sms"))
				{
					String number = word_at(rest, 0);
					int index = store_sms(number, rest.substring(number.length()).trim());
					if (index < 0)
					{
						System.out.println("modem: SMS store full, message from " + number + " dropped");
						return;
					}
					urcs.addElement("\r\n+CMTI: \"SM\"," + index + "\r\n");
				}
				else
				{
					word = null;
				}
			}
		}
		catch (Exception e)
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
		deliver(urcs);
	}

	private static void deliver(Vector urcs)
	{
		Vector targets;
		synchronized (SimModem.class)
		{
			targets = (Vector) listeners.clone();
		}
		for (int u = 0; u < urcs.size(); u++)
		{
			for (int i = 0; i < targets.size(); i++)
			{
				try
				{
					((ATCommandListener) targets.elementAt(i)).ATEvent((String) urcs.elementAt(u));
				}
				catch (Exception e)
				{
					System.out.println("modem: listener failed: " + e.toString());
				}
			}
		}
	}

	// Lines neither the modem nor the bus knows go to the registered line handlers.
	private static void hand_over(String line)
	{
		Vector handlers = (Vector) ATCommand.line_handlers.clone();
		if (handlers.size() == 0)
		{
			System.out.println("unknown line: " + line);
			return;
		}
		for (int i = 0; i < handlers.size(); i++)
		{
			try
			{
				((ATCommandListener) handlers.elementAt(i)).ATEvent(line);
			}
			catch (Exception e)
			{
				System.out.println("modem: line handler failed: " + e.toString());
			}
		}
	}

	//------------------------------------------------------------------------------------------------

	private static int store_sms(String number, String text)
	{
		if (number.length() == 0)
		{
			throw new NumberFormatException("no number");
		}
		for (int i = 1; i <= SMS_SLOTS; i++)
		{
			if (!stored(i))
			{
				sms_number[i] = number;
				sms_text[i] = text;
				sms_time[i] = clock_string();
				sms_read[i] = false;
				return i;
			}
		}
		return -1;
	}

	private static boolean stored(int i)
	{
		return (i >= 1) && (i <= SMS_SLOTS) && (sms_number[i] != null);
	}

	private static String sms_header(String prefix, int i)
	{
		return prefix + "\"" + (sms_read[i] ? "REC READ" : "REC UNREAD") + "\",\"" + sms_number[i] + "\",,\""
			+ sms_time[i] + "\"";
	}

	private static boolean registered()
	{
		int n = registration();
		return (n == 1) || (n == 5);
	}

	private static int registration()
	{
		return deregistered ? 0 : creg;
	}

	//------------------------------------------------------------------------------------------------

	private static int current_zone(long instant)
	{
		return zone_set ? zone_quarters : (TimeZone.getDefault().getOffset(instant) / (int) QUARTER_HOUR);
	}

	// yy/MM/dd,hh:mm:ss+zz
	private static String clock_string()
	{
		long instant = System.currentTimeMillis() + clock_offset;
		int zone = current_zone(instant);
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.setTime(new java.util.Date(instant + zone * QUARTER_HOUR));
		return two(c.get(Calendar.YEAR) % 100) + "/" + two(c.get(Calendar.MONTH) + 1) + "/"
			+ two(c.get(Calendar.DAY_OF_MONTH)) + "," + two(c.get(Calendar.HOUR_OF_DAY)) + ":"
			+ two(c.get(Calendar.MINUTE)) + ":" + two(c.get(Calendar.SECOND))
			+ ((zone < 0) ? "-" : "+") + two(Math.abs(zone));
	}

	// Sets the clock from yy/MM/dd,hh:mm:ss with an optional +zz/-zz; false when it is no such time.
	private static boolean set_clock(String time)
	{
		try
		{
			if ((time.length() != 17) && (time.length() != 20))
			{
				return false;
			}
			if ((time.charAt(2) != '/') || (time.charAt(5) != '/') || (time.charAt(8) != ',')
				|| (time.charAt(11) != ':') || (time.charAt(14) != ':'))
			{
				return false;
			}
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			c.setLenient(false);
			c.clear();
			c.set(2000 + in_range(time.substring(0, 2), 0, 99), in_range(time.substring(3, 5), 1, 12) - 1,
				in_range(time.substring(6, 8), 1, 31), in_range(time.substring(9, 11), 0, 23),
				in_range(time.substring(12, 14), 0, 59), in_range(time.substring(15, 17), 0, 59));
			long wall = c.getTime().getTime();
			int zone;
			if (time.length() == 20)
			{
				char sign = time.charAt(17);
				if ((sign != '+') && (sign != '-'))
				{
					return false;
				}
				zone = in_range(time.substring(18, 20), 0, 96) * ((sign == '-') ? -1 : 1);
			}
			else
			{
				zone = current_zone(System.currentTimeMillis() + clock_offset);
			}
			clock_offset = (wall - zone * QUARTER_HOUR) - System.currentTimeMillis();
			if (time.length() == 20)
			{
				zone_set = true;
				zone_quarters = zone;
			}
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	//------------------------------------------------------------------------------------------------

	private static String info(String line)
	{
		return "\r\n" + line + "\r\n" + OK;
	}

	private static String two(int n)
	{
		return (n < 10) ? ("0" + n) : String.valueOf(n);
	}

	private static int in_range(String text, int low, int high)
	{
		int n = Integer.parseInt(text.trim());
		if ((n < low) || (n > high))
		{
			throw new NumberFormatException(text);
		}
		return n;
	}

	// The digits up to the first comma: "2,1" gives "2".
	private static String first_number(String text)
	{
		int comma = text.indexOf(',');
		return ((comma < 0) ? text : text.substring(0, comma)).trim();
	}

	// The n-th space separated word of text, "" when there are fewer.
	private static String word_at(String text, int n)
	{
		String rest = text.trim();
		for (int i = 0; i < n; i++)
		{
			int space = rest.indexOf(' ');
			if (space < 0)
			{
				return "";
			}
			rest = rest.substring(space + 1).trim();
		}
		int space = rest.indexOf(' ');
		return (space < 0) ? rest : rest.substring(0, space);
	}

	private static String quoted(String text)
	{
		int first = text.indexOf('"');
		int last = text.indexOf('"', first + 1);
		return ((first < 0) || (last < 0)) ? null : text.substring(first + 1, last);
	}

	private static String printable(String text)
	{
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			if (ch == '\r')
			{
				if ((i + 1 < text.length()) && (text.charAt(i + 1) == '\n'))
				{
					continue;
				}
				ch = '\n';
			}
			out.append(ch);
		}
		return out.toString().trim();
	}
}
