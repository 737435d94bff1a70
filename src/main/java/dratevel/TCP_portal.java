/*
 * Runs the portal link in worker tasks chosen by the constructor's string. "start_portal" connects
 * and sends the login frame, "clear_tcp" writes the queued frames, and read_TCP_portal is polled
 * from outside to handle replies. The socket, its streams and the partial incoming line are
 * static, so every instance and every poll share one link. GV.portal_handshake marks a login
 * waiting for OK and GV.PortalOpen an accepted one. TCP_close_portal resets both, and
 * GV.portal_try_connect, whenever connecting, reading or writing fails.
 */
package dratevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import main.Diagnostics;
import main.GV;

/**
 * The remote portal link: a socket to GV.portalURL carrying text frames that end in "\r\n".
 * The module logs in with its IMEI, the portal answers OK, after which tcp_buffer frames are
 * sent and whatever the portal sends keeps the watchdog count up.
 */
public class TCP_portal implements Runnable
{
	private static SocketConnection portal_connection = null;
	private static InputStream portal_in = null;
	private static OutputStream portal_out = null;
	private static StringBuffer portal_line = new StringBuffer();
	
	// A portal that never answers the login would leave portal_try_connect set for good.
	private static final int HANDSHAKE_TIMEOUT_TICKS = 30;
	/**
	 * Counts read_TCP_portal calls since the login frame was sent, and is reset at each login.
	 */
	private static int handshake_ticks = 0;
	
	private String task;
	
	public TCP_portal(String task)
	{
		this.task = task;
	}
	
	public void run()
	{
		// Any other task string makes run do nothing.
		if (task.equals("start_portal"))
		{
			start_portal();
		}
		else if (task.equals("clear_tcp"))
		{
			clear_tcp();
		}
	}
	
	private static void start_portal()
	{
		try
		{
			SocketConnection connection = (SocketConnection) Connector.open(GV.portalURL);
			portal_connection = connection;
			portal_in = connection.openInputStream();
			portal_out = connection.openOutputStream();
			write_frame("~~LOGIN~~" + GV.imei + "~~");
			// The tick count is reset before the handshake flag is set, so each new wait starts at
			// zero.
			handshake_ticks = 0;
			GV.portal_handshake = true;
			Diagnostics.System_out_println("Portal login sent to " + GV.portalURL + "\r");
		}
		catch(Exception e)
		{
			// A failed connect closes quietly and logs the failure here instead, so it is not
			// logged twice.
			TCP_close_portal("silent");
			Diagnostics.System_out_println("Exception found in TCP_portal start_portal: "+e.toString()+"\r");
			if (GV.logEvents.equalsIgnoreCase("true"))
			{
				GV.log_buffer.addElement("event_log|| - Portal connect failed: " + e.toString() + "||");
				GV.log_buffer_time = GV.log_buffer_time_val;
			}
		}
	}
	
	private static void write_frame(String frame) throws IOException
	{
		if (portal_out == null)
		{
			throw new IOException("portal not connected");
		}
		portal_out.write((frame + "\r\n").getBytes());
		portal_out.flush();
	}
	
	private static void clear_tcp()
	{
		GV.tcp_buffer_clear = true;
		try
		{
			// A frame is removed only after its write succeeded, so a failed frame stays at the
			// head of GV.tcp_buffer for a later run.
			while (GV.tcp_buffer.size() > 0)
			{
				write_frame((String) GV.tcp_buffer.elementAt(0));
				GV.tcp_buffer.removeElementAt(0);
			}
		}
		catch(Exception e)
		{
			TCP_close_portal("Portal write failed: " + e.toString());
		}
		finally
		{
			GV.tcp_buffer_clear = false;
		}
	}
	
	public static void read_TCP_portal()
	{
		try
		{
			InputStream in = portal_in;
			if (in == null)
			{
				return;
			}
			// Because of short-circuit evaluation, ticks grow only while a login is waiting. The
			// 31st call without an OK closes the link.
			if (GV.portal_handshake && ++handshake_ticks > HANDSHAKE_TIMEOUT_TICKS)
			{
				TCP_close_portal("Portal handshake timeout");
				return;
			}
			int available = in.available();
			if (available <= 0)
			{
				return;
			}
			byte[] data = new byte[available];
			int n = in.read(data, 0, available);
			// Any received data refreshes the watchdog count, but only once the login has been
			// accepted.
			if (GV.PortalOpen)
			{
				GV.remotePortalWDTimeout_count = GV.remotePortalWDTimeout;
			}
			for (int i = 0; i < n; i++)
			{
				// Bytes map one-to-one to chars, so multi-byte UTF-8 text is not decoded. A
				// partial line stays in portal_line across calls until its "\n" arrives.
				char c = (char) (data[i] & 0xFF);
				if (c == '\n')
				{
					process_line(portal_line.toString().trim());
					portal_line.setLength(0);
				}
				else if (c != '\r')
				{
					portal_line.append(c);
				}
			}
		}
		catch(Exception e)
		{
			TCP_close_portal("Portal read failed: " + e.toString());
		}
	}
	
	private static void process_line(String line)
	{
		// Only the trimmed line "OK" during a handshake has an effect; every other line is
		// ignored.
		if (GV.portal_handshake && line.equals("OK"))
		{
			GV.PortalOpen = true;
			GV.portal_handshake = false;
			GV.portal_try_connect = false;
			GV.remotePortalWDTimeout_count = GV.remotePortalWDTimeout;
			Diagnostics.System_out_println("Portal connected\r");
			
			// Each pending notice is queued once and its flag cleared, so a later reconnect does
			// not repeat it.
			if (GV.send_portal_connected_message)
			{
				GV.send_portal_connected_message = false;
				queue_event(GV.moduleName + " connected to portal");
			}
			if (GV.portal_power_cycle_message)
			{
				GV.portal_power_cycle_message = false;
				queue_event(GV.moduleName + " power cycle");
			}
			if (GV.portal_fotap_confirm)
			{
				GV.portal_fotap_confirm = false;
				queue_event(GV.moduleName + " firmware updated to " + GV.firmwareVersion);
			}
		}
	}
	
	private static void queue_event(String text)
	{
		// For example, text "X power cycle" queues
		// ~~INSERTEVENT~~<imei>~~{"time":"<time>","text":"X power cycle"}~~alert~~.
		GV.tcp_buffer.addElement("~~INSERTEVENT~~" + GV.imei + "~~" + event_to_json(text) + "~~alert~~");
		GV.tcp_buffer_time = GV.tcp_buffer_time_val;
	}
	
	public static void TCP_close_portal(String reason)
	{
		FtpClient.close_link(portal_in, portal_out, portal_connection);
		portal_in = null;
		portal_out = null;
		portal_connection = null;
		portal_line.setLength(0);
		GV.PortalOpen = false;
		GV.portal_handshake = false;
		GV.portal_try_connect = false;
		
		// The reason "silent" suppresses both the console line and the event log entry.
		if (!reason.equals("silent"))
		{
			Diagnostics.System_out_println("Portal closed: " + reason + "\r");
			if (GV.logEvents.equalsIgnoreCase("true"))
			{
				GV.log_buffer.addElement("event_log|| - Portal closed: " + reason + "||");
				GV.log_buffer_time = GV.log_buffer_time_val;
			}
		}
	}
	
	public static String event_to_json(String event)
	{
		return "{\"time\":\"" + json_escape(GV.ISO_fullTimeStamp) + "\",\"text\":\"" + json_escape(event) + "\"}";
	}
	
	private static String json_escape(String text)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\r': sb.append("\\r"); break;
				case '\n': sb.append("\\n"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20)
					{
						sb.append("\\u00" + (c < 0x10 ? "0" : "") + Integer.toHexString(c));
					}
					else
					{
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
}
