// Stand-in for the modem's serial ports (the "comm:" scheme of Connector, ports COM0 and COM1) with a
// simulated Modbus RTU bus behind them in the same process. Bus devices hold register values per
// address (typed "reg") and answer the function 3 and 6 requests the module writes; typed
// "write"/"read" send a master request to the module and the bus prints what the module answers.
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation
{
	// Bus state, guarded by the class lock (taken before a port's own lock, never after it).
	// Integer address -> Hashtable of Integer register -> Integer value
	private static Hashtable devices = new Hashtable();
	private static Vector open_ports = new Vector();

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
		throws IOException
	{
		// Settings after ';' in the name, such as a baud rate, are dropped here and no line is set
		// up, unlike a real serial port, which is configured by them.
		String port = name.substring(name.indexOf(':') + 1).split(";")[0].toUpperCase();
		if (!port.equals("COM0") && !port.equals("COM1"))
		{
			throw new IOException("port not found: " + port);
		}
		Port opened = new Port();
		synchronized (Connection.class)
		{
			open_ports.addElement(opened);
		}
		return opened;
	}

	// A typed bus line: "reg <address> <register> <value>", "write <address> <register> <value>",
	// "read <address> <register> <count>".
	public static synchronized void typed(String line)
	{
		String[] w = line.trim().split(" +");
		int address;
		int register;
		int value;
		try
		{
			if (w.length != 4)
			{
				throw new NumberFormatException();
			}
			address = Integer.parseInt(w[1]);
			register = Integer.parseInt(w[2]);
			value = Integer.parseInt(w[3]) & 0xFFFF;
		}
		catch (NumberFormatException e)
		{
			System.out.println("bus: bad line: " + line);
			return;
		}
		if (w[0].equals("reg"))
		{
			Hashtable registers = (Hashtable) devices.get(address);
			if (registers == null)
			{
				devices.put(address, registers = new Hashtable());
			}
			registers.put(register, value);
			System.out.println("bus: device " + address + " register " + register + " = " + value);
			return;
		}
		if (open_ports.isEmpty())
		{
			System.out.println("bus: no port open, request to " + address + " dropped");
			return;
		}
		int function = w[0].equals("write") ? 6 : 3;
		System.out.println("bus: request to " + address + ": function " + function + " register " + register
			+ ((function == 6) ? " value " : " count ") + value);
		byte[] frame = with_crc(new byte[]{(byte) address, (byte) function, (byte) (register >> 8),
			(byte) register, (byte) (value >> 8), (byte) value, 0, 0});
		for (Object port : open_ports)
		{
			((Port) port).expect = address;
			((Port) port).put(frame);
		}
	}

	// A frame the module wrote on a port: the answer to a typed request, or a request to a device.
	private static synchronized void written(Port port, byte[] f)
	{
		int n = f.length;
		if ((n < 4) || (crc16(f, n - 2) != ((f[n - 2] & 0xFF) | ((f[n - 1] & 0xFF) << 8))))
		{
			System.out.println("bus: frame with bad CRC dropped");
			return;
		}
		int address = f[0] & 0xFF;
		int function = f[1] & 0xFF;
		if (address == port.expect)
		{
			port.expect = -1;
			String text = "bus: answer from " + address + ": function " + (function & 0x7F);
			if (function > 0x80)
			{
				text += " exception " + f[2];
			}
			else if (function == 3)
			{
				text += " values";
				for (int i = 3; i < n - 2; i += 2)
				{
					text += " " + word(f, i);
				}
			}
			else
			{
				text += " register " + word(f, 2) + " value " + word(f, 4);
			}
			System.out.println(text);
			return;
		}
		// a request: only a device with that address answers
		Hashtable registers = (Hashtable) devices.get(address);
		if ((registers == null) || (n != 8))
		{
			return;
		}
		int register = word(f, 2);
		int value = word(f, 4);
		if (function == 6)
		{
			registers.put(register, value);
			System.out.println("bus: device " + address + " register " + register + " = " + value + " (written by module)");
			port.put(f);
		}
		else if (function == 3)
		{
			byte[] a = new byte[5 + 2 * value];
			a[0] = (byte) address;
			a[1] = 3;
			a[2] = (byte) (2 * value);
			for (int i = 0; i < value; i++)
			{
				Integer v = (Integer) registers.get(register + i);
				a[3 + 2 * i] = (byte) ((v == null) ? 0 : (v >> 8));
				a[4 + 2 * i] = (byte) ((v == null) ? 0 : v);
			}
			port.put(with_crc(a));
		}
	}

	private static int word(byte[] f, int i)
	{
		return ((f[i] & 0xFF) << 8) | (f[i + 1] & 0xFF);
	}

	// CRC-16/MODBUS of the first len bytes.
	private static int crc16(byte[] b, int len)
	{
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++)
		{
			crc ^= b[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++)
			{
				crc = ((crc & 1) != 0) ? ((crc >> 1) ^ 0xA001) : (crc >> 1);
			}
		}
		return crc;
	}

	// Fills the last two bytes with the CRC, low byte first.
	private static byte[] with_crc(byte[] frame)
	{
		int crc = crc16(frame, frame.length - 2);
		frame[frame.length - 2] = (byte) crc;
		frame[frame.length - 1] = (byte) (crc >> 8);
		return frame;
	}

	//------------------------------------------------------------------------------------------------

	// One opened port: what the bus sends waits in input until the module reads it. An RTU frame
	// ends where the line goes quiet: here each write of the module is one frame.
	private static class Port implements StreamConnection
	{
		private LinkedList input = new LinkedList();
		private volatile boolean closed = false;
		// address of the typed master request the module is to answer, -1 when none (bus lock)
		int expect = -1;

		private InputStream in = new InputStream()
		{
			public int read() throws IOException
			{
				return take();
			}

			// waits for one byte, then takes what is already there
			public int read(byte[] b, int off, int len) throws IOException
			{
				if (len == 0)
				{
					return 0;
				}
				int first = take();
				if (first < 0)
				{
					return -1;
				}
				b[off] = (byte) first;
				int n = 1;
				while ((n < len) && (available() > 0))
				{
					b[off + n++] = (byte) take();
				}
				return n;
			}

			public int available()
			{
				synchronized (Port.this)
				{
					return input.size();
				}
			}
		};

		private OutputStream out = new OutputStream()
		{
			public void write(int b) throws IOException
			{
				// A single byte written this way becomes a frame of its own, under four bytes
				// long, so the bus always drops it as a bad frame.
				write(new byte[]{(byte) b}, 0, 1);
			}

			// Whatever one call hands over is checked as a whole frame, so a frame written in two
			// pieces fails the CRC check and is dropped. A real serial line passes the bytes on,
			// and only the quiet gap after them ends a frame.
			public void write(byte[] b, int off, int len) throws IOException
			{
				if (closed)
				{
					throw new IOException("port closed");
				}
				byte[] frame = new byte[len];
				System.arraycopy(b, off, frame, 0, len);
				written(Port.this, frame);
			}
		};

		// Waits for a byte from the bus; -1 once the port is closed.
		private synchronized int take() throws IOException
		{
			while (input.isEmpty() && !closed)
			{
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
					throw new IOException("interrupted");
				}
			}
			return input.isEmpty() ? -1 : (((Byte) input.removeFirst()).byteValue() & 0xFF);
		}

		synchronized void put(byte[] b)
		{
			for (int i = 0; i < b.length; i++)
			{
				input.addLast(new Byte(b[i]));
			}
			notifyAll();
		}

		public InputStream openInputStream()
		{
			return in;
		}

		public DataInputStream openDataInputStream()
		{
			return new DataInputStream(in);
		}

		public OutputStream openOutputStream()
		{
			return out;
		}

		public DataOutputStream openDataOutputStream()
		{
			return new DataOutputStream(out);
		}

		public void close()
		{
			synchronized (Connection.class)
			{
				open_ports.removeElement(this);
			}
			synchronized (this)
			{
				closed = true;
				notifyAll();
			}
		}
	}
}
