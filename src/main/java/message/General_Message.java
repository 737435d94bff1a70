/*
 * Sends the module's general messages to the configured users. run takes a snapshot of the
 * settings message buffer, empties it and passes each item to sendSettingsTab, with the clearing
 * flags held true until the finally block. sendSettingsTab expands the markers "~peri_mess~" and
 * "~power_up_mess~" into text prefixed by the module name. It queues one SMS per user without '@'
 * and joins the '@' users into one comma-separated mail, and it may also post the text to the app
 * API and the remote portal. checkPeriodical compares the clock with the daily, weekly or monthly
 * schedule and queues "~peri_mess~" once per send hour.
 */
package message;

import app.Api;

import hardware.GPIO;

import java.util.Calendar;

import main.Diagnostics;
import main.GV;

import modbus.Extensions;

import dratevel.TCP_portal;

public class General_Message implements Runnable
{
	
	
	public void run(){
		GV.clearing_buffer=true;
		GV.settings_message_buffer_clear = true;
		Diagnostics.System_out_println("clearing settings message buffer\r");
		// Works from a copy, so the shared buffer can be emptied before sending, and items queued
		// while sending wait for a later run.
		String[] to_send=new String[GV.settings_message_buffer.size()];
		GV.settings_message_buffer.copyInto(to_send);
		
		try
		{
		    GV.settings_message_buffer.removeAllElements();
	     	for(int i=0; i<to_send.length;i++){
	     		sendSettingsTab(to_send[i]);
	     	}
		}
		catch(Exception e){
			Diagnostics.System_out_println("Exception found in settings_messages run: "+e.toString()+"\r"); 
			}
		catch(Throwable ee){
		}
		
		finally{
			
			GV.clearing_buffer=false;
			GV.settings_message_buffer_clear = false;
			// During power down, this marks that the pending messages have been handed to the
			// buffers.
			if(GV.power_down){
				GV.power_down_handled=true;
			}
		}
	}

	
	

	public static void sendSettingsTab(String tab){
		boolean send_mail=false;
		String mail_list="";
		boolean periodicals_io=false;
		// text keeps the message without the module name; it is what goes to the app API.
		String text = tab;
		boolean periodical = false;
		boolean power_up = false;
		
		// The marker is replaced only when periodicalMessage is on.
		if(tab.equals("~peri_mess~")){
			periodical=true;
			if(GV.periodicalMessage){
				tab=GV.moduleName+"\r"+GV.periodicalMessageText;
				text = GV.periodicalMessageText;
				if(GV.periodicalAddIOStat){
					periodicals_io=true;
				}
			}
		}
		if(tab.equals("~power_up_mess~")){
			power_up = true;
			tab=GV.moduleName+"\r"+GV.startupMessageText;
			text = GV.startupMessageText;
			if(GV.remotePortal){
				// This flag lets only the first power-up message reach the portal.
				if(GV.sent_power_up_message_csv==false){
					GV.sent_power_up_message_csv = true;
					String msgEvent = TCP_portal.event_to_json(GV.startupMessageText);
					String msgTcp = "~~INSERTEVENT~~"+GV.imei+"~~"+msgEvent+"~~alert~~";
					GV.tcp_buffer.addElement(msgTcp);
					GV.tcp_buffer_time=GV.tcp_buffer_time_val;
				}
			}
		}
		
		for(int i=0; i<GV.nrgeneralMessageUsers; i++){
			// Users without '@' get an SMS; with periodicals_io the IO status is appended and
			// extension status is requested for that user.
			if(GV.generalMessageUser[i].indexOf("@")<0){
				if(periodicals_io){
					GV.sms_buffer.addElement(GV.generalMessageUser[i]+"||"+tab+"\r"+GPIO.get_rall_IOStatus("")+"||"+true+"||");
					Extensions.get_all_extension_status(true, GV.generalMessageUser[i]);
				}
				else{
					GV.sms_buffer.addElement(GV.generalMessageUser[i]+"||"+tab+"||"+true+"||");
				}
				if(GV.power_down){
					GV.power_down_sms=true;
				}
				GV.sms_buffer_time=GV.sms_buffer_time_val;
			}
			else{
				if(GV.generalMessageUser[i].indexOf("@")>=0){
					send_mail=true;
					// Every address is followed by a comma, so "a@x" and "b@y" give "a@x,b@y,".
					if(mail_list.indexOf("@")>=0){
						mail_list+=GV.generalMessageUser[i]+",";
					}
					else{
						mail_list=GV.generalMessageUser[i]+",";
					}
				}
			}
		}
		if(GV.useAPP.equalsIgnoreCase("true") && GV.mobileData.equalsIgnoreCase("True")){
			if(GV.power_down){GV.power_down_http=true;}
			// Text of two characters or fewer is not posted.
			if(text.length()>2){
				
				GV.Thread_put_http_text = text;
				Api.add_message_to_buffer("event", GV.Thread_put_http_text);
			}
		}
		if(send_mail){
			// Each enabled log goes as its own mail, naming an eeprom file.
			if(periodical){
				if(GV.periodicalAddEVLog){
					GV.mail_buffer.addElement(GV.smtpFrom+"||"+mail_list+"||"+GV.smtpDefaultSubject+"||"+"Periodical Log File"+"||"+"eep_eventLog.txt"+"||eeprom||"+true+"||null||");
				}
				if(GV.periodicalAddAILog){
					GV.mail_buffer.addElement(GV.smtpFrom+"||"+mail_list+"||"+GV.smtpDefaultSubject+"||"+"Periodical Log File"+"||"+"eep_aiLog.txt"+"||eeprom||"+true+"||null||");
				}
			}
			if(GV.power_down){
				// Setting power_up lets a periodical tab still send its mail through the last
				// branch while powering down.
				power_up=true;
				GV.power_down_mail=true;
			}
			// strip the trailing comma
			mail_list = mail_list.substring(0,mail_list.length()-1);
			// While periodicalMessage is on, every mail takes this branch; IO and extension status
			// are added only for a periodical tab with periodicalAddIOStat.
			if(GV.periodicalMessage){
				if(periodicals_io){
					String powerLog = Extensions.get_all_extension_status(false, "");
					String mail_text = tab+"\r\n"+GPIO.get_rall_IOStatus("")+"\r"+powerLog;
					GV.mail_buffer.addElement(GV.smtpFrom+"||"+mail_list+"||"+GV.smtpDefaultSubject+"||"+mail_text+"||"+
							"null||null||false||null||");
				}
				else{
					GV.mail_buffer.addElement(GV.smtpFrom+"||"+mail_list+"||"+GV.smtpDefaultSubject+"||"+tab+"||"+
							"null||null||false||null||");
				}
			}
			else if(power_up || !periodical){
				GV.mail_buffer.addElement(GV.smtpFrom+"||"+mail_list+"||"+GV.smtpDefaultSubject+"||"+tab+"||"+
						"null||null||false||null||");
			}
			
			GV.mail_buffer_time=GV.mail_buffer_time_val;
		}
	}
	
	public static void checkPeriodical(){
		Calendar rightNow = Calendar.getInstance();
		int minute = rightNow.get(Calendar.MINUTE);
		int hour = rightNow.get(Calendar.HOUR_OF_DAY);
		
		if(GV.periodical && GV.periodicMessageSend==false){
			int year = rightNow.get(Calendar.YEAR);
			if(year<GV.buidYear){
				GV.ar_errors[1] = "1";//system clock is older than the build year
			}

			// dailyTime is "H:MM" or "HH:MM", so "7:05" gives hour 7 and minute 5; the weekly and
			// monthly checks use the same time.
			int colonIndex = GV.dailyTime.indexOf(":");
			int hourDaily = Integer.parseInt(GV.dailyTime.substring(0,colonIndex));
			int minuteDaily = Integer.parseInt(GV.dailyTime.substring(colonIndex+1,colonIndex+3));
			// Any schedule that matches sets send; at 7:05 the window covers minutes 5 to 8 of
			// hour 7.
			boolean send = false;

			if(GV.daily.equalsIgnoreCase("true")){
				if(minute>=minuteDaily && minute<=minuteDaily+3){ //gives a 3 minutes range inside which the hour needs to be calculated
					if(hour==hourDaily){
						send=true;
					}
				}
			}
			if(GV.weekly.equalsIgnoreCase("true")){
				// DAY_OF_WEEK counts Sunday as 1 and Saturday as 7, so weeklyDay must use that
				// numbering.
				int weekday_today = rightNow.get(Calendar.DAY_OF_WEEK);
				int weekday_weekly = Integer.parseInt(GV.weeklyDay);
				if(minute>=minuteDaily && minute<=minuteDaily+3){ //gives a 3 minutes range inside which the hour needs to be calculated
					if(hour==hourDaily){
						if(weekday_today==weekday_weekly){
							send=true;
						}
					}
				}
			}
			if(GV.monthly.equalsIgnoreCase("true")){
				int monthDay_today = rightNow.get(Calendar.DATE);
				int monthDay_monthly = Integer.parseInt(GV.monthlyDay);
				if(minute>=minuteDaily && minute<=minuteDaily+3){ //gives a 3 minutes range inside which the hour needs to be calculated
					if(hour==hourDaily){
						if(monthDay_today==monthDay_monthly){
							send=true;
						}
					}
				}
			}

			if(send==true && GV.periodicMessageSend==false){
				// Nothing is queued during startup, so a later call inside the window can still
				// send.
				if(!GV.starting_up){
					GV.periodicMessageSend=true;
					GV.periodicalSend_hour=hour;
					GV.settings_message_buffer.addElement("~peri_mess~");
					GV.settings_message_buffer_time=GV.settings_message_buffer_time_val;
				}
			}
		}
		else{
			// re-arm once the send hour has passed, also across midnight
			if((hour>GV.periodicalSend_hour+1 || hour<GV.periodicalSend_hour) && GV.periodicMessageSend){
				// A send at hour 7 stays blocked through hours 7 and 8 and re-arms at 9, or after
				// midnight at hours 0 to 6; a send at 23 re-arms at 0.
				GV.periodicMessageSend=false;
				GV.periodicalSend_hour=0;
			}
		}
	}
}
