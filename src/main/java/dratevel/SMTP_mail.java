/*
 * Drains the shared queue of outgoing mail records when run on a thread, sending each one as an
 * HTTP form post to a relay URL and uploading any named attachment by FTP. Each queued record is a
 * "||"-separated string that run splits into fields, pads to eight and passes to send_tls_email,
 * which calls upload_smtp_attachment when an attachment is named. Results feed other shared GV
 * queues: SMS notices go to sms_buffer and failure events go to log_buffer. GV flags mark that a
 * drain is in progress and are reset when it ends.
 */
package dratevel;

import app.URLEncoder;

import files.RMS;
import files.WriteFile;

import hardware.WatchDog;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import main.Diagnostics;
import main.GV;

public class SMTP_mail implements Runnable {

	/**
	 * Set while the retry loop for one record runs, alongside GV.sendingMail; unlike the GV flag
	 * it is not reset if an exception escapes the loop.
	 */
	public static boolean sendingMail = false; 
	public SMTP_mail(){

	}

	public void run(){
		boolean mail_ok = false;

		// Both flags stay raised for the whole drain and are lowered only in the finally block, so
		// other code can see that the queue is being emptied.
		GV.clearing_buffer = true;
		GV.mail_buffer_clear = true;	

		Diagnostics.System_out_println("clearing mail buffer" + "\r");
		// The queue is copied and then emptied, so records added during sending stay queued for
		// the next run; records that fail are not put back.
		String[] buffer_values = new String [GV.mail_buffer.size()];//number of queued mails
		GV.mail_buffer.copyInto(buffer_values);		
		try{
			GV.mail_buffer.removeAllElements();

			if (GV.mobileData.equalsIgnoreCase("True")){
				for (int i=0; i<buffer_values.length; i++){				
					String mailString = buffer_values[i];			
					String[] fields = split(mailString, "||");				

					if (fields.length==6)
						fields = split(mailString + "||false||null", "||");

					// A record is sent only if its address contains both "@" and "." and its
					// subject is longer than two characters; any other record is dropped silently.
					if (fields[1].indexOf("@")>=0 && fields[1].indexOf(".")>=0 && fields[2].length()>2){

						sendingMail = true;
						GV.sendingMail = true;
						//send mail
						// If it fails, try 3 times
						int mail_send_try = 1;
						// At most three attempts are made. An attempt made while
						// GV.connecting_gprs is set, or when the connection cannot be opened,
						// counts as failed without posting.
						while (mail_send_try<4){
							mail_ok = false;
							if (!GV.connecting_gprs){
								if (Connect_gprs.open_internet_connection())
									mail_ok = send_tls_email(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6], fields[7]);
							}
							if (mail_ok){
								break;
							}
							Diagnostics.System_out_println("Mail failed, try again: " + mail_send_try + "\r");
							mail_send_try++;
						}
						sendingMail = false;
						if (!mail_ok){
							Diagnostics.System_out_println("mail failed..." + "\r");
							// The notify field holds the literal text "null" when no one is to be
							// told, so any other value is treated as an SMS target.
							if (fields[7].indexOf("null")<0){
								Diagnostics.System_out_println("notify mail failed on request to: " + fields[7] + "\r");
								GV.sms_buffer.addElement(fields[7] +"||" + GV.moduleName + ": Failed to send mail" + "||" + "false||");
								// Restarting the SMS buffer timer is done after every enqueue,
								// both here and after a successful send.
								GV.sms_buffer_time = GV.sms_buffer_time_val;
							}
							if (GV.logEvents.equalsIgnoreCase("true") && !GV.EventLogFullDetected){
								GV.log_buffer.addElement("event_log"+ "||" + " - mail failed" + "||");
								GV.log_buffer_time = GV.log_buffer_time_val;		
							}
						}
					}
				}
			}
			else{
				Diagnostics.System_out_println(GV.data_disabled_message);
			}
		}
		catch(Exception e){
			Diagnostics.System_out_println("Exception found in smtp_mail run: " + e.toString() + "\r");
		}
		finally{
			GV.sendingMail = false;
			GV.clearing_buffer = false;
			GV.mail_buffer_clear = false;
			// A pending power-down waits on power_down_mail; clearing it here lets the shutdown
			// continue even if sending failed.
			if (GV.power_down)
				GV.power_down_mail = false;
		}		
	}

	 public static boolean send_tls_email(String from, String address, String subject, String message, String AttExt, String AttPath, String clear_log_after_send, String notify) throws IOException{
		// A trailing comma from a joined recipient list is stripped so the relay does not get an
		// empty last address.
		if (address.endsWith(","))
			address = address.substring(0, address.length()-1);

		boolean mail_send = false;
		
		// For either of these two fixed server names, the stored user, password and port are
		// blanked and a fixed sender is used before posting.
		if (GV.smtpServer.equalsIgnoreCase("contaclip") || GV.smtpServer.equalsIgnoreCase("Conta-Clip")){
			GV.smtpUser = "";
			GV.smtpPass = "";
			GV.smtpPort = "";
			GV.smtpFrom = "noreply@sender.example";
		}

		String post_body = 	"server=" + URLEncoder.encode(GV.smtpServer, "UTF-8") + 
					"&user=" + URLEncoder.encode(GV.smtpUser, "UTF-8") + 
					"&pass=" + URLEncoder.encode(GV.smtpPass, "UTF-8") + 
					"&port=" + URLEncoder.encode(GV.smtpPort, "UTF-8") + 
					"&sender=" + URLEncoder.encode(GV.smtpFrom, "UTF-8") + 
					"&tls=" + URLEncoder.encode(GV.smtpTLS, "UTF-8") + 
					"&to=" + URLEncoder.encode(address, "UTF-8") + 
					"&subject=" + URLEncoder.encode(subject, "UTF-8") +
					"&mailMsg=" + URLEncoder.encode(message, "UTF-8") +
					"&att=" + URLEncoder.encode(GV.imei + "-" + AttExt, "UTF-8");

			String result = HTTP_request.http_post(post_body, GV.http_URL_smtp);
			
			// Success means only that the relay's reply contains "OK" somewhere; the attachment
			// upload below runs whether or not that is true.
			if (result.indexOf("OK")>=0)
				mail_send = true;

			if (!AttExt.equals("null")){
				upload_smtp_attachment(AttPath, AttExt, clear_log_after_send);
			}

			Diagnostics.System_out_println(result+ "\r");

			if (mail_send && !notify.equalsIgnoreCase("null")){
				GV.sms_buffer.addElement(notify +"||" + GV.moduleName + " email sent to: " + address + "||" + "false||");
				GV.sms_buffer_time = GV.sms_buffer_time_val;
			}

		return mail_send;
	}

	public static boolean upload_smtp_attachment(String path, String AttExt, String clear_log_after_send) throws IOException {
			
		WatchDog.kickWatchdog();
		
	   	FtpClient.open(GV.ftpServer, GV.ftpUser_ota_config, GV.ftpPass_ota_config);
		
		String result = FtpClient.putFile(path + "/" + AttExt, GV.ftpPath_ota_config + "/att/" + GV.imei + "-" + AttExt, 0x01);
		Diagnostics.System_out_println("ftp response: " + result + " \r");
		// FTP reply code 226 marks a completed transfer; the log clearing below is done only when
		// it is present.
		if (result.indexOf("226")<0){
			Diagnostics.System_out_println("Upload failed! " + "\r");
		}
		else{
			Diagnostics.System_out_println("Upload succesful! " + "\r");
			if (clear_log_after_send.indexOf("true")>=0){
				
				// Cleared after being sent - inc full flag too
				if (AttExt.indexOf("event")>=0){
					RMS.update_record(1, "false", "RMS_LOG_NOTI");
					RMS.update_record(2, "false", "RMS_LOG_NOTI");
					WriteFile.WriteFile("eeprom", "eep_eventLog.txt", "", false);
					GV.EventLogFullDetected = false;
				}

				if (AttExt.indexOf("ai")>=0){
					RMS.update_record(3, "false", "RMS_LOG_NOTI");
					RMS.update_record(4, "false", "RMS_LOG_NOTI");
					WriteFile.WriteFile("eeprom", "eep_aiLog.txt", "", false);
					GV.AiLogFullDetected = false;
				}
			}
		}

		FtpClient.close();
		return false;
	}

	 public static String getMachineAddress(String address) {
		int idx, idx2;
		String name;	
	
		name = address;
		idx = name.indexOf('<');
		idx2 = name.indexOf('>', idx + 1);
		if (idx != -1 && idx2 != -1) {
			return (name.substring(idx + 1, idx2));
		}
		idx = name.indexOf('(');
		idx2 = name.indexOf(')', idx + 1);
		if (idx != -1 && idx2 != -1) {
			return (name.substring(0, idx).trim());
		}
		idx = name.indexOf('"');
		idx2 = name.indexOf('"', idx + 1);
		if (idx != -1 && idx2 != -1) {
			return (name.substring(0, idx).trim());
		}
		return (name);
	}

	 public static String getRandomString() {
		// Joins the current time and a random integer, each in base 36, with a dot.
		return (Long.toString(System.currentTimeMillis(), 36) + "." + Integer
			.toString(Math.abs(new Random().nextInt()), 36));
	}

	/**
	 * Splits at every delimiter, keeping empty fields: "a||||b" gives "a", "" and "b", and input
	 * with no delimiter gives a one-element array.
	 */
	private static String[] split(String input, String delimiter){
	        Vector<String> node = new Vector<String>();  

		String[] stringArray = null;
		try{
			// Decompose string at each delimiter
			int index = input.indexOf(delimiter);   
			while(index >= 0){
				node.addElement( input.substring(0, index) );  
				input = input.substring(index + delimiter.length());   
				index = input.indexOf(delimiter);
			}           
		
			node.addElement(input);

			// Convert vector to array
			stringArray = new String[node.size()];
			if (node.size ()>0){
				for (int s=0; s<node.size(); s++){
					stringArray[s] = node.elementAt(s);
				}
			}
		}
		catch(Exception e){
			Diagnostics.System_out_println("Exception found in FileHandler split: " + e.toString() + "\r");
		}
		finally{
			return stringArray;
		}
	}

}
