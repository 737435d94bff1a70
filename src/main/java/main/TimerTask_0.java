/*
 * Runs the device's periodic housekeeping as a java.util.TimerTask. Each run call first serves
 * stop and quit requests and portal reads. Once start-up is done, it flushes the shared GV message
 * buffers and runs slower jobs gated by tick counters. Each buffer has a countdown field that
 * drops by one per call while the buffer holds entries and no conflicting flush flag is set;
 * reaching zero or the buffer's size limit hands the work to a handler run on this thread, or on a
 * new thread for mail. The static helpers handle one-shot output expiry, hour and day roll-over
 * detection and time stamp strings, all through GV state shared with the rest of the program.
 */
package main;

import app.Api;

import files.LogFile;
import files.RMS;
import files.RMS_updater;

import hardware.Counter;
import hardware.GPIO;
import hardware.GPS_location;
import hardware.MUX_ADC;
import hardware.WatchDog;

import java.util.Calendar;
import java.util.TimerTask;

import message.Confirm;
import message.General_Message;
import message.Process_RING;
import message.Process_sms;
import message.Send_SMS;
import message.UI_message;
import message.mbslave_message;

import modbus.Extensions;
import modbus.Modbus_message;
import modbus.Modbus_protocol;
import modbus.ext_10di;
import modbus.ext_8ai;

import modem.GSM;
import modem.Set_time;

import dratevel.Connect_gprs;
import dratevel.HTTP_app;
import dratevel.SMTP_mail;
import dratevel.TCP_portal;

/**
 * Only the tick counters are instance state; led_state, mail_task and everything in GV are static,
 * so a second instance would share all buffers and flags but count its own ticks.
 */
public class TimerTask_0 extends TimerTask
{
    /**
     * Each tick_N counts run calls since its section last fired and is reset to 0 when it reaches
     * time_scale * N; with time_scale 1, the tick_10 section fires on calls 10, 20, 30 and so on.
     */
    private int tick_2 = 0;
    private int tick_5 = 0;
    private int tick_10 = 0;
    private int tick_20 = 0;
    private int tick_30 = 0;
    private int tick_60 = 0;
	private int tick_120 = 0;
	private int tick_600 = 0;
	private int tick_3600 = 0;
	private int tick_86400 = 0;
	
	/**
	 * Multiplies every period; it is 1 and is never changed in this class, so periods are counted
	 * directly in run calls.
	 */
	private int time_scale = 1;
	
	// toggled state of the green com LED while roaming (1 = on, 0 = off)
	private static int led_state = 0;
	
	//----------------------
	// Mail thread 
	//----------------------
	private static SMTP_mail mail_task = null;
    
	//----------------------
    // Timer Main
    //----------------------
	public void run()
	{
		// Stop and quit requests are served before anything else and end the call; each flag is
		// cleared after its action, so a request is acted on once.
		if (GV.preparing_stop)
		{
			Shutdown.prepare_stop();
			GV.preparing_stop = false;
			return;
		}
		
		if (GV.preparing_quit)
		{
			Shutdown.stopJavaApp();
			GV.preparing_quit = false;
			return;
		}
		
		// The portal is read before the T0_running test, so an open or handshaking portal is still
		// serviced while the rest of the tick is paused.
		if (GV.PortalOpen || GV.portal_handshake)
		{
			TCP_portal.read_TCP_portal();
		}
		
		if (!GV.T0_running)
		{
			return;
		}
		
		try
		{
			// Until start-up completes, only the else branch runs, watching the readiness flags;
			// all buffers and periodic tasks wait for starting_up to become false.
			if (!GV.starting_up)
			{
				if (GV.ShowUI)
				{
					Diagnostics.System_out_println(GV.UI1_val + " - " + GV.UI2_val);
				}
				
				if (GV.roaming)
				{
					// Flipping led_state on each call makes the green com LED blink while roaming:
					// on for one call, off for the next.
					if(led_state == 0)
					{
						led_state = 1;
					}
					else
					{
						led_state = 0;	
					}
					GPIO.set_status_leds("comGreen", led_state);
				}
				
				//----------------------
				// RMS buffer
				//----------------------
				if (GV.RMS_io_buffer_time > 0)
				{
					// Countdown pattern used by every buffer below: the countdown drops only while
					// the buffer holds entries and no blocking flag is set, and the flush happens
					// when it reaches 0 or the size hits its maximum. For example, countdown 5 and
					// max 20 flush on the fifth qualifying call, or at once when the 20th entry is
					// present.
					if (GV.RMS_io_buffer.size() > 0 && !GV.RMS_io_buffer_busy && !GV.RMS_Block)
					{
						// This section does not zero its countdown, so a flush triggered by size
						// leaves it counting; RMS_io_buffer_busy, set true next, keeps further
						// flushes out while it stays true.
						if (--GV.RMS_io_buffer_time <= 0 || GV.RMS_io_buffer.size() >= GV.RMS_io_buffer_max)
						{
							// clear RMS buffer
							GV.RMS_io_buffer_busy = true;
							
							RMS_updater RMS_io_task = new RMS_updater();
							// run is called directly, not on a thread, so the update finishes
							// before this tick moves on to the next buffer.
							RMS_io_task.run();
						}
					}
				}
				
				//----------------------
				// clear one shot
				//----------------------
				if (!GV.power_down)
				{
					// Skipped during power down, so expired one-shot outputs are not switched off
					// until power down ends.
					process_one_shots();
				}
				
				MUX_ADC.UI_delay();
				
				ext_8ai.ext_ai8_delay();
				
				ext_10di.ext_di10_delay();
				
				//----------------------
				// UI buffer
				//----------------------
				if (GV.gsm_connection_ok && GV.UI_buffer_time > 0 && !GV.power_down)
				{
					// The decrement sits after the size and flag tests in the same condition, so
					// the countdown pauses while the buffer is empty or a clear is in progress.
					if (GV.UI_buffer.size() > 0 && !GV.UI_buffer_clear
						&& (--GV.UI_buffer_time <= 0 || GV.UI_buffer.size() >= GV.UI_buffer_max))
					{	
						// Zeroing the countdown stops this section until code that adds to
						// UI_buffer re-arms UI_buffer_time; UI_buffer_clear, set next, blocks
						// re-entry while it stays true.
						GV.UI_buffer_time = 0;
						
						// clear UI buffer
						GV.UI_buffer_clear = true;
						Diagnostics.System_out_println("clear UI buffer\r");
						
						// process the UI messages
						UI_message ui_message = new UI_message();
						ui_message.run();
					}
				}
				
				//----------------------
				// SMS buffer
				//----------------------
				if (GV.gsm_connection_ok && GV.sms_buffer_time > 0)
				{
					// The SMS, HTTP and mail flushes hold each other back through their clear
					// flags; the SMS flush also waits while checking_connection is set around the
					// GSM status checks.
					if (GV.sms_buffer.size() > 0 && !GV.http_buffer_clear
					    && !GV.sms_buffer_clear && !GV.mail_buffer_clear 	 
						&& !GV.checking_connection)
					{
						if (--GV.sms_buffer_time <= 0 || GV.sms_buffer.size() >= GV.sms_buffer_max)
						{
							// clearing_buffer, set by the SMS, HTTP and mail flushes, holds back
							// the log, settings, modbus, extension, counter and diagnostics
							// flushes, which all test it.
							GV.clearing_buffer = true;
							GV.sms_buffer_time = 0;
							
							// clear SMS buffer
							GV.sms_buffer_clear = true;
							Diagnostics.System_out_println("clear SMS buffer\r");
							
							// send SMS messages
							Send_SMS sms = new Send_SMS();
							sms.run();
						}
					}
				}
				
				//----------------------
				// HTTP buffer
				//----------------------
				if (GV.gsm_connection_ok && GV.http_buffer_time > 0)
				{
					// Unlike the SMS flush, the HTTP and mail flushes also wait while a portal
					// connection attempt is in progress (portal_try_connect).
					if (GV.http_buffer.size() > 0 && !GV.http_buffer_clear  
						&& !GV.sms_buffer_clear && !GV.mail_buffer_clear  
						&& !GV.portal_try_connect)
					{
						if (--GV.http_buffer_time <= 0 || GV.http_buffer.size() >= GV.http_buffer_max)
						{
							// sendingAPP makes start_portal hold off while it is set.
							GV.sendingAPP = true;
							GV.clearing_buffer = true;
							GV.http_buffer_time = 0;
							
							// clear APP buffer
							Diagnostics.System_out_println("clear HTTP buffer\r");
							
							// send HTTP messages
							HTTP_app APP_message = new HTTP_app();
							APP_message.run();
						}
					}
				}
				
				//----------------------
				// Mail buffer
				//----------------------
				if (GV.gsm_connection_ok && GV.mail_buffer_time > 0)
				{
					if (GV.mail_buffer.size() > 0 && !GV.http_buffer_clear 
						&&!GV.sms_buffer_clear && !GV.mail_buffer_clear 
						&& !GV.portal_try_connect)
					{
						if (--GV.mail_buffer_time <= 0 || GV.mail_buffer.size() >= GV.mail_buffer_max)
						{
							GV.clearing_buffer = true;
							GV.mail_buffer_time = 0;
							
							// clear mail buffer
							Diagnostics.System_out_println("clear mail buffer\r");
							
							// send mail message thread
							mail_task = new SMTP_mail();
							// Mail goes out on its own thread, so this tick is not held up by it;
							// mail_task keeps only the sender from the latest flush.
							Thread th = new Thread(mail_task);
							th.setPriority(Thread.NORM_PRIORITY);
							th.start();
						}
					}
				}
				
				//----------------------
				// TCP buffer
				//----------------------
				if (GV.remotePortal && GV.PortalOpen  && GV.gsm_connection_ok && GV.tcp_buffer_time > 0)
				{
					// TCP flushing also needs the remote portal enabled and open; the W
					// keep-alives and IOCHANGE and INSERTEVENT lines queued in this file leave
					// through here.
					if (GV.tcp_buffer.size() > 0 && !GV.tcp_buffer_clear)
					{
						if (--GV.tcp_buffer_time <= 0 || GV.tcp_buffer.size() >= GV.tcp_buffer_max)
						{
							GV.tcp_buffer_time = 0;
							
							// send TCP messages
							TCP_portal tcp_buffer_task = new TCP_portal("clear_tcp");
							tcp_buffer_task.run();
						}
					}
				}
				
				//----------------------
				// Log buffer
				//----------------------
				if (GV.log_buffer_time > 0)
				{
					// Log writing waits while any outgoing flush, mail send, log mailing or log
					// file write is flagged as in progress.
					if (GV.log_buffer.size() > 0 && !GV.clearing_buffer && !GV.log_buffer_clear
					    && !GV.sendingMail && !GV.mailing_log
					    && !GV.putting_log_to_file)
					{
						if (--GV.log_buffer_time <= 0 || GV.log_buffer.size() >= GV.log_buffer_max)
						{
							GV.log_buffer_clear = true;
							GV.log_buffer_time = 0;
							
							// clear log buffer
							Diagnostics.System_out_println("clear log buffer\r");
							
							// write log messages to file
							LogFile log_write_task = new LogFile();
							log_write_task.run();
						}
					}
				}
				
				//----------------------
				// ring buffer
				//----------------------
				if (GV.ring_buffer_time > 0 && !GV.power_down)
				{
					// The ring, incoming, modbus, extension and log sections do not test
					// gsm_connection_ok, so they flush without a GSM connection.
					if (GV.ring_buffer.size() > 0 && !GV.ring_buffer_clear)
					{
						if (--GV.ring_buffer_time <= 0 || GV.ring_buffer.size() >= GV.ring_buffer_max)
						{
							GV.ring_buffer_time = 0;
							
							// clear RING buffer
							Diagnostics.System_out_println("clear RING buffer\r");
							
							// process the buffered RING events
							Process_RING cb_ring = new Process_RING();
							cb_ring.run();
						}
					}
				}
				
				//----------------------
				// incoming SMS buffer
				//----------------------
				if (!GV.ModuleResetting && GV.incoming_message_buffer_time > 0
					&& !GV.power_down)
				{
					// The outer test also holds this flush back while the module is resetting or
					// powering down.
					if (GV.incoming_message_buffer.size() > 0 && !GV.incoming_message_buffer_clear)
					{
						if (--GV.incoming_message_buffer_time <= 0 || GV.incoming_message_buffer.size() >= GV.incoming_message_buffer_max)
						{
							GV.incoming_message_buffer_time = 0;
							
							// clear incoming SMS buffer
							Diagnostics.System_out_println("clear incoming buffer\r");
							
							// method to process the incoming SMS messages
							Process_sms cb_sms = new Process_sms();
							cb_sms.run();
						}
					}
				}
				
				//----------------------
				// settings SMS buffer
				//----------------------
				if (GV.gsm_connection_ok && GV.settings_message_buffer_time > 0)
				{
					if (GV.settings_message_buffer.size() > 0 && !GV.clearing_buffer
						&& !GV.settings_message_buffer_clear)
					{
						if (--GV.settings_message_buffer_time <= 0 || GV.settings_message_buffer.size() >= GV.settings_message_buffer_max)
						{
							GV.settings_message_buffer_time = 0;
							
							// clear settings message buffer
							Diagnostics.System_out_println("clear incoming buffer\r");
							
							// process the settings messages
							General_Message cb_settings_sms = new General_Message();
							cb_settings_sms.run();
						}
					}
				}
				
				//----------------------
				// modbus buffer
				//---------------------- 
				if (GV.modbus_buffer_time > 0)
				{
					if (GV.modbus_buffer.size() > 0  && !GV.clearing_buffer
							&& !GV.modbus_buffer_clear)
					{
						if (--GV.modbus_buffer_time <= 0 || GV.modbus_buffer.size() >= GV.modbus_buffer_max)
						{
							GV.modbus_buffer_time = 0;
							
							// clear modbus buffer
							Diagnostics.System_out_println("clear modbus buffer\r");
							
							// method to process the modbus messages
							Modbus_message modbus_msg = new Modbus_message();
							modbus_msg.run();
						}
					}
				}
				
				//----------------------
				// extension di buffer
				//----------------------
				if (GV.ext_10di_buffer_time > 0)
				{
					if (GV.ext_10di_buffer.size() > 0  && !GV.clearing_buffer
						&& !GV.ext_10di_buffer_clear)
					{
						if (--GV.ext_10di_buffer_time <= 0 || GV.ext_10di_buffer.size() >= GV.ext_10di_buffer_max)
						{
							GV.ext_10di_buffer_time = 0;
							
							// clear extension di buffer
							Diagnostics.System_out_println("clear extternal 10di buffer\r");
							
							// A fresh handler with an empty argument is built for each flush, the
							// same for the 8ai extension below.
							new ext_10di("").run();
						}
					}
				}
				
				//----------------------
				// extension ai buffer
				//----------------------
				if (GV.ext_8ai_buffer_time > 0)
				{
					if (GV.ext_8ai_buffer.size() > 0  && !GV.clearing_buffer
							&& !GV.ext_8ai_buffer_clear)
					{
						if (--GV.ext_8ai_buffer_time <= 0 || GV.ext_8ai_buffer.size() >= GV.ext_8ai_buffer_max)
						{
							GV.ext_8ai_buffer_time = 0;
							
							// clear extension ai buffer
							Diagnostics.System_out_println("clear extternal 8ai buffer\r");
							
							new ext_8ai("").run();
						}
					}
				}
				
				//----------------------
				// counter buffer
				//----------------------
				if (GV.gsm_connection_ok && GV.counter_buffer_time > 0)
				{
					if (GV.counter_buffer.size() > 0 && !GV.clearing_buffer
						&& !GV.counter_buffer_clear)
					{
						if (--GV.counter_buffer_time <= 0 || GV.counter_buffer.size() >= GV.counter_buffer_max)
						{
							GV.counter_buffer_time = 0;
							// clear counter buffer
							Diagnostics.System_out_println("clear counter buffer\r");
							
							// counter values to SMS from the counter buffer
							Counter cnt_buff = new Counter();
							cnt_buff.run();
						}
					}
				}
				
				//----------------------
				// modbus slave buffer
				//----------------------
				if (GV.gsm_connection_ok && GV.mbslave_buffer_time > 0)
				{
					if (GV.mbslave_buffer.size() > 0 && !GV.mbslave_buffer_clear
						&& !GV.power_down)
					{
						if (--GV.mbslave_buffer_time <= 0 || GV.mbslave_buffer.size() >= GV.mbslave_buffer_max)
						{
							GV.mbslave_buffer_time = 0;
							// As with the UI buffer, the clear flag is raised before the handler
							// runs and blocks the next flush while it stays true.
							GV.mbslave_buffer_clear = true;
							
							// clear modbus slave buffer
							Diagnostics.System_out_println("clear mbslave buffer\r");
							
							mbslave_message mbslave_msg = new mbslave_message();
							mbslave_msg.run();
						}
					}
				}
				
				// **************************************
				// Restart controller with modbus
				// **************************************
				if (GV.register_val_mb_restart == 0)
				{
					// Fires on every tick while the register value is 0, not only on the change to
					// 0.
					Shutdown.reset_device(true, " - Restart by ModBus: restart device");
				}
				
				//----------------------
				// Diagnostics buffer
				//----------------------
				if (GV.gsm_connection_ok && GV.diagn_buffer_time > 0)
				{
					if (GV.diagn_buffer.size() > 0 && !GV.clearing_buffer
						&& !GV.diagn_buffer_clear)
					{
						if (--GV.diagn_buffer_time <= 0 || GV.diagn_buffer.size() >= GV.diagn_buffer_max)
						{
							GV.diagn_buffer_time = 0;
							// clear diagnostics buffer
							Diagnostics.System_out_println("clear diagnostics buffer\r");
							
							// process the diagnostics buffer
							Diagnostics diagn = new Diagnostics();
							diagn.run();
						}
					}
				}
				
				//----------------------
				// modbus actions
				//----------------------
				if (GV.modbus_type.indexOf("slave")>= 0 )
				{
					// Register checks run only when modbus_type contains slave and the device name
					// does not contain GSM-PRO2E.
					if (GV.deviceName.indexOf("GSM-PRO2E") < 0)
					{
						Modbus_protocol.check_modbus_registers();
					}
				}
				
				//----------------------
				// execute tasks every 2 seconds
				//----------------------
				++this.tick_2;
				if (this.tick_2 >= this.time_scale * 2)
				{
					// The factory test status line is printed on every second call while
					// moduleIsTesting is set.
					if(GV.moduleIsTesting)
					{
						// factory test
						
						// module power in volts, rounded to two decimals
						double power_volts = 0.6 + (GV.modulePower * 0.029961);
						// Adding 0.005 and then truncating after the second decimal rounds half
						// up. For example, modulePower 400 gives 0.6 + 11.9844 = 12.5844, then
						// 12.5894, then 1258 / 100 = 12.58.
						power_volts = power_volts + 0.005;
						power_volts = (double) ((int) (power_volts * 100))/100;
			
						// Fields are joined with || in a fixed order, so anything parsing this
						// line depends on that order.
						String output_msg =       "||[MODULE_STATUS]||"
						                        + GV.ar_diStatus[0] + "||"
						                        + GV.ar_diStatus[1] + "||"
						                        + GV.ar_doStatus[0] + "||"
						                        + power_volts + "||"
						                        + GV.locationLink + "||"
						                        + GV.firmwareVersion + "||"
						                        + GV.counter_val + "||"
						                        + GV.tamperValue + "||"
						                        + GV.testExtensionId + "||";
						
						Diagnostics.System_out_println(output_msg + "\r\n");
						
						System.out.flush();
					}
					
					// check the counter value
					if (GV.counter_activate && !GV.counter_saving)
					{
						// Skipped while a counter save is in progress (counter_saving).
						Counter.check_counter_value();
					}
					
					this.tick_2 = 0;
				}
				
				//----------------------
				// execute tasks every 5 seconds
				//----------------------
				++this.tick_5;
				// The 5, 20 and 86400 call sections only reset their counters and do no other
				// work.
				if (this.tick_5 >= this.time_scale * 5)
				{
					this.tick_5 = 0;
				}
				
				//----------------------
				// execute tasks every 10 seconds
				//----------------------
				++this.tick_10;
				if (this.tick_10 >= this.time_scale * 10)
				{
					if (GV.moduleIsTesting)
					{
						if (!GV.gettingGpsFix && GV.isGPS)
						{
							
							// A GPS thread is started only while gettingGpsFix is false; the new
							// GPS_location is stored in its static field before the thread starts.
							GPS_location.gps_loc = new GPS_location("");
							Thread th = new Thread(GPS_location.gps_loc);
							th.setPriority(Thread.NORM_PRIORITY);
							th.start();
						}
						
						// Stores the read result for the factory test status line printed in the
						// two-call section.
						GV.testExtensionId = Modbus_protocol.read_register(0, 5, 1);
					}
					
					this.tick_10 = 0;
					
					// Copies the on-board output state into ar_doStatus[0], which the test status
					// line and the portal messages read.
					GV.ar_doStatus[0] = GPIO.digitalOutput_status.getValue();
					
					// kick watchdog and check the error status
					GPIO.set_status_leds("run", 0);
					WatchDog.kickWatchdog();
					Functions.check_errors();
					GPIO.set_status_leds("run", 1);
					
					// first time GSM working status check
					if (!GV.sms_buffer_clear && !GV.power_down && !GV.checkFirstRegStat)
					{
						// checkFirstRegStat makes this first status check happen once;
						// checking_connection is raised only for the duration of the call.
						GV.checkFirstRegStat = true;
						GV.checking_connection = true;
						GSM.check_gsm_connection_status();
						GV.checking_connection = false;
					}
					
					if (!GV.gsm_connected)
					{
						GSM.check_gsm_connection();
					}
					
					//open internet gprs connection
					if (GV.mobileData.equalsIgnoreCase("True") && GV.gsm_connection_ok
						&& GV.connectionAllowed && !GV.opened_internet_connection
						&& !GV.connecting_gprs)
					{
						// The attempt repeats every 10 calls while the connection is not open and
						// connecting_gprs does not flag an attempt already under way.
						if (Connect_gprs.open_internet_connection())
						{	
							Diagnostics.System_out_println("Made internet connection\r");
						}
					}
					
					// queue full parameters and status for the app once
					if (GV.useAPP.equalsIgnoreCase("true") && !GV.APP_params_send && !GV.starting_up)
					{
						// only when error slot 4 is clear
						if (GV.ar_errors[4].equals("0"))
						{
							if(GV.mobileData.equalsIgnoreCase("True"))
							{
								if(GV.app_params_delay == 0) // do send full app parameters
								{
									// app_params_delay moves from 0 to 1 here, so full and status
									// are queued at most once while it stays nonzero.
									GV.app_params_delay++;
									
									// status is added after full, so it follows it in the buffer.
									Api.add_message_to_buffer("full", null);
									Api.add_message_to_buffer("status", null); // after full status
								}
							}
						}
					}
					
					//----------------------
					// read and save PRO2E DO statuses
					//----------------------
					if(GV.pro2e == true && GV.pro2e_AtMega_restart == 0)
					{
						// The RMS_DO record holds one digit per output, and character i becomes
						// ar_doStatus[i]. A string shorter than nr_do, or a non-digit, throws and
						// ends this tick in the catch below.
						String pro2e_do_statuses = RMS.read_record(1, "RMS_DO");
						
						for (int i = 0; i < GV.nr_do; i++)
						{
							// Printed before the overwrite, so the log shows the value held before
							// the record was read.
							Diagnostics.System_out_println("DO" + (i + 1) + ": " + GV.ar_doStatus[i] + "\r");
							
							GV.img_ar_doStatus[i] = 3;
							GV.ar_doStatus[i] = Integer.parseInt(pro2e_do_statuses.substring(i, i + 1));
						}
						GPIO.set_digital_outputs();
						
						// led run check
						GPIO.pro2e_check_all_leds();
					}
					
					//-- get time stamp every 10 seconds
					createTimeStamp();
				}
				
				//----------------------
				// execute tasks every 20 seconds
				//----------------------
				++this.tick_20;
				if (this.tick_20 >= this.time_scale * 20)
				{
					this.tick_20 = 0;
				}
				
				//----------------------
				// execute tasks every 30 seconds
				//----------------------
				++this.tick_30;
				if (this.tick_30 >= this.time_scale * 30)
				{
					this.tick_30 = 0;
				
					// The time check repeats every 30 calls until timeOK is true, unless the
					// module is testing or the time is set by the cell.
					if (!GV.moduleIsTesting && !GV.timeOK && !GV.setTimeByCell)
					{
						Set_time.check_time();
					}
					
					if (GV.AiLogActive || GV.Ai8LogActive)
					{
						// AI values are not logged while the log is being mailed.
						if (!GV.mailing_log)
						{
							LogFile.log_ai_values();
						}
					}
					
					// if there was a recordstore corruption
					if (GV.logEvents.equalsIgnoreCase("true") && GV.rms_recovered)
					{
						// Clearing rms_recovered first means the event is queued once; re-arming
						// log_buffer_time starts the log countdown for it.
						GV.rms_recovered = false;
						GV.log_buffer_time = GV.log_buffer_time_val;
						GV.log_buffer.addElement("event_log||Recordstore recovered||");	
					}
				}
				
				//----------------------
				// execute tasks every 60 seconds
				//----------------------
				++this.tick_60;
				if (this.tick_60 >= this.time_scale * 60)
				{
					this.tick_60 = 0;
					
					
					if (GV.periodical && !GV.power_down)
					{
						General_Message.checkPeriodical();
					}
					
					if (GV.confirmingSequence)
					{
						Confirm.check_confirm();	
					}
					
					if (!GV.sms_buffer_clear && !GV.power_down)
					{
						// Runs every 60 calls unless an SMS flush or power down is in progress;
						// checking_connection is raised only during the call.
						GV.checking_connection = true;
						GSM.check_gsm_connection_status();
						GV.checking_connection = false;
					}
					
					//------------------
					// process the counter day values when a day has passed
					//------------------
					if (GV.counter_test_minutes_day_passed == 0)
					{
						// Called once per 60 calls while counter test mode is off;
						// check_day_passed describes how the hour roll-over is detected.
						if (check_day_passed())
						{
							if(!GV.counter_saving)
							{
								Counter.counter_process_day_val(true, false);
							}
						}
					}
					
					//------------------
					// start remote portal
					//------------------
					if (GV.remotePortal && !GV.PortalOpen && !GV.portal_stop_until_reset)
					{
						// start the remote portal from tick_60, every minute
						start_portal();
					}
					
					if (GV.PortalOpen && !GV.power_down)
					{
						// The count drops by one per 60-call section while the portal is open.
						// Starting from 10, the calls queue W at 9 down to 4, silently reconnect
						// at 3, queue W at 2 and 1, then close at 0 and restart from
						// remotePortalWDTimeout.
						if(--GV.remotePortalWDTimeout_count <= 0)
						{
							GV.remotePortalWDTimeout_count = GV.remotePortalWDTimeout;
							
							// close the portal connection
							TCP_portal.TCP_close_portal("Module WD Timeout");
							GV.send_portal_connected_message = true;
							Diagnostics.System_out_println("Portal WD expired, restart connection.\r\n");
						}
						else
						{
							if(GV.remotePortalWDTimeout_count == 3)
							{
								// try to silent reconnect
								TCP_portal.TCP_close_portal("silent");
								Diagnostics.System_out_println("Try to silently reconnect to TCP portal\r");
								start_portal();
							}
							else // send W letter as keep-alive every tick_60
							{
								// Re-arming tcp_buffer_time lets the TCP section above send the
								// keep-alive once its countdown runs out.
								GV.tcp_buffer.addElement("W");
								GV.tcp_buffer_time = GV.tcp_buffer_time_val;
							}
						}
					}
					
					//----------------------
					// test mode: process the counter day values every minute
					if (GV.counter_test_minutes_day_passed > 0)
					{
						// In counter test mode, day processing runs every 60 calls instead of on
						// the day roll-over.
						Diagnostics.System_out_println("TEST - Counter day passed \r");
						Counter.counter_process_day_val(false, true);
					}
					
					// Restarts the modbus connection when it is not running, or when keep-running
					// is off, in which case this repeats every 60 calls.
					if (!GV.modbusRunning || !GV.modbus_keep_running)
					{
						// run modbus slave
						Modbus_protocol.start_modbus_connection();
					}
				}
				
				//----------------------
				// execute tasks every 2 minutes
				//----------------------
				++this.tick_120;
				if (this.tick_120 >= this.time_scale * 120)
				{
					// startup_message returns at once after its first pass, because it sets
					// startup_messages_checked, so only the signal evaluation keeps repeating
					// here.
					this.tick_120 = 0;
					
					// send startup messages if any
					startup_message();
					
					GSM.update_signal_evaluation();
				}
				
				//----------------------
				// execute tasks every 10 minutes
				//----------------------
				++this.tick_600;
				if (this.tick_600 >= this.time_scale * 600)
				{
					this.tick_600 = 0;
					
					// Retries while the latitude string contains NULL, using one of gpsRetries per
					// attempt. When the count is exactly 0, the else branch prints once and moves
					// it to -1, after which neither branch acts.
					if (GV.isGPS && GV.moduleLocation_LAT.indexOf("NULL") >= 0 && GV.gpsRetries > 0)
					{
						GV.gpsRetries--;
						
						GPS_location.gps_loc = new GPS_location("");
						Thread th = new Thread(GPS_location.gps_loc);
						th.setPriority(Thread.NORM_PRIORITY);
						th.start();
					}
					else
					{
						if(GV.gpsRetries == 0)
						{
							GV.gpsRetries--;
							Diagnostics.System_out_println("3x failed to retreive GPS coordinates. Stopped trying.\r\n");
						}
					}
				}
				
				//----------------------
				// execute tasks every hour
				//----------------------
				++this.tick_3600;
				if (this.tick_3600 >= this.time_scale * 3600)
				{
					this.tick_3600 = 0;
					
					GSM.clear_sms_storage();
				}
				
				//----------------------
				// execute tasks every 24 hours
				//----------------------
				++this.tick_86400;
				if (this.tick_86400 >= this.time_scale * 86400)
				{
					this.tick_86400 = 0;
				}
				
				// A garbage collection is requested at the end of every call after start-up.
				System.gc();
			}
			else
			{
				// Run LED state 2 is shown during start-up and is replaced by 1 once round-up
				// begins.
				GPIO.set_status_leds("run", 2);
				
				if (!GV.power_down)
				{
					if (GV.ShowDebug)
					{
						Diagnostics.System_out_println(GV.ADC_ready + " - " + GV.params_loaded + " - " +
					               Startup.startup_init + " - " + GV.starting_up_rounding_up + "\r");
					}
				}
					
				// starting_up is cleared and starting_up_rounding_up set before round_up_startup
				// runs, so later calls take the main branch and this block is not entered again.
				if(GV.ADC_ready && GV.params_loaded &&
						Startup.startup_init && !GV.starting_up_rounding_up)
				{
					GV.starting_up = false;
					GV.starting_up_rounding_up = true;
					
					GPIO.set_status_leds("run", 1);
					
					// rounding up the setup
					Startup.round_up_startup();
				}
			}
		}
		catch (Exception ex1)
		{
			// Any exception ends the rest of this call; tick counters already incremented keep
			// their values and skipped sections run again on later calls. Throwable is caught as
			// well, since a throw escaping a TimerTask's run cancels its Timer.
			Diagnostics.System_out_println("Exception found in timer_0 run: "+ ex1.toString()+"\r");
		}
		catch (Throwable th)
		{
			// ignored so the timer keeps running
		}
	}
	
	private static void start_portal()
	{
		// A connection attempt starts only when not powering down, mobile data is on, error slot 4
		// is 0, no FTP, mail or HTTP send is active, and no attempt or open portal exists.
		// portal_try_connect is set before the thread starts, so calls made while it stays set do
		// nothing.
		if ((!GV.power_down && !GV.portal_try_connect && !GV.PortalOpen && (GV.ar_errors[4].equals("0")) && (!GV.ftpBusy)
	      	  && GV.mobileData.equalsIgnoreCase("True")) && !GV.sendingMail && !GV.sendingAPP)
		{
			Diagnostics.System_out_println("starting Portal TCP\r");
			GV.portal_try_connect = true;
			TCP_portal tcp_portal_start = new TCP_portal("start_portal");
			Thread th = new Thread(tcp_portal_start);
			th.setPriority(Thread.MAX_PRIORITY);
			th.start();
		}
	}
	
	public static void startup_message() throws InterruptedException
	{
		// Does its checks once, on the first call outside power down; the flag is set before any
		// RMS access, so a failure part way through is not retried. InterruptedException from the
		// sleeps reaches run's catch as an Exception.
		if (GV.startup_messages_checked || GV.power_down)
		{
			return;
		}
		
		GV.startup_messages_checked = true;
		Diagnostics.System_out_println("check startup messages\r");
		
		String ota_sms_nr = "";
		String ota_tcp_sms_nr = "";
		// messages for power down event
		if (RMS.read_record(1, "RMS_PWR_DWN").indexOf("true") >= 0)
		{
			// Record 1 of RMS_PWR_DWN containing true marks a power cycle; it is rewritten to
			// false, so the messages are queued once per power cycle.
			Diagnostics.System_out_println("send power cycle message\r");
			// Each RMS access here is separated by a sleep of twice rms_set_delay milliseconds.
			Thread.sleep(GV.rms_set_delay * 2);
			RMS.update_record(1, "false", "RMS_PWR_DWN");
			
			if(GV.startupMessage.equalsIgnoreCase("True"))
			{
				GV.settings_message_buffer.addElement("~power_up_mess~");
				GV.settings_message_buffer_time = GV.settings_message_buffer_time_val;
			}

			if(GV.remotePortal)
			{
				GV.portal_power_cycle_message = true;
			}
		}
		
		// SMS message after remote update 
		if (RMS.read_record(1, "RMS_OTA").indexOf("true") >= 0)
		{
			Diagnostics.System_out_println("send new configuration message\r");
			
			Thread.sleep(GV.rms_set_delay * 2);
			// For a configuration update, record 1 is the flag reset to false and record 2 the
			// requester's number, reset to null after reading.
			ota_sms_nr = RMS.read_record(2, "RMS_OTA");
			Thread.sleep(GV.rms_set_delay * 2);
			RMS.update_record(2, "null", "RMS_OTA");
			RMS.update_record(1, "false", "RMS_OTA");
			
			// send SMS confirmation for configuration file change
			if (ota_sms_nr.indexOf("TCP") < 0)
			{
				// A requester containing TCP gets no SMS; SMS entries are queued as
				// number||text||flag|| and re-arming sms_buffer_time starts the SMS countdown.
				GV.sms_buffer.addElement(ota_sms_nr + "||" + GV.moduleName + " configuration file updated" + "||true||");
				GV.sms_buffer_time = GV.sms_buffer_time_val;
			}
			
			if (GV.useAPP.equalsIgnoreCase("true"))
			{
				GV.Thread_put_http_text = "Configuration file updated" + "\r";
				Api.add_message_to_buffer("event", GV.Thread_put_http_text);
			}
		}
		
		// SMS and TCP message after firmware update via SMS/TCP
		if (RMS.read_record(3, "RMS_OTA").indexOf("true") >= 0)
		{
			// For a firmware update, record 3 is the flag, record 4 the previous firmware version
			// and record 5 the requester; all three are reset after reading.
			Diagnostics.System_out_println("send new firmware message\r");
			Thread.sleep(GV.rms_set_delay * 2);
			// send new firmware message
			ota_tcp_sms_nr = RMS.read_record(5,"RMS_OTA");
			
			GV.old_fw = RMS.read_record(4, "RMS_OTA");
			Thread.sleep(GV.rms_set_delay * 2);
			RMS.update_record(5, "null", "RMS_OTA");
			Thread.sleep(GV.rms_set_delay * 2);
			RMS.update_record(3, "false", "RMS_OTA");
			Thread.sleep(GV.rms_set_delay * 2);
			RMS.update_record(4, "null", "RMS_OTA");
			Thread.sleep(GV.rms_set_delay * 2);
			
			if (ota_tcp_sms_nr.indexOf("TCP") < 0)
			{
				GV.sms_buffer.addElement(ota_tcp_sms_nr + "||" + GV.moduleName + " firmware updated from: " + GV.old_fw + " to: " + GV.firmwareVersion +"||true||");
				GV.sms_buffer_time = GV.sms_buffer_time_val;
			}
			
			if(GV.remotePortal)
			{
				GV.portal_fotap_confirm = true;
			}
			
			if (GV.useAPP.equalsIgnoreCase("true"))
			{
				GV.Thread_put_http_text = "Firmware updated from: " + GV.old_fw + " to: " + GV.firmwareVersion + "\r";
				Api.add_message_to_buffer("event", GV.Thread_put_http_text);
			}
		}
		
		// modbus error message
		if (GV.modbusErrorMessage.length() > 0)
		{
			// The pending modbus error text is queued and then emptied, so it is not queued again.
			GV.settings_message_buffer.addElement(GV.modbusErrorMessage);
			GV.settings_message_buffer_time = GV.settings_message_buffer_time_val;
			GV.modbusErrorMessage = "";
		}
	}
	
	// flags the on hour passes and warns module to do some action on time
	public static boolean check_hour_passed()
	{
		// Returns true only for a call that sees minute 0 right after a call that saw minute 59,
		// so it needs calls at least once a minute. For example, calls at 9:59 and 10:00 return
		// false then true, and a second call at 10:00 returns false because preMinute is then 0.
		Calendar cal = Calendar.getInstance();
		
		int this_mnt = cal.get(Calendar.MINUTE);
		int this_hr = cal.get(Calendar.HOUR_OF_DAY);
        
		if( (this_mnt == 00) && (GV.preMinute == 59) && !GV.hourPassed )
		{
			GV.hourPassed = true;
			Diagnostics.System_out_println("Hour passed: " + this_hr + "\r");
		}
		else
		{
			GV.hourPassed = false;
		}
		
		GV.preMinute = this_mnt;
		
		return GV.hourPassed;
	}
	
	// flags the on day passes and warns module to do some action on time
	public static boolean check_day_passed()
	{
		// flags the new day
		Calendar cal = Calendar.getInstance();
		// Same scheme on hours: true only for a call seeing hour 0 right after one that saw hour
		// 23. From run it is called once per 60 calls, so consecutive calls must fall in
		// neighbouring hours for the roll-over to be seen.
		int this_hr = cal.get(Calendar.HOUR_OF_DAY);
		
		if( (this_hr == 00) && (GV.preHour == 23) && !GV.dayPassed )
		{
			GV.dayPassed = true;
			Diagnostics.System_out_println("Day passed\r");
			// On each day roll-over it also logs module info and tries to open the first socket.
			Functions.module_info_string();
			// set the device time (once per day)
			if(!GV.settingTime && GV.gsm_connected && !GV.moduleIsTesting && (!GV.PortalOpen && !GV.portal_try_connect)
					&& GV.radioAccesTechnology != 0 && GV.radioAccesTechnology != 1)
			{
				// The time is set on its own thread only when the modem is connected, no time
				// setting or portal activity is under way, the module is not testing, and
				// radioAccesTechnology is neither 0 nor 1.
				Set_time.timeSet = new Set_time();
				Thread th = new Thread(Set_time.timeSet);
				th.setPriority(Thread.NORM_PRIORITY);
				th.start();
			}
			
			//Try open sockets
			GSM.open_first_socket();
		}
		else
		{
			GV.dayPassed = false;
		}
		
		GV.preHour = this_hr;
		
		return GV.dayPassed;
	}
	
	// alter the one shot digital outputs to low( 0 ) when their time has passed
	private static void process_one_shots()
	{
		// one shot digital out
		for(int i = 0; i < GV.nr_do; i++)
		{
			// Outputs with a negative ar_doOneShotTime are skipped even when flagged as one-shot.
			if (GV.ar_doOneShot[i] && GV.ar_doOneShotTime[i] >= 0)
			{
				//calculate time in stop
				long elapsedTime = System.currentTimeMillis(); 
				// Elapsed time is wall clock since ar_doDelayTimestamp, truncated to whole
				// seconds. For example, 10,400 ms gives 10 and ends a 10 s shot, while 9,999 ms
				// gives 9 and waits.
				elapsedTime = elapsedTime - GV.ar_doDelayTimestamp[i];
				elapsedTime = elapsedTime / 1000;
				
				// The remaining time is printed on every call while a shot is active.
				Diagnostics.System_out_println("DO" + (i + 1) + " shot ended in: " + (GV.ar_doOneShotTime[i] - elapsedTime) + " sec\r\n");
				
				if (elapsedTime >= GV.ar_doOneShotTime[i])
				{
					// The output is driven low and the one-shot cleared before any notice, so
					// expiry is handled on one call only.
					GV.ar_doStatus[i] = 0;
					GV.ar_doOneShot[i] = false;
					
					GPIO.set_digital_outputs();
					
					if(GV.oneshot__fall_answer[i])
					{
						// The SMS reads name = fall text, or name = 0 when the text is empty,
						// followed by after N seconds; the sender is cleared once the SMS is
						// queued.
						String answer_SMS = GV.ar_doName[i] + " = ";
						if(GV.ar_doFallMessageText[i].length() > 0)
						{
							answer_SMS = answer_SMS + GV.ar_doFallMessageText[i];	
						}
						else
						{
							answer_SMS = answer_SMS + "0";
						}
						
						answer_SMS = answer_SMS + " after " + GV.ar_doOneShotTime[i] + " seconds";
						
						GV.sms_buffer.addElement(GV.ar_doOneShotSender[i]+"||"+GV.moduleName+" " + answer_SMS + "||false||");
						GV.sms_buffer_time = GV.sms_buffer_time_val;
					}
					GV.ar_doOneShotSender[i] = "";
					
					if (GV.useAPP.equalsIgnoreCase("true"))
					{
						GV.Thread_put_http_text = GV.ar_doName[i] + " " + GV.ar_doFallMessageText[i] + "\r";
						// The app event uses the fall text even when it is empty.
						Api.add_message_to_buffer("event", GV.Thread_put_http_text);
					}
					
					if(GV.remotePortal && GV.PortalOpen && GV.mobileData.equalsIgnoreCase("True"))
					{
						// IOCHANGE carries the output number counted from 1 and its new status,
						// which is 0 here.
						String tmp_sms_text = "~~IOCHANGE~~" + GV.imei +"~~" + "||" + "do" + "||" + (i + 1) + "||" + GV.ar_doStatus[i] + "||~~";
						
						GV.tcp_buffer.addElement(tmp_sms_text);
						GV.tcp_buffer_time = GV.tcp_buffer_time_val;
						
						if(GV.oneshot__fall_answer[i])
						{	
							String answer_SMS = GV.ar_doName[i] + " = ";
							if(GV.ar_doFallMessageText[i].length() > 0)
							{
								answer_SMS = answer_SMS + GV.ar_doFallMessageText[i];	
							}
							else
							{
								answer_SMS = answer_SMS + "0";
							}
							
							answer_SMS = answer_SMS + " after " + GV.ar_doOneShotTime[i] + " seconds";
							
							// The same answer text is rebuilt here and turned into a JSON alert
							// event for the portal.
							String json_event = TCP_portal.event_to_json(answer_SMS);
						
							String tmp_sms_text_ev = "~~INSERTEVENT~~" + GV.imei +"~~" + json_event + "~~alert" + "~~";
							
							GV.tcp_buffer.addElement(tmp_sms_text_ev);
							GV.tcp_buffer_time = GV.tcp_buffer_time_val;
						}
					}
					
				}
			}
		}
		
		/// extension do shot
		for(int ext_nr = 0; ext_nr < GV.nr_extensions; ext_nr++)
		{	
			// check if the extension is a 4DO
			if(GV.extensionType[ext_nr].indexOf("GSM-PRO-4DO") >= 0)
			{
				// get the extension position in extension array
				int ext_dev_pozition = Extensions.get_modulepos_by_modbus_address(GV.extensionAddress[ext_nr], "GSM-PRO-4DO");
				
				// loop through the extension DO
				for(int i = 0; i < 4; i++)
				{
					// Extension shots count down one unit per call rather than by clock, in the
					// column ext_dev_pozition found from the extension's modbus address and type.
					// This loop only reports the expiry; it writes no output itself.
					if(GV.ext_4do_one_shot_time[i][ext_dev_pozition] > 0)
					{
						--GV.ext_4do_one_shot_time[i][ext_dev_pozition];
						
						// Notices go out only on the call where the count reaches exactly 0 and
						// only while the portal is open; otherwise the expiry is not reported.
						if(GV.ext_4do_one_shot_time[i][ext_dev_pozition] == 0)
						{
							// remotePortal
							if(GV.remotePortal && GV.PortalOpen && GV.mobileData.equalsIgnoreCase("True"))
							{
								String tmp_sms_text = "~~EXTIOCHANGE~~" + GV.imei +"~~" + "||" + "extdo" + "||" + (i + 1) + "||" + ext_nr + "||" + GV.extensionAddress[ext_nr] + "||0||~~";
								
								// EXTIOCHANGE reports output i+1 of extension index ext_nr at its
								// address with status 0.
								GV.tcp_buffer.addElement(tmp_sms_text);
								
								String answer_SMS;
								// A null name falls back to DOn, and a null or empty fall message
								// to 0.
								answer_SMS = GV.ext_4do_io_name[i][ext_dev_pozition] == null ? "DO"+(i+1) : GV.ext_4do_io_name[i][ext_dev_pozition];
								answer_SMS = answer_SMS + " = ";
								
								if(GV.ext_4do_confirm_fall_message[i][ext_dev_pozition] != null)
								{
									if(GV.ext_4do_confirm_fall_message[i][ext_dev_pozition].length() > 0)
									{
										answer_SMS = answer_SMS + GV.ext_4do_confirm_fall_message[i][ext_dev_pozition];	
									}
									else
									{
										answer_SMS = answer_SMS + "0";
									}
								}
								else
								{
									answer_SMS = answer_SMS + "0";
								}
								
								answer_SMS = answer_SMS + " after " + GV.ext_4do_last_one_shot_time[i][ext_dev_pozition] + " seconds on address " + GV.extensionAddress[ext_nr];
								
								// event for the tcp portal
								String json_event = TCP_portal.event_to_json(answer_SMS);
							
								String tmp_sms_text_ev = "~~INSERTEVENT~~" + GV.imei +"~~" + json_event + "~~alert" + "~~";
								
								GV.tcp_buffer.addElement(tmp_sms_text_ev);
								GV.tcp_buffer_time = GV.tcp_buffer_time_val;
							}
						}
						
						// Printed after the decrement, so the last line for a shot shows 0.
						Diagnostics.System_out_println("Extension DO" + (i + 1) + " shot ended in: " + (GV.ext_4do_one_shot_time[i][ext_dev_pozition]) + " sec\r\n");
					}
				}
			}
		}
			
	}
	
	// updates time stamp 
	public static synchronized void createTimeStamp()
	{
		try
		{
			// Being static synchronized, calls are serialized on the class, so the four stamps are
			// written together.
			Calendar cal = Calendar.getInstance();
			
			// only when error slot 1 is clear
			if (GV.ar_errors[1].equals("0"))
			{
				// Stamps are updated only when error slot 1 is 0; otherwise, or on an exception,
				// the previous strings stay.
				String lyear = Integer.toString(cal.get(Calendar.YEAR));
				
				// Calendar.MONTH counts from 0, hence the +1; each part is zero-padded to two
				// digits, so month index 2 becomes 03 and hour 7 becomes 07.
				String lmonth = Integer.toString(cal.get(Calendar.MONTH) + 1);
				if (lmonth.length() == 1)
				{
					lmonth = "0" + lmonth;
				}
				
				String lday = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
				if (lday.length() == 1)
				{
					lday = "0" + lday;
				}
				
				String lhour = Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
				if (lhour.length() == 1)
				{
					lhour = "0" + lhour;
				}
				
				String lmin = Integer.toString(cal.get(Calendar.MINUTE));
				if (lmin.length() == 1)
				{
					lmin = "0" + lmin;
				}
				
				String lsec = Integer.toString(cal.get(Calendar.SECOND));
				if (lsec.length() == 1)
				{
					lsec = "0" + lsec;
				}
				
				// Four forms are written: date and time separated by a space, the ISO form with T,
				// date only, and time only.
				GV.fullTimeStamp = lyear + "-" + lmonth + "-" + lday + " " + lhour + ":" + lmin + ":" + lsec;
				GV.ISO_fullTimeStamp = lyear + "-" + lmonth + "-" + lday+ "T" + lhour + ":" + lmin + ":" + lsec;
				GV.dateStamp = lyear + "-" + lmonth + "-" + lday;
				GV.timeStamp = lhour + ":" + lmin + ":" + lsec;
			}
		}
		catch(Exception e)
		{
			// ignored, time stamps keep their previous values
		}
	}
}
