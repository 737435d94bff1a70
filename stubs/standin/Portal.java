// Stands in for the maker's remote portal: a plain TCP server on 127.0.0.1:9000 taking frames of
// one line each; it answers the login frame with OK and the keep-alive W with W, and keeps every
// frame in standin/portal.log.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
		Thread accepter = new Thread(() -> accept(ss), "standin-portal");
		accepter.start();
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
		String who = s.getInetAddress().getHostAddress() + ":" + s.getPort();
		Launcher.say("standin: portal client " + who + " connected");
		try (InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream())
		{
			String frame;
			while ((frame = read_frame(in)) != null)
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
			Launcher.say("standin: portal client " + who + ": " + e.getMessage());
		}
		finally
		{
			clients.remove(s);
			Launcher.say("standin: portal client " + who + " closed");
		}
	}

	// one frame up to \n without the \r before it; null at the end of the stream
	static String read_frame(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n')
		{
			if (b < 0)
				return line.size() > 0 ? line.toString("UTF-8") : null;
			if (b != '\r')
				line.write(b);
		}
		return line.toString("UTF-8");
	}
}
