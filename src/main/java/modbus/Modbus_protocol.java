/*
 * Runs Modbus RTU on the serial port named by GV.modbus_port. When GV.modbus_type contains slave,
 * a background thread collects bytes into frames and answers reads of and writes to a small
 * register table. check_modbus_registers, called from outside, applies the master's writes to the
 * module and reloads the table from the module's states. For the master side, read_registers sends
 * function 3 requests and checks the answer's address, function, length and CRC. Every use of the
 * port and the table goes through one lock, and the port is opened when first needed and again
 * after a close.
 */
package modbus;

import hardware.GPIO;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import main.Diagnostics;
import main.GV;

/**
 * Modbus RTU over the RS485 port GV.modbus_port. As slave a thread answers function 3 and 6 from
 * its register table (0 = DO1, 1..nr_ui = inputs, 10 = restart); as master read_register asks
 * other devices.
 */
public class Modbus_protocol
{
	/**
	 * Register 10 is the highest address, so both arrays hold 11 entries; inputs fill 1..nr_ui, so
	 * nr_ui must stay at most 9 to fit below it.
	 */
	private static final int RESTART_REGISTER = 10;
	private static int[] registers = new int[RESTART_REGISTER + 1];
	/**
	 * Set by a function 6 write from the master and cleared by refresh_registers, so
	 * check_modbus_registers applies each write once.
	 */
	private static boolean[] registers_written = new boolean[RESTART_REGISTER + 1];
	private static StreamConnection port = null;
	private static InputStream port_in = null;
	private static OutputStream port_out = null;
	private static Thread slave_thread = null;
	private static boolean open_error_reported = false;
	// addresses that did not answer, reported once until they answer again
	private static Hashtable silent_addresses = new Hashtable();
	/**
	 * Lock shared by the slave thread, read_registers and check_modbus_registers around the port
	 * and the register table.
	 */
	private static final Object bus = new Object();
	
	public static void start_modbus_connection()
	{
		if (GV.modbus_type.length() == 0)
		{
			return;
		}
		try
		{
			open_port();
			GV.modbusRunning = true;
			GV.modbus_keep_running = true;
			Diagnostics.System_out_println("Modbus " + GV.modbus_type + " started on " + GV.modbus_port + "\r");
			// A new slave thread starts only when none is alive; the table is filled first so the
			// first read gets current states.
			if (GV.modbus_type.indexOf("slave") >= 0 && (slave_thread == null || !slave_thread.isAlive()))
			{
				synchronized (bus)
				{
					refresh_registers();
				}
				slave_thread = new Thread(new Runnable()
				{
					public void run()
					{
						slave_loop();
					}
				});
				slave_thread.start();
			}
		}
		catch(Exception e)
		{
			GV.modbusRunning = false;
			GV.modbus_keep_running = false;
			String text = GV.moduleName + " Modbus port could not be opened: " + e.toString();
			Diagnostics.System_out_println(text + "\r");
			// TimerTask_0 retries every minute: the message is queued only on the first failure
			if (!open_error_reported)
			{
				open_error_reported = true;
				GV.modbusErrorMessage = text;
			}
		}
	}
	
	/**
	 * Applies the master's writes before refresh_registers reloads the table; in the other order
	 * the written values would be overwritten and lost. A DO1 write maps any nonzero value to 1
	 * and acts only when it changes the output.
	 */
	public static void check_modbus_registers()
	{
		try
		{
			synchronized (bus)
			{
				if (registers_written[0])
				{
					int value = registers[0] == 0 ? 0 : 1;
					if (value != GV.ar_doStatus[0])
					{
						GV.ar_doStatus[0] = value;
						GPIO.set_digital_outputs();
						GV.mbslave_buffer.addElement(GV.ar_doName[0] + " set to " + value + " by Modbus");
						GV.mbslave_buffer_time = GV.mbslave_buffer_time_val;
					}
				}
				if (registers_written[RESTART_REGISTER])
				{
					GV.register_val_mb_restart = registers[RESTART_REGISTER];
				}
				refresh_registers();
			}
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in Modbus_protocol check_modbus_registers: "+e.toString()+"\r");}
	}
	
	public static int read_register(int address, int register, int count)
	{
		int[] values = read_registers(address, register, count);
		// Register values are 0..65535, so -1 can only mean no answer.
		return values == null ? -1 : values[0];
	}
	
	/** Function 3 read of count registers; null (and one message per silent address) when no valid answer. */
	static int[] read_registers(int address, int register, int count)
	{
		int[] values = null;
		try
		{
			synchronized (bus)
			{
				if (port == null)
				{
					open_port();
				}
				// Leftover bytes are drained so they are not taken as the start of the answer.
				while (port_in.available() > 0)
				{
					port_in.read();
				}
				byte[] request = {(byte) address, 3, (byte) (register >> 8), (byte) register, (byte) (count >> 8), (byte) count, 0, 0};
				send_frame(request);
				// The answer is address, function, byte count, 2 bytes per register and 2 CRC
				// bytes: count 8 gives 21.
				int expected = 5 + 2 * count;
				byte[] answer = new byte[expected];
				int length = 0;
				// The answer must arrive within 300 ms; a short or late answer fails the length
				// check below.
				long until = System.currentTimeMillis() + 300;
				while (length < expected && System.currentTimeMillis() < until)
				{
					if (port_in.available() > 0)
					{
						length += port_in.read(answer, length, expected - length);
					}
					else
					{
						Thread.sleep(10);
					}
				}
				if (length == expected && (answer[0] & 0xFF) == address && answer[1] == 3 && (answer[2] & 0xFF) == 2 * count
					&& crc16(answer, expected - 2) == ((answer[expected - 2] & 0xFF) | (answer[expected - 1] & 0xFF) << 8))
				{
					values = new int[count];
					for (int i = 0; i < count; i++)
					{
						values[i] = (answer[3 + 2 * i] & 0xFF) << 8 | (answer[4 + 2 * i] & 0xFF);
					}
				}
			}
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in Modbus_protocol read_register: "+e.toString()+"\r");}
		// One no-answer message per address: the key is removed once the address answers, so a
		// later silence is reported again.
		Integer key = new Integer(address);
		if (values != null)
		{
			silent_addresses.remove(key);
		}
		else if (!silent_addresses.containsKey(key))
		{
			silent_addresses.put(key, key);
			GV.modbus_buffer.addElement(GV.moduleName + " no answer from Modbus address " + address);
			GV.modbus_buffer_time = GV.modbus_buffer_time_val;
		}
		return values;
	}
	
	/** CRC-16/MODBUS of the first length bytes (sent low byte first). */
	static int crc16(byte[] data, int length)
	{
		// Reflected CRC with polynomial 0xA001; e.g. for 01 03 00 00 00 01 it gives the bytes 84
		// 0A.
		int crc = 0xFFFF;
		for (int i = 0; i < length; i++)
		{
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++)
			{
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
			}
		}
		return crc;
	}
	
	private static void open_port() throws Exception
	{
		if (port == null)
		{
			StreamConnection connection = (StreamConnection) Connector.open(GV.modbus_port);
			port_in = connection.openInputStream();
			port_out = connection.openOutputStream();
			port = connection;
		}
	}
	
	private static void close_port()
	{
		try
		{
			if (port != null)
			{
				port_in.close();
				port_out.close();
				port.close();
			}
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in Modbus_protocol close_port: "+e.toString()+"\r");}
		// Cleared even when a close fails, so the next read or start opens the port again.
		port = null;
	}
	
	/** Fills the last two bytes with the CRC and writes the frame. */
	private static void send_frame(byte[] frame) throws Exception
	{
		int crc = crc16(frame, frame.length - 2);
		// Low byte first, as answers are checked in read_registers and answer_request.
		frame[frame.length - 2] = (byte) crc;
		frame[frame.length - 1] = (byte) (crc >> 8);
		port_out.write(frame);
		port_out.flush();
	}
	
	/** Puts the module's present states in the table and drops the applied writes. */
	private static void refresh_registers()
	{
		registers[0] = GV.ar_doStatus[0];
		for (int i = 0; i < GV.nr_ui; i++)
		{
			registers[i + 1] = Integer.parseInt(GV.ar_uiStat[i]);
		}
		registers[RESTART_REGISTER] = GV.register_val_mb_restart;
		for (int i = 0; i < registers_written.length; i++)
		{
			registers_written[i] = false;
		}
	}
	
	private static boolean register_exists(int register)
	{
		return register == 0 || register == RESTART_REGISTER || (register >= 1 && register <= GV.nr_ui);
	}
	
	/** Slave role: a frame ends where the line goes quiet (one poll without new bytes). */
	private static void slave_loop()
	{
		// 256 bytes is the RTU frame maximum; a frame that fills it without a gap is dropped.
		byte[] frame = new byte[256];
		int length = 0;
		try
		{
			while (GV.modbus_keep_running && GV.modbus_type.indexOf("slave") >= 0 && port != null)
			{
				synchronized (bus)
				{
					int available = port_in.available();
					if (available > 0)
					{
						length += port_in.read(frame, length, Math.min(available, frame.length - length));
					}
					else if (length > 0)
					{
						answer_request(frame, length);
						length = 0;
					}
					if (length == frame.length)
					{
						length = 0;
					}
				}
				// Sleeping outside the lock lets the other users of the port run; the 10 ms poll
				// is also the quiet gap that ends a frame.
				Thread.sleep(10);
			}
		}
		catch(Exception e)
		{
			Diagnostics.System_out_println("Exception found in Modbus_protocol slave_loop: "+e.toString()+"\r");
			// The port is closed and the loop ends; start_modbus_connection can then open it and
			// start a new thread.
			synchronized (bus)
			{
				close_port();
			}
			GV.modbusRunning = false;
		}
	}
	
	private static void answer_request(byte[] frame, int length) throws Exception
	{
		// Frames that are too short, for another address or with a bad CRC get no answer at all.
		if (length < 4 || (frame[0] & 0xFF) != GV.modbus_address
			|| crc16(frame, length - 2) != ((frame[length - 2] & 0xFF) | (frame[length - 1] & 0xFF) << 8))
		{
			return;
		}
		int function = frame[1] & 0xFF;
		int register = (frame[2] & 0xFF) << 8 | (frame[3] & 0xFF);
		// For function 3 this is the register count, for function 6 the new value.
		int value = length < 8 ? 0 : (frame[4] & 0xFF) << 8 | (frame[5] & 0xFF);
		int exception = 0;
		byte[] answer = null;
		// Only 8-byte requests with function 3 or 6 are served; anything else gives exception 1.
		if (length != 8 || (function != 3 && function != 6))
		{
			exception = 1;
		}
		else if (function == 3)
		{
			// A count outside 1..125 gives exception 3, and the loop below then does not run.
			if (value < 1 || value > 125)
			{
				exception = 3;
			}
			// Each register in the range must exist: with nr_ui 4, start 0 count 5 covers 0..4 and
			// passes, while count 6 reaches 5 and gives exception 2.
			for (int r = register; r < register + value && exception == 0; r++)
			{
				if (!register_exists(r))
				{
					exception = 2;
				}
			}
			if (exception == 0)
			{
				answer = new byte[5 + 2 * value];
				answer[2] = (byte) (2 * value);
				for (int i = 0; i < value; i++)
				{
					answer[3 + 2 * i] = (byte) (registers[register + i] >> 8);
					answer[4 + 2 * i] = (byte) registers[register + i];
				}
			}
		}
		else if (register == 0 || register == RESTART_REGISTER)
		{
			// Only DO1 and the restart register take writes; the value is stored and flagged for
			// check_modbus_registers, and the echo repeats register and value, so its CRC matches
			// the request.
			registers[register] = value;
			registers_written[register] = true;
			answer = new byte[8];
			System.arraycopy(frame, 2, answer, 2, 4);
		}
		else
		{
			exception = 2;
		}
		if (exception > 0)
		{
			// Exception answers carry the function with its high bit set and the code, e.g.
			// function 3 becomes 0x83.
			answer = new byte[5];
			answer[2] = (byte) exception;
			function |= 0x80;
		}
		// Filled last because every answer path starts with these two bytes.
		answer[0] = (byte) GV.modbus_address;
		answer[1] = (byte) function;
		send_frame(answer);
	}
}
