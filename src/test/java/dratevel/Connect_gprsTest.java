/*
 * Tests Connect_gprs against a local HTTP server that answers and a freed port that refuses
 * connections. A failed ping raises failed_ping_count and a success resets it;
 * open_internet_connection with apnTesting set returns true in both cases and clears apnTesting
 * only after a failed ping; the failed ping after the count reaches 9 sets ModuleResetting.
 */
package dratevel;

import static org.junit.Assert.*;

import com.cinterion.io.ATCommand;
import com.sun.net.httpserver.HttpServer;
import java.net.*;
import main.GV;
import org.junit.Test;

public class Connect_gprsTest
{
	@Test
	public void pingCountsFailuresAndApnTestIsUsedOnce() throws Exception
	{
		GV.GlobalAtc = new ATCommand(false);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> { x.sendResponseHeaders(200, 2); x.getResponseBody().write("ok".getBytes()); x.close(); });
		server.start();
		String up = "http://127.0.0.1:" + server.getAddress().getPort() + "/ping";
		// Taking a free port and closing it gives a URL that refuses connections.
		ServerSocket s = new ServerSocket(0);
		String down = "http://127.0.0.1:" + s.getLocalPort() + "/ping";
		s.close();
		assertFalse(Connect_gprs.ping(down));
		assertEquals(1, Connect_gprs.failed_ping_count);
		assertTrue(Connect_gprs.ping(up));
		assertEquals(0, Connect_gprs.failed_ping_count);

		GV.mobileData = "True";
		GV.connectionAllowed = true;
		GV.apnTesting = true;
		GV.sjnet_delay = 0;
		GV.ping_url = up;
		assertTrue(Connect_gprs.open_internet_connection());
		assertTrue(GV.apnTesting);
		GV.ping_url = down;
		assertTrue(Connect_gprs.open_internet_connection());
		assertFalse(GV.apnTesting);
		server.stop(0);

		while (Connect_gprs.failed_ping_count < 9)
		{
			Connect_gprs.ping(down);
		}
		assertFalse(GV.ModuleResetting);
		Connect_gprs.ping(down);
		assertTrue(GV.ModuleResetting);
	}
}
