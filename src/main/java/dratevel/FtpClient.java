/*
 * Uploads files over FTP. open logs in on a control socket, using port 21 unless the server string
 * has a colon, and switches to binary mode; putFile creates folders and sends one file over a
 * passive data socket; close sends QUIT. The control socket and its streams live in static fields
 * shared by all calls, so sessions cannot overlap, and putFile returns "" until open has
 * succeeded. GV.ftpBusy stays true from open until close, or until a failed open clears it.
 */
package dratevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import files.ReadFile;
import main.Diagnostics;
import main.GV;

/**
 * A minimal FTP client (passive mode uploads) over Connector sockets. One session at a time:
 * open, putFile, close. GV.ftpBusy is set while the session is open.
 */
public class FtpClient
{
	private static StreamConnection control = null;
	private static InputStream control_in = null;
	private static OutputStream control_out = null;
	
	public static void open(String server, String user, String pass)
	{
		GV.ftpBusy = true;
		try
		{
			String address = server.indexOf(':') >= 0 ? server : server + ":21";
			control = (StreamConnection) Connector.open("socket://" + address);
			control_in = control.openInputStream();
			control_out = control.openOutputStream();
			
			// Login needs a 220 greeting before USER is sent. PASS is sent only on a 331, so a 230
			// answer to USER is accepted without a password, and any other final reply throws.
			String reply = read_reply();
			if (reply.startsWith("220"))
			{
				reply = command("USER " + user);
				if (reply.startsWith("331"))
				{
					reply = command("PASS " + pass);
				}
			}
			if (!reply.startsWith("230"))
			{
				throw new IOException("FTP login failed: " + reply);
			}
			// The reply to binary mode is not checked.
			command("TYPE I");
		}
		catch(Exception e)
		{
			Diagnostics.System_out_println("Exception found in FtpClient open: "+e.toString()+"\r");
			close_streams();
			GV.ftpBusy = false;
		}
	}
	
	public static String putFile(String local, String remote, int mode)
	{
		if (control_out == null)
		{
			return "";
		}
		String reply = "";
		StreamConnection data = null;
		OutputStream data_out = null;
		try
		{
			// Missing folders are created one level at a time; existing ones just answer an error.
			int slash = remote.indexOf('/', 1);
			// The search starts at index 1 to skip a leading slash, so "/a/b/f.txt" gives MKD /a
			// then MKD /a/b. The file name itself is never made a folder, and MKD replies are
			// ignored.
			while (slash > 0)
			{
				command("MKD " + remote.substring(0, slash));
				slash = remote.indexOf('/', slash + 1);
			}
			
			reply = command("PASV");
			if (reply.startsWith("227"))
			{
				// The data socket is opened before STOR, as passive mode requires. A STOR reply
				// starting with 1 is preliminary and means the server is waiting for the bytes.
				data = (StreamConnection) Connector.open("socket://" + pasv_address(reply));
				reply = command("STOR " + remote);
				if (reply.startsWith("1"))
				{
					data_out = data.openOutputStream();
					data_out.write(ReadFile.read_bytes(local));
					// The fields are nulled after closing, so the final close_link only closes
					// them when an exception left them open.
					close_link(null, data_out, data);
					data_out = null;
					data = null;
					// the transfer's reply comes once the data connection is closed
					reply = read_reply();
				}
			}
		}
		catch(Exception e)
		{
			Diagnostics.System_out_println("Exception found in FtpClient putFile: "+e.toString()+"\r");
			reply = "";
		}
		close_link(null, data_out, data);
		// Returns the last reply read: the transfer's completion reply, a failing PASV or STOR
		// reply, or "" after an exception.
		return reply;
	}
	
	public static void close()
	{
		try
		{
			if (control_out != null)
			{
				command("QUIT");
			}
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in FtpClient close: "+e.toString()+"\r");}
		close_streams();
		GV.ftpBusy = false;
	}
	
	// "227 Entering Passive Mode (h1,h2,h3,h4,p1,p2)" -> "h1.h2.h3.h4:port"
	private static String pasv_address(String reply) throws IOException
	{
		int[] n = new int[6];
		int count = 0;
		int value = -1;
		int start = reply.indexOf('(');
		// Scanning starts after "(", or after the reply code when there is no "(". A value of -1
		// means no digits have been seen yet, and each non-digit ends a number.
		for (int i = (start >= 0 ? start + 1 : 4); i < reply.length() && count < 6; i++)
		{
			char c = reply.charAt(i);
			if (c >= '0' && c <= '9')
			{
				value = (value < 0 ? 0 : value * 10) + (c - '0');
			}
			else if (value >= 0)
			{
				n[count++] = value;
				value = -1;
			}
		}
		// A last number that ends the string with no delimiter after it is still kept.
		if (value >= 0 && count < 6)
		{
			n[count++] = value;
		}
		if (count < 6)
		{
			throw new IOException("bad PASV reply: " + reply);
		}
		return n[0] + "." + n[1] + "." + n[2] + "." + n[3] + ":" + (n[4] * 256 + n[5]);
	}
	
	private static String command(String line) throws IOException
	{
		control_out.write((line + "\r\n").getBytes());
		control_out.flush();
		return read_reply();
	}
	
	// a reply to its last line: a "xyz-" first line continues until a "xyz " line
	private static String read_reply() throws IOException
	{
		String line = read_line();
		// A line shorter than four characters is returned as it is.
		if (line.length() > 3 && line.charAt(3) == '-')
		{
			String end = line.substring(0, 3) + " ";
			do
			{
				line = read_line();
			}
			while (!line.startsWith(end));
		}
		return line;
	}
	
	private static String read_line() throws IOException
	{
		StringBuffer sb = new StringBuffer();
		int c;
		// Each byte becomes one char, and "\r" is dropped, so lines ending in "\r\n" and lines
		// ending in "\n" read the same.
		while ((c = control_in.read()) != '\n')
		{
			if (c < 0)
			{
				throw new IOException("FTP connection closed");
			}
			if (c != '\r')
			{
				sb.append((char) c);
			}
		}
		return sb.toString();
	}
	
	private static void close_streams()
	{
		close_link(control_in, control_out, control);
		control_in = null;
		control_out = null;
		control = null;
	}
	
	// closes what is open of a link (null parts are skipped)
	static void close_link(InputStream in, OutputStream out, StreamConnection connection)
	{
		try
		{
			if (in != null)
			{
				in.close();
			}
			if (out != null)
			{
				out.close();
			}
			if (connection != null)
			{
				connection.close();
			}
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in FtpClient close_link: "+e.toString()+"\r");}
	}
}
