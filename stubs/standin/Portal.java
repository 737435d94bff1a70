// Stands in for the maker's remote portal: a plain TCP server on 127.0.0.1:9000 taking frames of
// one line each; it answers the login frame with OK and the keep-alive W with W, and keeps every
// frame in standin/portal.log.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Portal
{
	// silent: frames are still kept, nothing is answered
	static volatile boolean silent = false;
	static ServerSocket server = null;
	static final Set<Socket> clients = ConcurrentHashMap.newKeySet();

	static synchronized void start() throws IOException
	{
		if (server != null)
			return;
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 9000));
		server = ss;
		new Thread(() -> accept(ss), "standin-portal").start();
		Launcher.say("standin: portal listening on socket://127.0.0.1:9000");
	}

	static synchronized void stop() throws IOException
	{
		if (server == null)
			return;
		server.close();
		server = null;
		for (Socket s : clients)
			s.close();
	}

	static void accept(ServerSocket ss)
	{
		try
		{
			while (true)
			{
				Socket s = ss.accept();
				clients.add(s);
				new Thread(() -> serve(s), "standin-portal-client").start();
			}
		}
		catch (IOException e)
		{
			// closed by stop
		}
	}

	static void serve(Socket s)
	{
		Launcher.say("standin: portal client connected");
		try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				OutputStream out = s.getOutputStream())
		{
			for (String frame; (frame = in.readLine()) != null;)
			{
				Launcher.keep("portal.log", frame);
				Launcher.say("standin portal: " + frame);
				if (silent)
					continue;
				if (frame.startsWith("~~LOGIN~~"))
					out.write("OK\n".getBytes(StandardCharsets.UTF_8));
				else if (frame.equals("W"))
					out.write("W\n".getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		}
		catch (IOException e)
		{
			Launcher.say("standin: portal client: " + e.getMessage());
		}
		finally
		{
			clients.remove(s);
			Launcher.say("standin: portal client closed");
		}
	}
}
