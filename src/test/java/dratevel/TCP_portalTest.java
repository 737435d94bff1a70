/*
 * Drives TCP_portal against a local server socket. Starting the portal sends a LOGIN line and sets
 * the handshake flag; an OK reply opens the portal, resets the watchdog count and queues a
 * connected event. clear_tcp writes the queued frames in order and empties the buffer, and any
 * later line from the server resets the watchdog. A refused connection clears the connect flags
 * and logs the failure.
 */
package dratevel;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.util.Vector;
import main.GV;
import org.junit.Test;

public class TCP_portalTest
{
	@Test
	public void handshake_opens_the_portal_and_frames_flow() throws Exception
	{
		ServerSocket ss = new ServerSocket(0);
		GV.portalURL = "socket://127.0.0.1:" + ss.getLocalPort();
		GV.imei = "123";
		GV.moduleName = "Mod";
		GV.send_portal_connected_message = true;
		GV.portal_power_cycle_message = false;
		GV.portal_fotap_confirm = false;
		GV.tcp_buffer = new Vector();
		GV.remotePortalWDTimeout = 10;
		GV.remotePortalWDTimeout_count = 1;
		GV.PortalOpen = false;
		GV.portal_try_connect = true;
		new TCP_portal("start_portal").run();
		// Accepted after start returns; the server socket's backlog holds the connection
		// meanwhile.
		Socket s = ss.accept();
		BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
		OutputStream w = s.getOutputStream();
		assertEquals("~~LOGIN~~123~~", r.readLine());
		assertTrue(GV.portal_handshake);

		w.write("OK\r\n".getBytes());
		poll(true);
		assertTrue(GV.PortalOpen);
		assertFalse(GV.portal_handshake || GV.portal_try_connect || GV.send_portal_connected_message);
		assertEquals(10, GV.remotePortalWDTimeout_count);
		String frame = (String) GV.tcp_buffer.elementAt(0);
		assertTrue(frame, frame.startsWith("~~INSERTEVENT~~123~~{") && frame.endsWith("\"text\":\"Mod connected to portal\"}~~alert~~"));

		GV.tcp_buffer.addElement("W");
		new TCP_portal("clear_tcp").run();
		assertEquals(frame, r.readLine());
		assertEquals("W", r.readLine());
		assertEquals(0, GV.tcp_buffer.size());
		assertFalse(GV.tcp_buffer_clear);

		GV.remotePortalWDTimeout_count = 2;
		w.write("W\r\n".getBytes());
		poll(false);
		assertEquals(10, GV.remotePortalWDTimeout_count);
		TCP_portal.TCP_close_portal("silent");
		assertFalse(GV.PortalOpen);
		s.close();
		ss.close();
	}

	/**
	 * Reads at most 20 times, 50 ms apart, until the handshake flag leaves the given value or the
	 * watchdog count is back at 10.
	 */
	private static void poll(boolean handshake) throws Exception
	{
		for (int i = 0; i < 20 && GV.portal_handshake == handshake && GV.remotePortalWDTimeout_count < 10; i++)
		{
			Thread.sleep(50);
			TCP_portal.read_TCP_portal();
		}
	}

	@Test
	public void failed_connect_clears_try_connect_and_logs() throws Exception
	{
		// The port is closed before connecting, so the connect is refused.
		ServerSocket ss = new ServerSocket(0);
		GV.portalURL = "socket://127.0.0.1:" + ss.getLocalPort();
		ss.close();
		GV.portal_try_connect = true;
		GV.logEvents = "true";
		GV.log_buffer = new Vector();
		new TCP_portal("start_portal").run();
		assertFalse(GV.portal_try_connect || GV.portal_handshake);
		assertTrue(((String) GV.log_buffer.elementAt(0)).startsWith("event_log|| - Portal connect failed: "));
	}
}
