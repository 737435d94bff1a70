/*
 * Shared mutable state of the module, held as public static fields with no accessors and no
 * locking of their own, read and written by the startup code, the AT listener, the one-second
 * timer task and the worker runnables. Defaults below hold until Startup reads the properties;
 * fields that are not read from properties change only at run time. Several switches are strings,
 * compared case-insensitively with "true", which is why their defaults read "False" rather than
 * being booleans. Queued work passes between threads through the Vector buffers at the end, which
 * producers fill and runnables drain.
 */
package main;

import com.cinterion.io.ATCommand;

import java.util.Vector;

/**
 * Global values of the module. User settings are filled by Startup from the application properties
 * under the field's own name; everything else starts with the values below.
 */
public class GV
{
	// hardware sizes: two universal inputs, one digital output, users per input
	public static int nr_ui = 2;
	/**
	 * Startup cuts the output list settings to nr_do entries, but oneshot__rise_answer,
	 * oneshot__fall_answer and the outer ar_doUser array are indexed up to nr_do without being
	 * reallocated, so their lengths must be raised together with this count.
	 */
	public static int nr_do = 1;
	/**
	 * Startup fills exactly this many slots per input in ar_uiUser, so each row of that array
	 * needs at least this length; users past this count are not stored, though ar_nrUiUsers still
	 * counts them.
	 */
	public static int nr_Users = 100;
	/**
	 * Set by Startup to the number of entries in the extensionType setting, which also gives the
	 * column count of the ext_4do arrays.
	 */
	public static int nr_extensions = 0;
	/**
	 * Equals generalMessageUser.length after Startup reads the list, so it is zero when that
	 * setting is absent or empty.
	 */
	public static int nrgeneralMessageUsers = 0;
	
	//----------------------
	// modem and module
	//----------------------
	public static ATCommand GlobalAtc = null;
	/**
	 * First line of the AT+CGSN answer that is neither empty nor OK; stays "" if startApp fails
	 * before that command or the answer has no such line.
	 */
	public static String imei = "";
	public static String modemType = "";
	/**
	 * Replaced from the MIDlet-Version property rather than a property named after this field;
	 * "1.0.0" is kept only when that property is absent.
	 */
	public static String firmwareVersion = "1.0.0";
	public static String old_fw = "";
	public static String deviceName = "GSM-PRO2";
	/**
	 * Leads the status text built by Functions.module_info_string, followed by IMEI, firmware,
	 * carrier, signal and time.
	 */
	public static String moduleName = "Module";
	public static String carrierName = "";
	public static int buidYear = 2026;
	public static boolean pro2e = false;
	public static int pro2e_AtMega_restart = 0;
	public static int modulePower = 0;
	public static int UI1_val = 0;
	public static int UI2_val = 0;
	public static String tamperValue = "0";
	/**
	 * Set by startApp to whether the AT+CPIN? answer contains READY; the same test writes slot 0
	 * of ar_errors.
	 */
	public static boolean SIM_CARD_FOUND = false;
	/**
	 * One code per slot, "0" meaning no error; check_errors lights the error LED when any slot
	 * holds anything else. startApp puts "3" into slot 0 when no SIM is ready, so
	 * {"0","3","0","0","0"} gives error 1.
	 */
	public static String[] ar_errors = {"0", "0", "0", "0", "0"};
	
	//----------------------
	// state flags
	//----------------------
	public static boolean T0_running = true;
	public static boolean starting_up = true;
	public static boolean starting_up_rounding_up = false;
	/**
	 * Set true by Startup.round_up_startup, the step that ends the startup.
	 */
	public static boolean moduleIsRunning = false;
	public static boolean moduleIsTesting = false;
	/**
	 * Set by Shutdown.reset_device before the restart command and not cleared there, since the
	 * application is ended right after.
	 */
	public static boolean ModuleResetting = false;
	/**
	 * ADC_ready and params_loaded are set true together near the end of startApp, after
	 * read_settings and after GPIO.init_ports and MUX_ADC.read_inputs return; if any earlier step
	 * throws, both stay false.
	 */
	public static boolean ADC_ready = false;
	public static boolean params_loaded = false;
	public static boolean preparing_stop = false;
	public static boolean preparing_quit = false;
	public static boolean power_down = false;
	public static boolean power_down_handled = false;
	public static boolean power_down_http = false;
	public static boolean power_down_mail = false;
	public static boolean power_down_sms = false;
	/**
	 * ShowDebug, ShowUI and the other boolean settings read through Startup.flag are true only
	 * when the property equals True ignoring case; any other text, or no property, gives false.
	 */
	public static boolean ShowDebug = false;
	public static boolean ShowUI = false;
	public static boolean clearing_buffer = false;
	public static boolean checking_connection = false;
	public static boolean checkFirstRegStat = false;
	public static boolean startup_messages_checked = false;
	public static boolean rms_recovered = false;
	public static boolean RMS_Block = false;
	public static int rms_set_delay = 50;
	
	//----------------------
	// time
	//----------------------
	public static String fullTimeStamp = "";
	public static String ISO_fullTimeStamp = "";
	public static String dateStamp = "";
	public static String timeStamp = "";
	public static boolean timeOK = false;
	public static boolean settingTime = false;
	public static boolean setTimeByCell = false;
	public static boolean dayPassed = false;
	public static boolean hourPassed = false;
	public static int preHour = -1;
	public static int preMinute = -1;
	public static String http_URL_time = "";
	
	//----------------------
	// network
	//----------------------
	public static boolean gsm_connected = false;
	public static boolean gsm_connection_ok = false;
	public static int gsm_not_connected = 0;
	/**
	 * Read through Startup.number, so a property that is not an integer throws and stops the rest
	 * of the startup.
	 */
	public static int resetTimeMinutes = 10;
	public static boolean connectionAllowed = false;
	public static boolean roaming = false;
	public static String roamingAllowed = "False";
	public static boolean messageDataLoss = false;
	public static int radioAccesTechnology = -1;
	/**
	 * Restored by startApp from the file eep_network_type.txt when that file holds non-blank text;
	 * otherwise it keeps 0.
	 */
	public static int current_network_setting = 0;
	public static int[] gsm_signal_measurements = {-1, -1, -1, -1};
	public static int gsm_signal_measurement_index = 0;
	public static boolean gsm_signal_measurements_made = false;
	public static String mobileData = "False";
	public static String apnName = "";
	public static String apnUser = "";
	public static String apnPass = "";
	public static boolean apnTesting = false;
	public static String apnTestName = "";
	public static String apnTestUser = "";
	public static String apnTestPass = "";
	public static int sjnet_delay = 1000;
	public static String ping_url = "";
	public static boolean connecting_gprs = false;
	public static boolean opened_internet_connection = false;
	public static boolean connection_reset_by_peer = false;
	/**
	 * Ends with a carriage return like the other lines passed to Diagnostics.System_out_println.
	 */
	public static String data_disabled_message = "Mobile data is disabled\r";
	
	//----------------------
	// app
	//----------------------
	public static String useAPP = "False";
	public static String http_URL_app = "";
	public static boolean APP_params_send = false;
	public static int app_params_delay = 0;
	public static boolean sendingAPP = false;
	public static String Thread_put_http_text = "";
	public static boolean sendAnswerBySMS = false;
	public static String sendAnswerBySMS_to = "";
	
	//----------------------
	// mail and FTP
	//----------------------
	public static String http_URL_smtp = "";
	public static String smtpServer = "";
	public static String smtpUser = "";
	public static String smtpPass = "";
	public static String smtpPort = "";
	public static String smtpFrom = "";
	public static String smtpTLS = "False";
	public static String smtpDefaultSubject = "";
	public static boolean sendingMail = false;
	public static boolean mailing_log = false;
	public static String ftpServer = "";
	public static String ftpUser_ota_config = "";
	public static String ftpPass_ota_config = "";
	public static String ftpPath_ota_config = "";
	public static boolean ftpBusy = false;
	
	//----------------------
	// logging
	//----------------------
	public static String logEvents = "False";
	public static boolean EventLogFullDetected = false;
	public static boolean AiLogActive = false;
	public static boolean Ai8LogActive = false;
	public static boolean AiLogFullDetected = false;
	public static boolean putting_log_to_file = false;
	public static int max_log_size = 100000;
	
	//----------------------
	// remote portal
	//----------------------
	public static boolean remotePortal = false;
	public static String portalURL = "";
	public static boolean PortalOpen = false;
	public static boolean portal_handshake = false;
	public static boolean portal_try_connect = false;
	public static boolean portal_stop_until_reset = false;
	/**
	 * remotePortalWDTimeout comes from the properties, and Startup then copies it into
	 * remotePortalWDTimeout_count, so both start equal; the default 10 applies to both when the
	 * property is absent.
	 */
	public static int remotePortalWDTimeout = 10;
	public static int remotePortalWDTimeout_count = 10;
	public static boolean send_portal_connected_message = true;
	public static boolean portal_power_cycle_message = false;
	public static boolean portal_fotap_confirm = false;
	public static boolean sent_power_up_message_csv = false;
	
	//----------------------
	// general, startup and periodical messages
	//----------------------
	public static String[] generalMessageUser = new String[0];
	/**
	 * startupMessage and the daily, weekly and monthly switches are string flags, kept as read
	 * from the properties rather than turned into booleans.
	 */
	public static String startupMessage = "False";
	public static String startupMessageText = "";
	public static boolean periodical = false;
	public static boolean periodicalMessage = false;
	public static String periodicalMessageText = "";
	public static boolean periodicalAddIOStat = false;
	public static boolean periodicalAddEVLog = false;
	public static boolean periodicalAddAILog = false;
	public static boolean periodicMessageSend = false;
	public static int periodicalSend_hour = 0;
	public static String daily = "False";
	public static String dailyTime = "08:00";
	public static String weekly = "False";
	public static String weeklyDay = "2";
	public static String monthly = "False";
	public static String monthlyDay = "1";
	
	//----------------------
	// inputs
	//----------------------
	public static String[] ar_uiType = {"di", "di"};
	public static String[] ar_uiStat = {"0", "0"};
	public static int[] ar_diStatus = {0, 0};
	/**
	 * Startup replaces each array from ar_uiType through ar_uiConfirmStartOnFallingFlank with one
	 * of exactly nr_ui entries, cutting extra values and filling absent ones with "", so the
	 * two-element defaults here are dropped.
	 */
	public static String[] ar_diName = {"UI1", "UI2"};
	public static String[] ar_aiName = {"UI1", "UI2"};
	public static String[] ar_diMessageTextRising = {"", ""};
	public static String[] ar_diMessageTextFalling = {"", ""};
	public static String[] ar_aiLowerMessageText = {"", ""};
	public static String[] ar_aiNormalMessageText = {"", ""};
	public static String[] ar_aiUpperMessageText = {"", ""};
	/**
	 * Parsed per input; an empty entry becomes 0, and an entry that is not an integer throws
	 * NumberFormatException during startup.
	 */
	public static int[] ar_aiLowerLimit = {0, 0};
	public static int[] ar_aiUpperLimit = {0, 0};
	public static int[] ar_uiDelay = {0, 0};
	public static int di_threshold = 5000;
	/**
	 * nr_ui rows of nr_Users slots. Startup stores the users of each input in order and writes
	 * "null" into empty entries and unused slots, so the setting "a,,b" gives a, null, b, then
	 * null up to slot 99.
	 */
	public static String[][] ar_uiUser = new String[2][100];
	/**
	 * Number of entries in the input's user list, empty ones included, so "a,,b" counts 3; it is
	 * not cut to nr_Users.
	 */
	public static int[] ar_nrUiUsers = {0, 0};
	
	//----------------------
	// confirmation sequences
	//----------------------
	public static boolean confirmingSequence = false;
	public static String[] ar_uiConfirm = {"false", "false"};
	public static String[] ar_uiConfirmDelay = {"1", "1"};
	public static String[] ar_uiConfirmRepeats = {"0", "0"};
	public static String[] ar_uiConfirmStartOnRisingFlank = {"false", "false"};
	public static String[] ar_uiConfirmStartOnFallingFlank = {"false", "false"};
	/**
	 * Process_sms ends the sequence of input ui when this is true and an SMS arrives from the
	 * number in ar_confirmSender[ui].
	 */
	public static boolean[] ar_Confirming = {false, false};
	public static boolean[] ar_ConfirmingFirst = {false, false};
	public static int[] ar_uiConfirmSendUserNr = {0, 0};
	public static long[] ar_uiConfirmSendTimestamp = {0, 0};
	public static int[] ar_img_uiConfirmReps = {0, 0};
	public static String[] ar_confirmMessageText = {"", ""};
	public static String[] ar_confirmSender = {"", ""};
	/**
	 * Written by Process_sms with the sender whose SMS ended the sequence of that input.
	 */
	public static String[] ar_confirmation_ended_by = {"", ""};
	public static String[] ar_confirmation_last = {"", ""};
	
	//----------------------
	// outputs
	//----------------------
	public static int[] ar_doStatus = {0};
	public static int[] img_ar_doStatus = {0};
	/**
	 * Like the input lists, each output list setting replaces its array with one of exactly nr_do
	 * entries, filled with "" where values are absent.
	 */
	public static String[] ar_doName = {"DO1"};
	public static String[] ar_doMessage = {"False"};
	public static String[] ar_doMessageText = {""};
	public static String[] ar_doFallMessageText = {""};
	public static String[] ar_doOnlyMessage = {"False"};
	public static String[] ar_doNumberID = {"True"};
	public static String[] ar_doRingToggle = {"False"};
	public static String[] ar_doRingShot = {"0"};
	public static String[] ar_conn_loss_toggle = {"False"};
	/**
	 * One row per output; Startup replaces each row with the whole user list of that output, of
	 * any length, keeping empty entries as "".
	 */
	public static String[][] ar_doUser = {{}};
	/**
	 * An entry is true when the output's value in the matching setting equals True ignoring case;
	 * an absent value is "" and so gives false.
	 */
	public static boolean[] oneshot__rise_answer = {false};
	public static boolean[] oneshot__fall_answer = {false};
	public static boolean[] ar_doOneShot = {false};
	public static int[] ar_doOneShotTime = {0};
	public static long[] ar_doDelayTimestamp = {0};
	public static String[] ar_doOneShotSender = {""};
	
	//----------------------
	// counter and GPS
	//----------------------
	public static boolean counter_activate = false;
	public static int counter_val = 0;
	public static boolean counter_saving = false;
	public static int counter_test_minutes_day_passed = 0;
	public static boolean isGPS = false;
	public static boolean gettingGpsFix = false;
	public static int gpsRetries = 3;
	public static String moduleLocation_LAT = "NULL";
	public static String moduleLocation_LON = "NULL";
	public static String locationLink = "";
	
	//----------------------
	// modbus and extensions
	//----------------------
	public static String modbus_type = "";
	public static String modbus_port = "";
	public static int modbus_address = 1;
	public static boolean modbusRunning = false;
	public static boolean modbus_keep_running = false;
	public static String modbusErrorMessage = "";
	public static int register_val_mb_restart = 1;
	public static int testExtensionId = 0;
	/**
	 * Startup sizes this to the number of extensionType entries, so an address lines up by index
	 * with its type and a missing address becomes 0.
	 */
	public static int[] extensionAddress = new int[0];
	public static String[] extensionType = new String[0];
	public static int ext_delay = 2;
	/**
	 * Four rows with one column per extension; Startup reallocates all four ext_4do arrays once
	 * nr_extensions is known, so after startup they hold null strings and zero ints.
	 */
	public static String[][] ext_4do_io_name = new String[4][0];
	public static String[][] ext_4do_confirm_fall_message = new String[4][0];
	public static int[][] ext_4do_one_shot_time = new int[4][0];
	public static int[][] ext_4do_last_one_shot_time = new int[4][0];
	
	//----------------------
	// buffers: entries, flush flag, countdown, re-arm value and size that forces a flush
	//----------------------
	public static Vector RMS_io_buffer = new Vector();
	public static boolean RMS_io_buffer_busy = false;
	public static int RMS_io_buffer_time = 0;
	public static int RMS_io_buffer_time_val = 2;
	public static int RMS_io_buffer_max = 10;
	
	/**
	 * For every buffer shown in use, a producer appends an entry and sets the buffer's _time field
	 * to its _time_val, for example a +CLIP event sets ring_buffer_time to 2.
	 */
	public static Vector UI_buffer = new Vector();
	public static boolean UI_buffer_clear = false;
	public static int UI_buffer_time = 0;
	public static int UI_buffer_time_val = 2;
	public static int UI_buffer_max = 10;
	
	public static Vector sms_buffer = new Vector();
	public static boolean sms_buffer_clear = false;
	public static int sms_buffer_time = 0;
	public static int sms_buffer_time_val = 2;
	public static int sms_buffer_max = 10;
	
	/**
	 * The http and mail buffers re-arm with 5 instead of the 2 used by the others.
	 */
	public static Vector http_buffer = new Vector();
	public static boolean http_buffer_clear = false;
	public static int http_buffer_time = 0;
	public static int http_buffer_time_val = 5;
	public static int http_buffer_max = 10;
	
	public static Vector mail_buffer = new Vector();
	public static boolean mail_buffer_clear = false;
	public static int mail_buffer_time = 0;
	public static int mail_buffer_time_val = 5;
	public static int mail_buffer_max = 10;
	
	public static Vector tcp_buffer = new Vector();
	public static boolean tcp_buffer_clear = false;
	public static int tcp_buffer_time = 0;
	public static int tcp_buffer_time_val = 2;
	public static int tcp_buffer_max = 10;
	
	/**
	 * Filled with entries of the form "event_log|| - text||" by module_info_string,
	 * round_up_startup and Process_sms, each time re-arming log_buffer_time.
	 */
	public static Vector log_buffer = new Vector();
	public static boolean log_buffer_clear = false;
	public static int log_buffer_time = 0;
	public static int log_buffer_time_val = 2;
	public static int log_buffer_max = 10;
	
	/**
	 * Startup.ATEvent appends the caller number taken from each +CLIP indication.
	 */
	public static Vector ring_buffer = new Vector();
	public static boolean ring_buffer_clear = false;
	public static int ring_buffer_time = 0;
	public static int ring_buffer_time_val = 2;
	public static int ring_buffer_max = 10;
	
	/**
	 * Holds the SMS storage indexes taken from +CMTI indications; Process_sms copies and empties
	 * it while holding the lock of this Vector.
	 */
	public static Vector incoming_message_buffer = new Vector();
	/**
	 * True while Process_sms is draining the buffer, and reset in its finally block even when
	 * processing fails.
	 */
	public static boolean incoming_message_buffer_clear = false;
	public static int incoming_message_buffer_time = 0;
	public static int incoming_message_buffer_time_val = 2;
	public static int incoming_message_buffer_max = 10;
	
	public static Vector settings_message_buffer = new Vector();
	public static boolean settings_message_buffer_clear = false;
	public static int settings_message_buffer_time = 0;
	public static int settings_message_buffer_time_val = 2;
	public static int settings_message_buffer_max = 10;
	
	public static Vector modbus_buffer = new Vector();
	public static boolean modbus_buffer_clear = false;
	public static int modbus_buffer_time = 0;
	public static int modbus_buffer_time_val = 2;
	public static int modbus_buffer_max = 10;
	
	public static Vector mbslave_buffer = new Vector();
	public static boolean mbslave_buffer_clear = false;
	public static int mbslave_buffer_time = 0;
	public static int mbslave_buffer_time_val = 2;
	public static int mbslave_buffer_max = 10;
	
	public static Vector ext_10di_buffer = new Vector();
	public static boolean ext_10di_buffer_clear = false;
	public static int ext_10di_buffer_time = 0;
	public static int ext_10di_buffer_time_val = 2;
	public static int ext_10di_buffer_max = 10;
	
	public static Vector ext_8ai_buffer = new Vector();
	public static boolean ext_8ai_buffer_clear = false;
	public static int ext_8ai_buffer_time = 0;
	public static int ext_8ai_buffer_time_val = 2;
	public static int ext_8ai_buffer_max = 10;
	
	public static Vector counter_buffer = new Vector();
	public static boolean counter_buffer_clear = false;
	public static int counter_buffer_time = 0;
	public static int counter_buffer_time_val = 2;
	public static int counter_buffer_max = 10;
	
	/**
	 * Has no _time_val; Diagnostics.run copies the lines, empties the Vector and prints them, with
	 * diagn_buffer_clear true for that time.
	 */
	public static Vector diagn_buffer = new Vector();
	public static boolean diagn_buffer_clear = false;
	public static int diagn_buffer_time = 0;
	public static int diagn_buffer_max = 10;
	
	/**
	 * Start as null, so they must be allocated before any element is read.
	 */
	public static int[][] ext_10di_state = null;
	public static int[][] ext_8ai_state = null;
}
