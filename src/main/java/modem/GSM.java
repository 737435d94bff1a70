/*
 * Queries and drives the cellular modem with AT commands on the shared GV.GlobalAtc channel,
 * keeping SIM, registration, roaming, signal and carrier state in GV fields that other code reads.
 * check_gsm_connection does a one-shot registration check, while check_gsm_connection_status is
 * the recurring monitor: it tracks SIM presence, turns registration changes into log and API
 * events, drives the status LED and connection-loss digital outputs, and resets the device after
 * too many failed checks. update_signal_evaluation averages four signal readings and calls
 * switch_network to cycle the radio access setting when reception stays weak. open_first_socket
 * brings up the mobile-data bearer after (re)registration.
 */
package modem;

import app.Api;

import com.cinterion.io.ATCommand;

import files.WriteFile;

import hardware.GPIO;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import main.Diagnostics;
import main.GV;
import main.Shutdown;

import dratevel.TCP_portal;

public class GSM {
	
	public static boolean check_gsm_connection(){
		
		boolean connection = false;
		try{
		    Thread.sleep(50);
			String response = GV.GlobalAtc.send("AT+CREG?"+'\r');
			Thread.sleep(50);
			// The error code is preset to "2" so that a short or unparsable reply, or an
			// exception, leaves it marking "not registered".
			GV.ar_errors[4] = "2";
			String status;
			// Takes the single character after the first comma, e.g. "+CREG: 0,1" gives "1". With
			// no comma, indexOf returns -1 and the first character of the reply is taken, which
			// never matches.
			status = response.substring(response.indexOf(',')+1,response.indexOf(',')+2);
			
			// In the standard +CREG reply, 1 means registered on the home network and 5 means
			// registered while roaming.
			if ((status.equals("1"))||(status.equals("5"))){
				GV.ar_errors[4] = "0";
				connection = true;
				
				if ((GV.modemType.indexOf("ELS") >= 0) && (GV.mobileData.equalsIgnoreCase("True"))){
					open_first_socket();
				}
				
			}

		}
		
		catch(Exception e) {Diagnostics.System_out_println("Exception found in GSM check_gsm_connection: "+e.toString()+"\r");}
		finally{
			// The return inside finally discards any exception, so a failed query still yields
			// false and stores it in GV.gsm_connected.
			GV.gsm_connected = connection;
			return connection;
			
		}

	}
	
	//------------------------------------------------------------------------------------------------

	public static boolean check_gsm_connection_status(){
		
		boolean connection = false;
		String message_to_log = "";
		try{
			// The SIM check is skipped during startup. ar_errors[0] becomes "0" for a ready SIM
			// and "3" when the query errors.
			if (GV.starting_up == false){
				String response = GV.GlobalAtc.send("AT+CPIN?"+'\r');
				Thread.sleep(20);
				if (response.indexOf("READY") >= 0){
					GV.ar_errors[0] = "0";
				}else if (response.indexOf("ERROR") >= 0){
					if (GV.SIM_CARD_FOUND){
						Diagnostics.System_out_println("SIM CARD removed"+'\r');
						message_to_log = "event_log||" + " - SIM CARD removed" + "||";
						GV.SIM_CARD_FOUND = false;
					}
					GV.ar_errors[0] = "3";
				}else if (response.indexOf("SIM PIN") >= 0){
					// A PIN request after the SIM was marked missing means a card was inserted, so
					// the device restarts to run PIN entry again.
					if (GV.SIM_CARD_FOUND == false){
						Diagnostics.System_out_println("SIM CARD replaced, restarting for PIN code"+'\r');
						Shutdown.reset_device(true," - SIM CARD replaced: restart device");
					}
				}
			}
			
			// The registration reply is matched with separate substring tests, not else-if, so
			// each status value has its own block and later blocks can overwrite earlier state.
			// ar_errors[4] holds "0" registered, "2" searching or unregistered, "3" denied, "1"
			// roaming while not allowed.
			String response = GV.GlobalAtc.send("AT+CREG?"+'\r');
			Thread.sleep(20);
			
			if (response.indexOf(",0") >= 0){
				// Loss is logged only on the change from "0", so repeated calls while unregistered
				// add no events.
				if (GV.ar_errors[4].equals("0")){
					 Diagnostics.System_out_println("GSM connection lost-0"+'\r');
					 message_to_log = "event_log||" + " - GSM connection lost" + "||";
				}
				GV.ar_errors[4] = "2";
				connection = false;
			}
			if (response.indexOf(",1") >= 0){
				// The bearer is reopened only when the previous state was not registered.
				if (GV.ar_errors[4].indexOf("0") < 0){
					open_first_socket();
				}
				if (GV.ar_errors[4].equals("2")){
					 Diagnostics.System_out_println("GSM connection recovered-1"+'\r');
					 if (GV.messageDataLoss){
						GV.settings_message_buffer.addElement(GV.moduleName+" GSM connection recovered");
						GV.settings_message_buffer_time = GV.settings_message_buffer_time_val;
					}
					 message_to_log = "event_log||" + " - GSM connection recovered" + "||";
				}
				GV.gsm_not_connected = 0;
				GV.connectionAllowed = true;
				GV.ar_errors[4] = "0";
				connection = true;
			}
			if (response.indexOf(",2") >= 0){
				if (GV.ar_errors[4].equals("0")){
					 Diagnostics.System_out_println("GSM connection lost-2"+'\r');
					 message_to_log = "event_log||" + " - GSM connection lost" + "||";
				}
				GV.ar_errors[4] = "2";
				connection = false;
			}
			if (response.indexOf(",3") >= 0){
				if (GV.ar_errors[4].equals("0")){
					 Diagnostics.System_out_println("GSM connection lost-3"+'\r');
					 message_to_log = "event_log||" + " - GSM connection lost" + "||";
				}
				GV.ar_errors[4] = "3";
				connection = false;
			}
			if (response.indexOf(",4") >= 0){
				GV.ar_errors[4] = "2";
				connection = false;
			}
			// The else below belongs only to this test, so roaming is cleared on every reply
			// without ",5".
			if (response.indexOf(",5") >= 0){
				connection = true;
				GV.roaming = true;
				if (GV.roamingAllowed.trim().equalsIgnoreCase("True")){
					if (GV.ar_errors[4].indexOf("0") < 0){
						open_first_socket();
					}
					if (GV.ar_errors[4].equals("2")){
						 Diagnostics.System_out_println("GSM connection recovered-2"+'\r');
						 if (GV.messageDataLoss){
							if (GV.moduleIsRunning){
								GV.settings_message_buffer.addElement(GV.moduleName+" GSM connection recovered");
								GV.settings_message_buffer_time = GV.settings_message_buffer_time_val;
							}
						}
					}
					GV.gsm_not_connected = 0;
					GV.connectionAllowed = true;
					GV.ar_errors[4] = "0";
				}else{
					// Roaming while not allowed still returns true, but with ar_errors[4] at "1"
					// neither the loss nor the recovery output branch below runs.
					GV.connectionAllowed = false;
					GV.ar_errors[4] = "1";
				}
			}else{
				GV.roaming = false;
			}
			if (GV.ar_errors[4].equals("0")){
				GPIO.set_status_leds("comGreen",1);
			}
			
			// Counts failed checks only while the SIM is ready. E.g. with resetTimeMinutes 10, the
			// tenth consecutive failed call resets the device, provided the SIM is still marked
			// found.
			if (((response.indexOf(",1") < 0) && (response.indexOf(",5") < 0)) && (GV.ar_errors[0].equals("0"))){
				Diagnostics.System_out_println("GSM connection lost, restart in " + (GV.resetTimeMinutes-GV.gsm_not_connected) + " minutes"+'\r');
				GV.gsm_not_connected++;
				if (GV.gsm_not_connected >= GV.resetTimeMinutes){
					if ((GV.SIM_CARD_FOUND)&&(GV.ar_errors[0].equals("0"))){
						Diagnostics.System_out_println("No network connection for: " + GV.gsm_not_connected + " minutes, restarting");
					  	Shutdown.reset_device(true," - No network connection for: " + GV.gsm_not_connected + " minutes: restart device");
					}
				}
				
				GPIO.set_status_leds("comGreen",0);
				for (int i = 0; i < GV.nr_do; i++){
					// Outputs flagged for connection loss are set to 1 only if currently 0, so
					// each loss is reported to the API once.
					if (GV.ar_conn_loss_toggle[i].equalsIgnoreCase("True")){
						if (GV.ar_doStatus[i] == 0){
							Diagnostics.System_out_println("connection loss, set DO" + (i+1) + " to 1"+'\r');
							message_to_log = "event_log||" + " - connection loss, set DO" + (i+1) + " to 1" + "||";
							GV.ar_doStatus[i] = 1;
							GPIO.set_digital_outputs();
							if (GV.useAPP.equalsIgnoreCase("true")  && (GV.starting_up == false)){
								if (GV.messageDataLoss){
									Api.add_message_to_buffer("status", null);
									GV.Thread_put_http_text = GV.ar_doName[i] + " " + GV.ar_doMessageText[i]+": connection lost" + '\r';
									Api.add_message_to_buffer("event", GV.Thread_put_http_text);
								}
							}
						}
					}
				}
			}else if (GV.ar_errors[4].equals("0")){
				// Recovery mirrors the loss branch, returning flagged outputs from 1 to 0 and
				// sending the fall message text.
				for (int i = 0; i < GV.nr_do; i++){
					if (GV.ar_conn_loss_toggle[i].equalsIgnoreCase("True")){
						if (GV.ar_doStatus[i] == 1){
							Diagnostics.System_out_println("connection recovered, set DO" + (i+1) + " to 0"+'\r');
							message_to_log = "event_log||" + " - connection recovered, set DO to 0" + "||";
							GV.ar_doStatus[i] = 0;
							GPIO.set_digital_outputs();
							if (GV.useAPP.equalsIgnoreCase("true") && (GV.starting_up == false)){
								if (GV.messageDataLoss){
									Api.add_message_to_buffer("status", null);
									GV.Thread_put_http_text = GV.ar_doName[i] + " " + GV.ar_doFallMessageText[i]+": connection recovered" + '\r';
									Api.add_message_to_buffer("event", GV.Thread_put_http_text);
								}
							}
						}
					}
				}
			}
			
			GV.carrierName = get_carrier_name();
		}catch(Exception e) {Diagnostics.System_out_println("Exception found in GSM check_gsm_connection_status: "+e.toString()+"\r");}
		finally{
			// message_to_log holds only the last event assigned during this call, and an empty
			// string means nothing is logged.
			if (GV.logEvents.equalsIgnoreCase("true") && (message_to_log.length() > 3)){
				GV.log_buffer.addElement(message_to_log);
				GV.log_buffer_time = GV.log_buffer_time_val;
			}
			// Runs even after an exception, so the checking flag is always released and
			// gsm_connection_ok always set.
			GV.checking_connection = false;
			GV.gsm_connection_ok = connection;
			return connection;
			
		}

	}
	
	//------------------------------------------------------------------------------------------------
	
	public static void reconnect_operator(){
		// Uses its own ATCommand instance rather than the shared one. If the constructor throws,
		// release fails on null and that exception is ignored.
		ATCommand at = null;
		try{
			at = new ATCommand(false);
			// Per the standard, +COPS=2 deregisters and +COPS=0 returns to automatic operator
			// selection; the sleeps give the modem time to act.
			at.send("AT+COPS=2" + '\r');
			Thread.sleep(2000);
			at.send("AT+COPS=0" + '\r');
			Thread.sleep(5000);
		}catch(Exception e) {Diagnostics.System_out_println("Exception found in reconnect_operator: "+e.toString()+"\r");}
		finally{
			try{
				at.release();
			}catch(Exception e) {}
		}
	}
	
	//-------------------------------------------------------------------------------------------------
	
	public static int get_signal_strength(){
		
		int signalStrength = 0;
		try{
			String response = GV.GlobalAtc.send("AT+CSQ"+'\r');
			// Parses the rssi between ": " and the first comma of the +CSQ reply, e.g. "+CSQ:
			// 20,99" gives 20.
			signalStrength = Integer.parseInt(response.substring(response.indexOf(":") + 2,response.indexOf(",")));
			// Standard rssi runs 0 to 31, giving 0 to 93 percent; the "unknown" value 99 becomes
			// 297 and is clamped to 0 below.
			signalStrength*=3;//as percent
			if ((signalStrength > 100)||(signalStrength < 0)){
				signalStrength = 0;
			}
		}catch(Exception e) {signalStrength = 0;Diagnostics.System_out_println("Exception found in GSM get_signal_strength: "+e.toString()+"\r");}
		finally{
			return signalStrength;
		}

	}
	
	//-----------------------------------------------------------------------------------------------------------

	public static void update_signal_evaluation(){
		
		int signalStrength = get_signal_strength();
		
		Diagnostics.System_out_println("Signal strength: " + Integer.toString(signalStrength) + "\r");
		
		// The measurements form a four-slot ring buffer; the index wraps to 0 once it reaches 4.
		GV.gsm_signal_measurements[GV.gsm_signal_measurement_index++] = signalStrength;
		
		if (GV.gsm_signal_measurement_index >= 4){
			if (GV.gsm_signal_measurements_made == false){
				GV.gsm_signal_measurements_made = true;
				Diagnostics.System_out_println("Made all measerements\r");
			}
			GV.gsm_signal_measurement_index = 0;
		}
		// No average is taken until all four slots are filled once after a reset.
		if (GV.gsm_signal_measurements_made){
			int average = 0;
			for (int i = 0; i <4; i++){
				average += GV.gsm_signal_measurements[i]; 
			}
			average /= 4;
			// E.g. readings of 9, 6, 12 and 9 percent sum to 36 and average 9, which triggers a
			// switch. The buffer is cleared first so the next switch waits for four fresh
			// readings.
			if (average <= 10){
				GV.gsm_signal_measurement_index = 0;
				GV.gsm_signal_measurements_made = false;
				for (int i = 0; i <4; i++){
					GV.gsm_signal_measurements[i] = -1;
				}
				switch_network();
			}
		}
		
	}
	
	//----------------------------------------------------------------------------------
	public static void switch_network(){
		
		// ELS61 and ELS81 modems cycle through three settings (0 to 2 to 1 to 0); other modems
		// alternate between 0 and 1.
		boolean isELScase = (GV.modemType.indexOf("ELS61") >= 0)  || (GV.modemType.indexOf("ELS81") >= 0);
		
		try{
			
			// The portal is closed before each radio change, and this flag is set so a connected
			// message is sent once it reopens.
			GV.send_portal_connected_message = true;
			if (isELScase){
				if (GV.current_network_setting == 2){
					TCP_portal.TCP_close_portal("Switch network to: 2G");
					GV.current_network_setting = 1;
					GV.GlobalAtc.send("AT^SXRAT=0\r");
					Diagnostics.System_out_println("Switching to 2G" +'\r');
				}else if (GV.current_network_setting == 1){
					TCP_portal.TCP_close_portal("Switch network to: 4G");
					GV.current_network_setting = 0;
					GV.GlobalAtc.send("AT^SXRAT=6\r");
					Diagnostics.System_out_println("Switching to Auto" +'\r');
				} else{
					GV.current_network_setting = 2;
					TCP_portal.TCP_close_portal("Switch network to: 3G");
					GV.GlobalAtc.send("AT^SXRAT=2\r");
					Diagnostics.System_out_println("Switching to 3G" +'\r');
				}
			}else{
				if (GV.current_network_setting == 1){
					TCP_portal.TCP_close_portal("Switch network to: Auto");
					GV.current_network_setting = 0;
					GV.GlobalAtc.send("AT^SXRAT=1\r");
					Diagnostics.System_out_println("Switching to Auto" +'\r');
				}else{
					GV.current_network_setting = 1;
					TCP_portal.TCP_close_portal("Switch network to: 2G");
					GV.GlobalAtc.send("AT^SXRAT=0\r");
					Diagnostics.System_out_println("Switching to 2G" +'\r');
				}
			}

			// Persists the new setting so the chosen network mode survives a restart.
			WriteFile.WriteFile("eeprom","eep_network_type.txt",Integer.toString(GV.current_network_setting),false);
		}catch(Exception e) {
			Diagnostics.System_out_println("Error while switching network" +'\r');
		}
	}
	
	//-----------------------------------------------------------------------------------------------------------

	public static String get_carrier_name(){
		
		String carrier_name = "";
		try{
			String response = GV.GlobalAtc.send("AT+COPS?"+'\r');
			int first_quote = response.indexOf("\"");
			int last_quote = response.indexOf("\"",first_quote + 1);
			// Requires a non-empty quoted operator name; otherwise a placeholder name and access
			// technology -1 are stored.
			if (last_quote > (first_quote+1)){
				carrier_name = response.substring(first_quote+1,last_quote);
				// Reads the single digit after the third comma, e.g. "+COPS: 0,0,\"Op\",7" gives
				// 7.
				GV.radioAccesTechnology = Integer.parseInt(response.substring(nth(response,",",3) + 1,nth(response,",",3) + 2));
			}else{
				carrier_name = "NO CARRIER NAME";
				GV.radioAccesTechnology = -1;
			}
		}catch(Exception e) {Diagnostics.System_out_println("Exception found in GSM get_carrier_name: "+e.toString()+"\r");}
		return carrier_name;

	}
	
	//------------------------------------------------------------------------------------------

	public static boolean clear_sms_storage(){
		boolean cleared = false;
		try{
			GV.GlobalAtc.send("AT+CMGL=ALL\r");
			// Deletes message indices 1 to 25 one by one; the result is true unless a send throws.
			for (int i = 1; i < 26; i++){
				GV.GlobalAtc.send("AT+CMGD="+i+'\r');
				Thread.sleep(20);
			}
			
			
			cleared = true;
		}catch(Exception e) {Diagnostics.System_out_println("Exception found in GSM clear_sms_storage: "+e.toString()+"\r");}
		finally{
			return cleared;
		}

	}
	
	//-----------------------------------------------------------------------------------------------------
	
	public static void set_time(String gsmTimeString){
		try{
			Diagnostics.System_out_println("set time: " + gsmTimeString + '\r');
			String response = GV.GlobalAtc.send("AT+CCLK=\""+gsmTimeString+"\""+'\r');
			Thread.sleep(50);
			Diagnostics.System_out_println(response);
			// A successful clock set always ends in an orderly stop and device restart.
			if (response.indexOf("OK") >= 0){
				Diagnostics.System_out_println("reset device\r");
				Shutdown.prepare_stop();
				Shutdown.reset_device(true,"null");
			}
		}catch(Exception e) {Diagnostics.System_out_println("Exception found in gsm check_http_time: "+e.toString()+"\r");}
	}
	
	//--------------------------------------------------------------------------------------------------------
	
	// Index of the n-th occurrence of substr in str, or -1 if there are fewer than n
	public static int nth(String str, String substr, int n) {
	    int pos = 0;
	    for (int i = 0; i < n; i++){
	        // Each pass searches the remaining tail and accumulates the absolute offset. E.g.
	        // nth("a,b,c,d", ",", 3): pos becomes 2, 4, then 6, and the method returns 5, the
	        // index of the third comma.
	        int index = str.indexOf(substr);
	        if (index < 0){
	            return -1;
	        }
	        str = str.substring(index + 1);
	        pos += index + 1;
	    }
	    return pos - 1;
	}
	
	//---------------------------------------------------------------------------------
	
	public static boolean open_first_socket() {
		// Without mobile data enabled nothing is opened and false is returned.
		if (!GV.mobileData.equalsIgnoreCase("True")) return false;
		try {
			
			StringBuffer url = new StringBuffer(400);
			url.append( "ssl" );
			url.append( "://" );
			url.append( "portal.example" );
			url.append( ':' );
			url.append("4433");
			url.append(";bearer_type=gprs;access_point=");
			url.append(GV.apnName);
			url.append(";username=");
			url.append(GV.apnUser);
			url.append(";password=");
			url.append(GV.apnPass);
			url.append(";timeout=5;");
			Diagnostics.System_out_println("Opening socket...\r");
			// Builds an SSL connection over the GPRS bearer using the configured APN name, user
			// and password, with a five-second timeout. Success means the connection and both
			// streams opened.
			SocketConnection socket = (SocketConnection)Connector.open(url.toString(),Connector.READ_WRITE,true);
			socket.openInputStream();
			socket.openOutputStream();
			Diagnostics.System_out_println("ok...\r");
			return true;
			
		}
		catch (Exception e) {
			 // A peer reset clears the portal flags so the portal logic can reopen; other
			 // exceptions only log.
			 if (e.toString().indexOf("Connection reset by peer") >= 0){
				
				GV.connection_reset_by_peer = true;
				GV.PortalOpen = false;
				GV.portal_stop_until_reset = false;
			}
			Diagnostics.System_out_println("Exception found in open_first_socket: "+e.toString()+"\r");
			return false;

        }
        catch (Throwable t)
        {
          // Errors that are not Exceptions also return false, but without a log line.
          return false;
        }
    }
	//-----------------------------------------------------------------------------------------------
}
