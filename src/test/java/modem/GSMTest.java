/*
 * Checks network registration handling, roaming, SIM loss and the radio-technology switch against
 * the simulated modem's CREG, CPIN and CSQ answers. setUp starts with a SIM present, PIN ready and
 * all five error slots at "0".
 */
package modem;

import static org.junit.Assert.*;

import com.cinterion.io.ATCommand;
import java.io.File;
import java.nio.file.Files;
import hardware.GPIO;
import main.*;
import org.junit.Before;
import org.junit.Test;

public class GSMTest
{
	@Before
	public void setUp()
	{
		GV.GlobalAtc = new ATCommand(false);
		GPIO.init_ports();
		GV.starting_up = false;
		GV.SIM_CARD_FOUND = true;
		GV.mobileData = "False";
		GV.ar_errors = new String[]{"0", "0", "0", "0", "0"};
		ATCommand.typed("cpin READY");
	}

	@Test
	public void lossRecoveryOutputsAndRestart() throws Exception
	{
		new File("eeprom/eep_eventLog.txt").delete();
		TestHost.capture();
		GV.messageDataLoss = true;
		GV.moduleName = "M";
		// With the loss toggle set, losing the network switches DO1 on and puts "2" in error slot
		// 4. Recovery queues one recovered message, turns LED_COM_GREEN on and switches DO1 off.
		GV.ar_conn_loss_toggle = new String[]{"True"};
		GV.resetTimeMinutes = 2;
		ATCommand.typed("creg 0");
		assertFalse(GSM.check_gsm_connection_status());
		assertEquals("2", GV.ar_errors[4]);
		assertEquals(1, GPIO.digitalOutput_status.getValue());
		ATCommand.typed("creg 1");
		assertTrue(GSM.check_gsm_connection_status());
		assertEquals("M GSM connection recovered", GV.settings_message_buffer.elementAt(0));
		assertTrue(TestHost.output().contains("LED_COM_GREEN: 0 -> 1"));
		assertEquals(0, GV.ar_doStatus[0]);
		// Dropping to creg 3 and back to 1 does not queue a second recovered message, and it
		// resets the counter.
		ATCommand.typed("creg 3");
		GSM.check_gsm_connection_status();
		ATCommand.typed("creg 1");
		GSM.check_gsm_connection_status();
		assertEquals(1, GV.settings_message_buffer.size());
		assertEquals(0, GV.gsm_not_connected);
		// With resetTimeMinutes 2, the second unregistered check starts a restart. It sends
		// AT+CFUN=1,1 and logs "No network connection for: 2".
		ATCommand.typed("creg 0");
		GSM.check_gsm_connection_status();
		assertFalse(GV.ModuleResetting);
		GSM.check_gsm_connection_status();
		assertTrue(GV.ModuleResetting);
		assertTrue(TestHost.output().contains("modem: restarting"));
		assertTrue(new String(Files.readAllBytes(new File("eeprom/eep_eventLog.txt").toPath())).contains("No network connection for: 2"));
	}

	@Test
	public void roamingAndSimRemoved()
	{
		// creg 5 counts as registered. With roaming not allowed, error slot 4 is "1" and the
		// connection is refused, and allowing roaming clears both.
		ATCommand.typed("creg 5");
		GV.roamingAllowed = "False";
		assertTrue(GSM.check_gsm_connection_status());
		assertEquals("1", GV.ar_errors[4]);
		assertFalse(GV.connectionAllowed);
		GV.roamingAllowed = "True";
		GSM.check_gsm_connection_status();
		assertEquals("0", GV.ar_errors[4]);
		assertTrue(GV.connectionAllowed);
		TestHost.capture();
		// AT+CPIN? now answers ERROR. The SIM is marked missing, error slot 0 becomes "3" and the
		// not-connected counter stays 0, after which check_errors turns LED_ERROR on.
		ATCommand.typed("cpin ERROR");
		ATCommand.typed("creg 0");
		GV.gsm_not_connected = 0;
		GSM.check_gsm_connection_status();
		assertEquals("3", GV.ar_errors[0]);
		assertFalse(GV.SIM_CARD_FOUND);
		assertEquals(0, GV.gsm_not_connected);
		Functions.check_errors();
		assertTrue(TestHost.output().contains("OutPort LED_ERROR: 0 -> 1"));
	}

	@Test
	public void weakSignalSwitchesRat() throws Exception
	{
		GV.modemType = "ELS61-E";
		GV.gsm_signal_measurement_index = 0;
		GV.current_network_setting = 1;
		// With CSQ 3 on an ELS61-E, three evaluations keep setting 1. The fourth switches to 0,
		// stores -1 in measurement slot 3 and writes "0" to eep_network_type.txt.
		ATCommand.typed("csq 3");
		for (int i = 0; i < 3; i++)
		{
			GSM.update_signal_evaluation();
		}
		assertEquals(1, GV.current_network_setting);
		GSM.update_signal_evaluation();
		assertEquals(0, GV.current_network_setting);
		assertEquals(-1, GV.gsm_signal_measurements[3]);
		assertEquals("0", new String(Files.readAllBytes(new File("eeprom/eep_network_type.txt").toPath())));
		GSM.get_carrier_name();
		assertEquals(7, GV.radioAccesTechnology);
		// On an ELS61-E the setting steps 0, 2, 1, and on an EXS82 it steps 1, 0, 1.
		GSM.switch_network();
		assertEquals(2, GV.current_network_setting);
		GSM.switch_network();
		assertEquals(1, GV.current_network_setting);
		GV.modemType = "EXS82";
		GSM.switch_network();
		assertEquals(0, GV.current_network_setting);
		GSM.switch_network();
		assertEquals(1, GV.current_network_setting);
	}
}
