/*
 * Drives input scanning, output writing, the pulse counter and position reading through the
 * simulated modem. Typed "in", "count" and "gps" lines set what the modem reports, the code under
 * test is called directly, and the GV arrays and buffers are checked afterwards. setUp gives two
 * inputs, Door and Pump, with their message texts, a 5000 mV digital threshold and empty UI and
 * SMS buffers.
 */
package hardware;

import static org.junit.Assert.*;

import com.cinterion.io.ATCommand;
import main.GV;
import org.junit.Before;
import org.junit.Test;

public class HardwareTest
{
	@Before
	public void setUp()
	{
		GV.GlobalAtc = new ATCommand(false);
		GV.moduleName = "M";
		GV.logEvents = "False";
		GV.useAPP = "False";
		GV.remotePortal = false;
		GV.nr_ui = 2;
		GV.ar_uiStat = new String[]{"0", "0"};
		GV.ar_diStatus = new int[]{0, 0};
		GV.ar_diName = new String[]{"Door", "Pump"};
		GV.ar_aiName = new String[]{"Temp", "Level"};
		GV.ar_diMessageTextRising = new String[]{"open", "on"};
		GV.ar_diMessageTextFalling = new String[]{"closed", "off"};
		GV.ar_aiLowerMessageText = new String[]{"low", "low"};
		GV.ar_aiNormalMessageText = new String[]{"normal", "normal"};
		GV.ar_aiUpperMessageText = new String[]{"high", "high"};
		// Input 1 (index 0) must hold its new level for 2 scans before a message is queued, while
		// input 2 has no delay.
		GV.ar_uiDelay = new int[]{2, 0};
		GV.di_threshold = 5000;
		GV.UI_buffer.removeAllElements();
		GV.sms_buffer.removeAllElements();
	}

	@Test
	public void diChangeHoldsForDelayAndFlipBackCancels()
	{
		GV.ar_uiType = new String[]{"di", "di"};
		// Pump stays at 0 mV while Door is raised to 12000 mV, above the 5000 mV threshold.
		ATCommand.typed("in 1 0");
		ATCommand.typed("in 0 12000");
		MUX_ADC.UI_delay();
		assertEquals(0, GV.UI_buffer.size());
		// Falling back to 100 mV before the delay runs out cancels the pending change. After 12000
		// mV returns, two more scans are needed, and the message appears only on the second one.
		ATCommand.typed("in 0 100");
		MUX_ADC.UI_delay();
		ATCommand.typed("in 0 12000");
		MUX_ADC.UI_delay();
		assertEquals(0, GV.UI_buffer.size());
		MUX_ADC.UI_delay();
		// The message is the input index, the module name, the input name and the rising text.
		assertEquals("0M Door open", GV.UI_buffer.elementAt(0));
		assertEquals(1, GV.ar_diStatus[0]);
		assertEquals(12000, GV.UI1_val);
	}

	@Test
	public void aiLowerNormalUpper()
	{
		GV.ar_uiType = new String[]{"di", "ai"};
		// Starting from status "3", the readings 500, 4000 and 9000 fall below 1000, between the
		// limits and above 8000. Each reading queues one message, and the upper reading leaves
		// status "4".
		GV.ar_uiStat[1] = "3";
		GV.ar_aiLowerLimit = new int[]{0, 1000};
		GV.ar_aiUpperLimit = new int[]{0, 8000};
		ATCommand.typed("in 0 0");
		String[] in = {"500", "4000", "9000"};
		for (int i = 0; i < in.length; i++)
		{
			ATCommand.typed("in 1 " + in[i]);
			MUX_ADC.UI_delay();
		}
		assertEquals(3, GV.UI_buffer.size());
		assertEquals("1M Level low", GV.UI_buffer.elementAt(0));
		assertEquals("1M Level normal", GV.UI_buffer.elementAt(1));
		assertEquals("4", GV.ar_uiStat[1]);
	}

	@Test
	public void outputsWrittenOnlyOnChangeAndQueuedForPro2e()
	{
		// With pro2e set, a changed output is also queued for the record store as RMS_DO||output
		// number||value||. The first call queues nothing, because the status matches its image.
		GPIO.init_ports();
		GV.nr_do = 1;
		GV.pro2e = true;
		GV.RMS_io_buffer.removeAllElements();
		GV.ar_doStatus = new int[]{0};
		GV.img_ar_doStatus = new int[]{0};
		GPIO.set_digital_outputs();
		assertEquals(0, GV.RMS_io_buffer.size());
		GV.ar_doStatus[0] = 1;
		GPIO.set_digital_outputs();
		assertEquals(1, GPIO.digitalOutput_status.getValue());
		assertEquals("RMS_DO||1||1||", GV.RMS_io_buffer.elementAt(0));
		assertEquals(1, GV.img_ar_doStatus[0]);
		// Cleared so that later tests sharing GV do not queue record-store entries.
		GV.pro2e = false;
	}

	@Test
	public void counterDayValueGoesToSmsUsersOnly()
	{
		// "count" adds to the simulated pulse total, so zeroing it first leaves exactly 42.
		GV.GlobalAtc.send("AT^SCCNT=0\r");
		ATCommand.typed("count 42");
		GV.dateStamp = "2026-01-02";
		GV.counter_buffer.removeAllElements();
		// The day value is queued as a text holding the date and the count, and counter_val goes
		// back to 0.
		Counter.counter_process_day_val(true, false);
		assertEquals("M counter 2026-01-02: 42", GV.counter_buffer.elementAt(0));
		assertEquals(0, GV.counter_val);
		assertFalse(GV.counter_saving);
		// Of the three users, only the two phone numbers get an SMS; the address is not sent one.
		GV.generalMessageUser = new String[]{"0611", "a@b.c", "0622"};
		GV.nrgeneralMessageUsers = 3;
		new Counter().run();
		assertEquals(2, GV.sms_buffer.size());
		assertEquals("0622||M counter 2026-01-02: 42||false||", GV.sms_buffer.elementAt(1));
		assertEquals(0, GV.counter_buffer.size());
		ATCommand.typed("count 5");
		Counter.check_counter_value();
		assertEquals(5, GV.counter_val);
	}

	@Test
	public void gpsFixSetsTheLocationAndItsLink()
	{
		// Before any position is typed the modem answers NOFIX and the latitude stays "NULL".
		// After "gps 52.37 4.89", both the latitude and the link's coordinates are set.
		new GPS_location("").run();
		assertEquals("NULL", GV.moduleLocation_LAT);
		ATCommand.typed("gps 52.37 4.89");
		new GPS_location("").run();
		assertEquals("52.37", GV.moduleLocation_LAT);
		assertTrue(GV.locationLink.indexOf("52.37,4.89") > 0);
		assertFalse(GV.gettingGpsFix);
	}
}
