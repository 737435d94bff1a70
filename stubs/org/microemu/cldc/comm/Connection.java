// Stand-in for the modem's serial ports (the "comm:" scheme of Connector, ports COM0 and COM1) with a
// simulated Modbus RTU bus behind them in the same process. Bus devices hold register values per
// address (typed "reg"); requests the module writes (function 3 and 6) are answered by the device
// with that address; typed "write"/"read" send a master request to the module and the bus prints
// what the module answers.
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation
{
	// A pause this long between two written bytes ends a frame (the RTU silent interval).
	private static final long FRAME_GAP_MS = 100;

	// Lock of all bus state; taken before a port's own lock, never after it.
	private static final Object bus = new Object();
	// Integer address -> Hashtable of Integer register -> Integer value
	private static Hashtable devices = new Hashtable();
	private static Vector open_ports = new Vector();

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
		throws IOException
	{
		String port = name.startsWith("comm:") ? name.substring(5) : name;
		int semicolon = port.indexOf(';');
		if (semicolon >= 0)
		{
			port = port.substring(0, semicolon);
		}
		if (!port.equalsIgnoreCase("COM0") && !port.equalsIgnoreCase("COM1"))
		{
			throw new IOException("port not found: " + port);
		}
		Port opened = new Port(port.toUpperCase());
		synchronized (bus)
		{
			open_ports.addElement(opened);
		}
		return opened;
	}

	//------------------------------------------------------------------------------------------------

	// A typed bus line: "reg <address> <register> <value>", "write <address> <register> <value>",
	// "read <address> <register> <count>".
	public static void typed(String line)
	{
		String[] w = new String[4];
		String rest = line.trim();
		int n = 0;
		while ((rest.length() > 0) && (n < 4))
		{
			int space = rest.indexOf(' ');
			w[n++] = (space < 0) ? rest : rest.substring(0, space);
			rest = (space < 0) ? "" : rest.substring(space + 1).trim();
		}
		int address;
		int register;
		int value;
		try
		{
			if ((n != 4) || (rest.length() > 0))
			{
				throw new NumberFormatException(line);
			}
			address = in_range(w[1], 1, 247);
			register = in_range(w[2], 0, 65535);
			value = in_range(w[3], w[0].equals("read") ? 1 : -32768, w[0].equals("read") ? 125 : 65535) & 0xFFFF;
		}
		catch (NumberFormatException e)
		{
			System.out.println("bus: bad line: " + line);
			return;
		}
		synchronized (bus)
		{
			if (w[0].equals("reg"))
			{
				set_register(address, register, value);
				System.out.println("bus: device " + address + " register " + register + " = " + value);
				return;
			}
			int function = w[0].equals("write") ? 6 : 3;
			byte[] frame = with_crc(new byte[]{(byte) address, (byte) function, (byte) (register >> 8),
				(byte) register, (byte) (value >> 8), (byte) value, 0, 0});
			if (open_ports.size() == 0)
			{
				System.out.println("bus: no port open, request to " + address + " dropped");
				return;
			}
			System.out.println("bus: request to " + address + ": function " + function + " register " + register
				+ ((function == 6) ? " value " : " count ") + value);
			for (int i = 0; i < open_ports.size(); i++)
			{
				Port port = (Port) open_ports.elementAt(i);
				port.expect_address = address;
				port.expect_function = function;
				port.put(frame);
			}
		}
	}

	//------------------------------------------------------------------------------------------------

	private static void set_register(int address, int register, int value)
	{
		Hashtable registers = (Hashtable) devices.get(new Integer(address));
		if (registers == null)
		{
			registers = new Hashtable();
			devices.put(new Integer(address), registers);
		}
		registers.put(new Integer(register), new Integer(value));
	}

	private static int get_register(Hashtable registers, int register)
	{
		Integer value = (Integer) registers.get(new Integer(register));
		return (value == null) ? 0 : value.intValue();
	}

	// A complete frame the module wrote on a port (bus lock held).
	private static void handle_frame(Port port, byte[] f)
	{
		int len = f.length;
		int address = f[0] & 0xFF;
		int function = f[1] & 0xFF;
		if (crc16(f, len - 2) != ((f[len - 2] & 0xFF) | ((f[len - 1] & 0xFF) << 8)))
		{
			System.out.println("bus: frame with bad CRC: " + hex(f));
			return;
		}
		boolean answer = (address == port.expect_address) && ((function & 0x7F) == port.expect_function);
		if (!answer)
		{
			Hashtable registers = (Hashtable) devices.get(new Integer(address));
			if ((len == 8) && ((function == 3) || (function == 6)))
			{
				if (registers != null)
				{
					port.put(device_answer(address, function, f, registers));
				}
				return;
			}
		}
		port.expect_address = -1;
		StringBuffer text = new StringBuffer("bus: answer from " + address + ": function " + (function & 0x7F));
		if ((function & 0x80) != 0)
		{
			text.append(" exception " + (f[2] & 0xFF));
		}
		else if (function == 3)
		{
			text.append(" values");
			for (int i = 3; i + 1 < len - 2; i += 2)
			{
				text.append(" " + (((f[i] & 0xFF) << 8) | (f[i + 1] & 0xFF)));
			}
		}
		else
		{
			text.append(" register " + (((f[2] & 0xFF) << 8) | (f[3] & 0xFF)) + " value "
				+ (((f[4] & 0xFF) << 8) | (f[5] & 0xFF)));
		}
		System.out.println(text.toString());
	}

	private static byte[] device_answer(int address, int function, byte[] f, Hashtable registers)
	{
		int register = ((f[2] & 0xFF) << 8) | (f[3] & 0xFF);
		int value = ((f[4] & 0xFF) << 8) | (f[5] & 0xFF);
		if (function == 6)
		{
			set_register(address, register, value);
			System.out.println("bus: device " + address + " register " + register + " = " + value + " (written by module)");
			return with_crc((byte[]) f.clone());
		}
		if ((value < 1) || (value > 125))
		{
			return with_crc(new byte[]{(byte) address, (byte) 0x83, 3, 0, 0});
		}
		byte[] a = new byte[5 + 2 * value];
		a[0] = (byte) address;
		a[1] = 3;
		a[2] = (byte) (2 * value);
		for (int i = 0; i < value; i++)
		{
			int v = get_register(registers, (register + i) & 0xFFFF);
			a[3 + 2 * i] = (byte) (v >> 8);
			a[4 + 2 * i] = (byte) v;
		}
		return with_crc(a);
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

	private static String hex(byte[] b)
	{
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < b.length; i++)
		{
			s.append(((i > 0) ? " " : "") + Integer.toHexString(0x100 | (b[i] & 0xFF)).substring(1));
		}
		return s.toString();
	}

	private static int in_range(String text, int low, int high)
	{
		int n = Integer.parseInt(text);
		if ((n < low) || (n > high))
		{
			throw new NumberFormatException(text);
		}
		return n;
	}

	//------------------------------------------------------------------------------------------------

	// One opened port: what the bus sends waits in its input buffer; what the module writes is
	// collected into frames for the bus.
	private static class Port implements StreamConnection
	{
		private String name;
		private byte[] input = new byte[256];
		private int input_length = 0;
		private boolean closed = false;

		// written by the module, guarded by the bus lock
		private byte[] frame = new byte[300];
		private int frame_length = 0;
		private long last_write = 0;
		private boolean skipping = false;
		// the typed master request whose answer the module is to write
		int expect_address = -1;
		int expect_function = -1;

		private InputStream in = new InputStream()
		{
			public int read() throws IOException
			{
				return take();
			}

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
				synchronized (Port.this)
				{
					while ((n < len) && (input_length > 0))
					{
						b[off + n++] = (byte) take_now();
					}
				}
				return n;
			}

			public int available()
			{
				synchronized (Port.this)
				{
					return input_length;
				}
			}

			public void close()
			{
				Port.this.close();
			}
		};

		private OutputStream out = new OutputStream()
		{
			public void write(int b) throws IOException
			{
				synchronized (bus)
				{
					if (closed)
					{
						throw new IOException("port " + name + " closed");
					}
					written(b & 0xFF);
				}
			}
		};

		Port(String name)
		{
			this.name = name;
		}

		// Waits for a byte from the bus; -1 once the port is closed.
		private synchronized int take() throws IOException
		{
			while ((input_length == 0) && !closed)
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
			return (input_length == 0) ? -1 : take_now();
		}

		private synchronized int take_now()
		{
			int b = input[0] & 0xFF;
			System.arraycopy(input, 1, input, 0, --input_length);
			return b;
		}

		synchronized void put(byte[] b)
		{
			if (closed)
			{
				return;
			}
			if (input_length + b.length > input.length)
			{
				byte[] bigger = new byte[input_length + b.length + 256];
				System.arraycopy(input, 0, bigger, 0, input_length);
				input = bigger;
			}
			System.arraycopy(b, 0, input, input_length, b.length);
			input_length += b.length;
			notifyAll();
		}

		// One byte written by the module (bus lock held).
		private void written(int b)
		{
			long now = System.currentTimeMillis();
			if ((now - last_write > FRAME_GAP_MS) && ((frame_length > 0) || skipping))
			{
				if (frame_length > 0)
				{
					System.out.println("bus: incomplete frame dropped: " + hex(copy(frame, frame_length)));
				}
				frame_length = 0;
				skipping = false;
			}
			last_write = now;
			if (skipping)
			{
				return;
			}
			if (frame_length == frame.length)
			{
				frame_length = 0;
			}
			frame[frame_length++] = (byte) b;
			int expected = expected_length();
			if (expected == 0)
			{
				System.out.println("bus: frame with unknown function dropped: " + hex(copy(frame, frame_length)));
				frame_length = 0;
				skipping = true;
			}
			else if (frame_length == expected)
			{
				byte[] complete = copy(frame, frame_length);
				frame_length = 0;
				handle_frame(this, complete);
			}
		}

		// Length of the frame being written, -1 while not yet known, 0 for an unknown function.
		private int expected_length()
		{
			if (frame_length < 2)
			{
				return -1;
			}
			int address = frame[0] & 0xFF;
			int function = frame[1] & 0xFF;
			if ((function & 0x80) != 0)
			{
				return 5;
			}
			if ((function == 3) && (address == expect_address) && (expect_function == 3))
			{
				return (frame_length < 3) ? -1 : 5 + (frame[2] & 0xFF);
			}
			return ((function == 3) || (function == 6)) ? 8 : 0;
		}

		private static byte[] copy(byte[] b, int len)
		{
			byte[] c = new byte[len];
			System.arraycopy(b, 0, c, 0, len);
			return c;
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
			synchronized (bus)
			{
				open_ports.removeElement(this);
				synchronized (this)
				{
					closed = true;
					notifyAll();
				}
			}
		}
	}
}
