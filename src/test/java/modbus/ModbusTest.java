/*
 * Runs the Modbus code against the emulated serial port, where "read", "write" and "reg" lines
 * handed to Connection.typed play the other side of the bus. setUp makes the module master on COM0
 * at 9600 baud with an empty Modbus buffer.
 */
package modbus;

import static org.junit.Assert.*;

import com.cinterion.io.ATCommand;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import main.GV;
import main.TestHost;

import org.junit.Before;
import org.junit.Test;

public class ModbusTest
{
	@Before
	public void setUp()
	{
		TestHost.init();
		GV.modbus_port = "comm:COM0;baudrate=9600";
		GV.modbus_type = "master";
		GV.moduleName = "M";
		GV.modbus_buffer.removeAllElements();
	}
	
	@Test
	public void slave_answers_and_timer_applies_writes() throws Exception
	{
		GV.modbus_type = "slave";
		GV.modbus_address = 3;
		GV.nr_ui = 2;
		GV.ar_uiStat = new String[]{"1", "4"};
		GV.ar_doStatus = new int[]{0};
		GV.ar_doName = new String[]{"Pump"};
		GV.register_val_mb_restart = 1;
		GV.mbslave_buffer.removeAllElements();
		// As slave at address 3, the first three registers are expected to hold DO1 and then the
		// two input statuses, answering 0 1 4.
		Modbus_protocol.start_modbus_connection();
		TestHost.capture();
		bus("read 3 0 3");
		// write of DO1 = 1 with a bad CRC, put on the line as the bus would
		Field f = Class.forName("org.microemu.cldc.comm.Connection").getDeclaredField("open_ports");
		f.setAccessible(true);
		Object port = ((Vector) f.get(null)).elementAt(0);
		Method put = port.getClass().getDeclaredMethod("put", byte[].class);
		put.setAccessible(true);
		put.invoke(port, new byte[]{3, 6, 0, 0, 0, 1, 0, 0});
		Thread.sleep(200);
		Modbus_protocol.check_modbus_registers();
		assertEquals(0, GV.ar_doStatus[0]);
		// Register 4 is out of range and answers exception 2. Writing register 0 to 1 echoes the
		// write, and writing register 10 to 0 clears register_val_mb_restart.
		bus("read 3 4 1");
		bus("write 3 0 1");
		bus("write 3 10 0");
		String out = TestHost.output();
		assertTrue(out.contains("answer from 3: function 3 values 0 1 4"));
		assertTrue(out.contains("answer from 3: function 3 exception 2"));
		assertTrue(out.contains("answer from 3: function 6 register 0 value 1"));
		// Only now is DO1 applied, and exactly one message names the output and its new value.
		Modbus_protocol.check_modbus_registers();
		assertEquals(1, GV.ar_doStatus[0]);
		assertEquals(0, GV.register_val_mb_restart);
		assertEquals("Pump set to 1 by Modbus", GV.mbslave_buffer.elementAt(0));
		assertEquals(1, GV.mbslave_buffer.size());
	}
	
	private static void bus(String line) throws Exception
	{
		ATCommand.typed(line);
		// The 200 ms pause lets the port's reader handle the frame before the next step.
		Thread.sleep(200);
	}
	
	@Test
	public void master_read_reports_a_missing_address_once()
	{
		// Address 5, register 2 is given the value 7. Address 41 has nothing, so each read returns
		// -1, but its no-answer message is queued only once.
		ATCommand.typed("reg 5 2 7");
		assertEquals(7, Modbus_protocol.read_register(5, 2, 1));
		assertEquals(-1, Modbus_protocol.read_register(41, 0, 1));
		assertEquals(-1, Modbus_protocol.read_register(41, 0, 1));
		assertEquals(1, GV.modbus_buffer.size());
		assertEquals("M no answer from Modbus address 41", GV.modbus_buffer.elementAt(0));
	}
	
	@Test
	public void extension_input_change_is_reported_after_the_delay()
	{
		// Extension 6 is a 10-input module with a delay of 2. After register 3 goes from 0 to 1,
		// the first scan reports nothing, and by the third scan DI4 = 1 is reported.
		GV.nr_extensions = 1;
		GV.extensionAddress = new int[]{6};
		GV.extensionType = new String[]{"GSM-PRO-10DI"};
		GV.ext_delay = 2;
		GV.ext_10di_state = null;
		GV.ext_10di_buffer.removeAllElements();
		ATCommand.typed("reg 6 3 0");
		ext_10di.ext_di10_delay();
		ATCommand.typed("reg 6 3 1");
		ext_10di.ext_di10_delay();
		assertEquals(0, GV.ext_10di_buffer.size());
		ext_10di.ext_di10_delay();
		ext_10di.ext_di10_delay();
		assertEquals(1, GV.ext_10di_buffer.size());
		assertEquals("M Ext 6 DI4 = 1", GV.ext_10di_buffer.elementAt(0));
	}
}
