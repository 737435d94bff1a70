/*
 * Runs the module's one-time start sequence and afterwards receives the modem's unsolicited
 * indications. startApp fills GV from the properties, queries the modem and SIM, switches on SMS
 * text mode, caller id and message indications, restores the network setting, prepares the inputs
 * and starts the one-second timer last; an exception at any step skips the steps after it, leaving
 * the timer unscheduled and startup_init false. ATEvent feeds the ring and incoming message
 * buffers in GV that the timer side drains. A set of small helpers turns property strings into
 * trimmed values, booleans, integers and fixed-size lists.
 */
package main;

import com.cinterion.io.ATCommand;
import com.cinterion.io.ATCommandListener;

import files.ReadFile;

import hardware.GPIO;
import hardware.MUX_ADC;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: reads the settings from the application properties, sets up the modem, the ports and
 * the inputs, and schedules TimerTask_0 every second. The timer ends the startup through
 * round_up_startup().
 */
public class Startup extends MIDlet implements ATCommandListener
{
	/**
	 * Set only after the timer is scheduled, so a later startApp call returns at once; if setup
	 * throws it stays false and the next startApp runs the whole setup again.
	 */
	public static boolean startup_init = false;
	/**
	 * Kept so Shutdown.stopJavaApp can call notifyDestroyed on the running instance.
	 */
	public static Startup midlet = null;
	/**
	 * Null until startApp schedules it; destroyApp and Shutdown.stopJavaApp cancel it.
	 */
	public static Timer timer_0 = null;
	
	protected void startApp()
	{
		if (startup_init)
		{
			return;
		}
		midlet = this;
		try
		{
			// The listener is attached before any command is sent, so indications such as +CLIP
			// and +CMTI reach ATEvent from the start.
			GV.GlobalAtc = new ATCommand(false);
			GV.GlobalAtc.addListener(this);
			
			// Settings are read before the modem is queried; a malformed integer setting throws
			// here and skips everything below, the timer included.
			read_settings();
			TimerTask_0.createTimeStamp();
			
			// answer_line drops the empty lines and OK around the reply, leaving only the value.
			GV.imei = answer_line(GV.GlobalAtc.send("AT+CGSN\r"));
			GV.modemType = answer_line(GV.GlobalAtc.send("AT+CGMM\r"));
			Diagnostics.System_out_println("IMEI: " + GV.imei + " modem: " + GV.modemType + "\r");
			
			String response = GV.GlobalAtc.send("AT+CPIN?\r");
			// Only the substring READY is tested; any other answer, such as a PIN request, counts
			// as no SIM and puts error code "3" into slot 0.
			GV.SIM_CARD_FOUND = response.indexOf("READY") >= 0;
			GV.ar_errors[0] = GV.SIM_CARD_FOUND ? "0" : "3";
			Diagnostics.System_out_println("SIM card: " + (GV.SIM_CARD_FOUND ? "ready" : "not ready") + "\r");
			
			// text mode, caller id and new message indications
			GV.GlobalAtc.send("AT+CMGF=1\r");
			GV.GlobalAtc.send("AT+CLIP=1\r");
			GV.GlobalAtc.send("AT+CNMI=2,1\r");
			
			// Blank or missing file content keeps the default 0; content that is not an integer
			// throws and ends the startup at this step.
			String network_type = ReadFile.read_file("eeprom", "eep_network_type.txt").trim();
			if (network_type.length() > 0)
			{
				GV.current_network_setting = Integer.parseInt(network_type);
			}
			
			GPIO.init_ports();
			MUX_ADC.read_inputs();
			GV.ADC_ready = true;
			GV.params_loaded = true;
			
			timer_0 = new Timer();
			// Delay 0 and period 1000 ms, so the task runs at once and then once a second.
			timer_0.schedule(new TimerTask_0(), 0, 1000);
			startup_init = true;
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in Startup startApp: "+e.toString()+"\r");}
	}
	
	protected void pauseApp()
	{
	}
	
	protected void destroyApp(boolean unconditional)
	{
		// Only stops the timer; ending the MIDlet is left to the caller of destroyApp.
		if (timer_0 != null)
		{
			timer_0.cancel();
		}
	}
	
	public static void round_up_startup()
	{
		// Marks the startup as finished; the event is logged only when logEvents equals true
		// ignoring case.
		GV.moduleIsRunning = true;
		Diagnostics.System_out_println("module started\r");
		if (GV.logEvents.equalsIgnoreCase("true"))
		{
			GV.log_buffer.addElement("event_log|| - module started||");
			GV.log_buffer_time = GV.log_buffer_time_val;
		}
	}
	
	// URCs of the modem: a caller's number goes to the ring buffer, a new message index to the
	// incoming message buffer
	public void ATEvent(String event)
	{
		// The caller number is the text between the first two double quotes, so +CLIP: "0123",129
		// gives 0123.
		if (event.indexOf("+CLIP:") >= 0)
		{
			int first_quote = event.indexOf('"');
			String number = event.substring(first_quote + 1, event.indexOf('"', first_quote + 1));
			GV.ring_buffer.addElement(number);
			GV.ring_buffer_time = GV.ring_buffer_time_val;
		}
		else if (event.indexOf("+CMTI:") >= 0)
		{
			// Everything after the first comma, trimmed, so +CMTI: "SM",3 gives 3, the storage
			// index Process_sms passes to AT+CMGR.
			GV.incoming_message_buffer.addElement(event.substring(event.indexOf(',') + 1).trim());
			GV.incoming_message_buffer_time = GV.incoming_message_buffer_time_val;
		}
	}
	
	// first line of a modem answer that is not empty and not OK
	private static String answer_line(String response)
	{
		// Carriage returns become newlines so both \r\n and lone \r split lines, and the empty
		// pieces between them are skipped; "\r\n123\r\n\r\nOK\r\n" gives 123.
		String[] lines = split(response.replace('\r', '\n'), "\n");
		for (int i = 0; i < lines.length; i++)
		{
			if (lines[i].length() > 0 && !lines[i].equals("OK"))
			{
				return lines[i];
			}
		}
		return "";
	}
	
	/**
	 * Order matters where one value sizes another: the extension arrays are sized from
	 * extensionType, which is read first, and each per-output user list is indexed up to nr_do.
	 */
	private void read_settings()
	{
		GV.moduleName = setting("moduleName", GV.moduleName);
		GV.firmwareVersion = setting("MIDlet-Version", GV.firmwareVersion);
		GV.mobileData = setting("mobileData", GV.mobileData);
		GV.apnName = setting("apnName", GV.apnName);
		GV.apnUser = setting("apnUser", GV.apnUser);
		GV.apnPass = setting("apnPass", GV.apnPass);
		GV.apnTesting = flag("apnTesting");
		GV.apnTestName = setting("apnTestName", GV.apnTestName);
		GV.apnTestUser = setting("apnTestUser", GV.apnTestUser);
		GV.apnTestPass = setting("apnTestPass", GV.apnTestPass);
		GV.ping_url = setting("ping_url", GV.ping_url);
		GV.roamingAllowed = setting("roamingAllowed", GV.roamingAllowed);
		GV.messageDataLoss = flag("messageDataLoss");
		GV.resetTimeMinutes = number("resetTimeMinutes", GV.resetTimeMinutes);
		GV.setTimeByCell = flag("setTimeByCell");
		GV.http_URL_time = setting("http_URL_time", GV.http_URL_time);
		GV.logEvents = setting("logEvents", GV.logEvents);
		GV.AiLogActive = flag("AiLogActive");
		GV.ShowDebug = flag("ShowDebug");
		GV.ShowUI = flag("ShowUI");
		GV.moduleIsTesting = flag("moduleIsTesting");
		
		GV.useAPP = setting("useAPP", GV.useAPP);
		GV.http_URL_app = setting("http_URL_app", GV.http_URL_app);
		GV.http_URL_smtp = setting("http_URL_smtp", GV.http_URL_smtp);
		GV.smtpServer = setting("smtpServer", GV.smtpServer);
		GV.smtpUser = setting("smtpUser", GV.smtpUser);
		GV.smtpPass = setting("smtpPass", GV.smtpPass);
		GV.smtpPort = setting("smtpPort", GV.smtpPort);
		GV.smtpFrom = setting("smtpFrom", GV.smtpFrom);
		GV.smtpTLS = setting("smtpTLS", GV.smtpTLS);
		GV.smtpDefaultSubject = setting("smtpDefaultSubject", GV.smtpDefaultSubject);
		GV.ftpServer = setting("ftpServer", GV.ftpServer);
		GV.ftpUser_ota_config = setting("ftpUser_ota_config", GV.ftpUser_ota_config);
		GV.ftpPass_ota_config = setting("ftpPass_ota_config", GV.ftpPass_ota_config);
		GV.ftpPath_ota_config = setting("ftpPath_ota_config", GV.ftpPath_ota_config);
		
		GV.remotePortal = flag("remotePortal");
		GV.portalURL = setting("portalURL", GV.portalURL);
		GV.remotePortalWDTimeout = number("remotePortalWDTimeout", GV.remotePortalWDTimeout);
		// The countdown starts from the configured timeout, not from the default.
		GV.remotePortalWDTimeout_count = GV.remotePortalWDTimeout;
		
		GV.generalMessageUser = list("generalMessageUser", 0);
		GV.nrgeneralMessageUsers = GV.generalMessageUser.length;
		GV.startupMessage = setting("startupMessage", GV.startupMessage);
		GV.startupMessageText = setting("startupMessageText", GV.startupMessageText);
		GV.periodical = flag("periodical");
		GV.periodicalMessage = flag("periodicalMessage");
		GV.periodicalMessageText = setting("periodicalMessageText", GV.periodicalMessageText);
		GV.periodicalAddIOStat = flag("periodicalAddIOStat");
		GV.periodicalAddEVLog = flag("periodicalAddEVLog");
		GV.periodicalAddAILog = flag("periodicalAddAILog");
		GV.daily = setting("daily", GV.daily);
		GV.dailyTime = setting("dailyTime", GV.dailyTime);
		GV.weekly = setting("weekly", GV.weekly);
		GV.weeklyDay = setting("weeklyDay", GV.weeklyDay);
		GV.monthly = setting("monthly", GV.monthly);
		GV.monthlyDay = setting("monthlyDay", GV.monthlyDay);
		
		GV.ar_uiType = list("ar_uiType", GV.nr_ui);
		GV.ar_diName = list("ar_diName", GV.nr_ui);
		GV.ar_aiName = list("ar_aiName", GV.nr_ui);
		GV.ar_diMessageTextRising = list("ar_diMessageTextRising", GV.nr_ui);
		GV.ar_diMessageTextFalling = list("ar_diMessageTextFalling", GV.nr_ui);
		GV.ar_aiLowerMessageText = list("ar_aiLowerMessageText", GV.nr_ui);
		GV.ar_aiNormalMessageText = list("ar_aiNormalMessageText", GV.nr_ui);
		GV.ar_aiUpperMessageText = list("ar_aiUpperMessageText", GV.nr_ui);
		GV.ar_aiLowerLimit = numbers("ar_aiLowerLimit", GV.nr_ui);
		GV.ar_aiUpperLimit = numbers("ar_aiUpperLimit", GV.nr_ui);
		GV.ar_uiDelay = numbers("ar_uiDelay", GV.nr_ui);
		GV.di_threshold = number("di_threshold", GV.di_threshold);
		GV.ar_uiConfirm = list("ar_uiConfirm", GV.nr_ui);
		GV.ar_uiConfirmDelay = list("ar_uiConfirmDelay", GV.nr_ui);
		GV.ar_uiConfirmRepeats = list("ar_uiConfirmRepeats", GV.nr_ui);
		GV.ar_uiConfirmStartOnRisingFlank = list("ar_uiConfirmStartOnRisingFlank", GV.nr_ui);
		GV.ar_uiConfirmStartOnFallingFlank = list("ar_uiConfirmStartOnFallingFlank", GV.nr_ui);
		for (int ui = 0; ui < GV.nr_ui; ui++)
		{
			// Each input has its own setting, ar_uiUser_1 for the first input and ar_uiUser_2 for
			// the second.
			String[] users = list("ar_uiUser_" + (ui + 1), 0);
			GV.ar_nrUiUsers[ui] = users.length;
			for (int u = 0; u < GV.nr_Users; u++)
			{
				// Empty entries and slots beyond the list both become the string "null", so every
				// slot up to nr_Users is filled.
				GV.ar_uiUser[ui][u] = (u < users.length && users[u].length() > 0) ? users[u] : "null";
			}
		}
		
		GV.ar_doName = list("ar_doName", GV.nr_do);
		GV.ar_doMessage = list("ar_doMessage", GV.nr_do);
		GV.ar_doMessageText = list("ar_doMessageText", GV.nr_do);
		GV.ar_doFallMessageText = list("ar_doFallMessageText", GV.nr_do);
		GV.ar_doOnlyMessage = list("ar_doOnlyMessage", GV.nr_do);
		GV.ar_doNumberID = list("ar_doNumberID", GV.nr_do);
		GV.ar_doRingToggle = list("ar_doRingToggle", GV.nr_do);
		GV.ar_doRingShot = list("ar_doRingShot", GV.nr_do);
		GV.ar_conn_loss_toggle = list("ar_conn_loss_toggle", GV.nr_do);
		String[] rise_answer = list("oneshot__rise_answer", GV.nr_do);
		String[] fall_answer = list("oneshot__fall_answer", GV.nr_do);
		for (int i = 0; i < GV.nr_do; i++)
		{
			GV.ar_doUser[i] = list("ar_doUser_" + (i + 1), 0);
			// rise_answer and fall_answer are already sized to nr_do, so an absent value reads as
			// "" and gives false.
			GV.oneshot__rise_answer[i] = rise_answer[i].equalsIgnoreCase("True");
			GV.oneshot__fall_answer[i] = fall_answer[i].equalsIgnoreCase("True");
		}
		
		GV.counter_activate = flag("counter_activate");
		GV.counter_test_minutes_day_passed = number("counter_test_minutes_day_passed", GV.counter_test_minutes_day_passed);
		GV.isGPS = flag("isGPS");
		
		GV.modbus_type = setting("modbus_type", GV.modbus_type);
		GV.modbus_port = setting("modbus_port", GV.modbus_port);
		GV.modbus_address = number("modbus_address", GV.modbus_address);
		GV.ext_delay = number("ext_delay", GV.ext_delay);
		GV.extensionType = list("extensionType", 0);
		// Sized to the type count, so extra addresses are dropped and missing ones become 0.
		GV.extensionAddress = numbers("extensionAddress", GV.extensionType.length);
		GV.nr_extensions = GV.extensionType.length;
		// Reallocated here because their column count is only known after extensionType has been
		// read.
		GV.ext_4do_io_name = new String[4][GV.nr_extensions];
		GV.ext_4do_confirm_fall_message = new String[4][GV.nr_extensions];
		GV.ext_4do_one_shot_time = new int[4][GV.nr_extensions];
		GV.ext_4do_last_one_shot_time = new int[4][GV.nr_extensions];
	}
	
	private String setting(String name, String value)
	{
		String property = getAppProperty(name);
		// An absent property keeps the default, but a property that is present yet blank gives ""
		// rather than the default.
		return property == null ? value : property.trim();
	}
	
	private boolean flag(String name)
	{
		// Only True, ignoring case, gives true.
		return setting(name, "False").equalsIgnoreCase("True");
	}
	
	private int number(String name, int value)
	{
		// The default is turned into text and parsed back, so an absent property yields the
		// default; a malformed one throws NumberFormatException.
		return Integer.parseInt(setting(name, "" + value));
	}
	
	// a list setting split on ","; with a size, the list is cut or filled with "" to that size
	private String[] list(String name, int size)
	{
		// A blank setting gives no entries rather than one empty entry. With size 0 the whole list
		// is returned; with a size, "a, b, c" and size 2 give a and b, and "a" with size 2 gives a
		// and "".
		String property = setting(name, "");
		String[] values = property.length() == 0 ? new String[0] : split(property, ",");
		if (size == 0)
		{
			return values;
		}
		String[] sized = new String[size];
		for (int i = 0; i < size; i++)
		{
			sized[i] = i < values.length ? values[i].trim() : "";
		}
		return sized;
	}
	
	private int[] numbers(String name, int size)
	{
		// Sized to the same length as the list, so absent entries become 0.
		String[] values = list(name, size);
		int[] numbers = new int[size];
		for (int i = 0; i < size; i++)
		{
			numbers[i] = values[i].length() > 0 ? Integer.parseInt(values[i]) : 0;
		}
		return numbers;
	}
	
	/**
	 * Each piece is trimmed, and back-to-back or trailing delimiters give empty pieces, so "a,,b,"
	 * yields a, "", b and ""; input without the delimiter gives one piece.
	 */
	private static String[] split(String input, String delimiter)
	{
		Vector parts = new Vector();
		int index = input.indexOf(delimiter);
		while (index >= 0)
		{
			parts.addElement(input.substring(0, index).trim());
			input = input.substring(index + delimiter.length());
			index = input.indexOf(delimiter);
		}
		parts.addElement(input.trim());
		String[] values = new String[parts.size()];
		parts.copyInto(values);
		return values;
	}
}
