/*
 * Runs timed confirmation sequences, one per input index ui, with all progress kept in GV arrays
 * between calls. check_confirm walks each active entry's user list and skips empty or unusable
 * entries. Once the entry's delay has passed, it queues the confirm text to the current user on
 * the SMS or mail buffer, moves to the next user and stamps the time. At the end of the list it
 * starts another round until the repeat count is used up, then calls reset_confirm. reset_confirm
 * clears the entry and, when the remote portal and mobile data are on, queues an end event on the
 * TCP buffer.
 */
package message;

import main.Diagnostics;
import main.GV;

import dratevel.TCP_portal;

public class Confirm
{
 
	/**
	 * Meant to be polled; each call sends at most one message per entry, and a new round's first
	 * send waits for a later call.
	 */
	public static void check_confirm(){
	  try{
	  	// Set before any reset in this pass, so confirmingSequence is cleared only on a call where
	  	// no entry was confirming at the start.
	  	boolean found_confirm = false;
	  	for(int ui=0; ui<GV.nr_ui; ui++){
				if(GV.ar_Confirming[ui]){
					found_confirm=true;
				}
	  		if(GV.ar_Confirming[ui] && GV.ar_uiConfirm[ui].equalsIgnoreCase("true")){
	  			boolean phonenumber=false;
	  			// skip empty entries and users that are neither a phone number nor a mail address
	  			for(int u=GV.ar_uiConfirmSendUserNr[ui]; u<GV.nr_Users;u++){
	  				if(GV.ar_uiUser[ui][u]==null){
	  					GV.ar_uiConfirmSendUserNr[ui]++;
	  				}
	  				else{
	  					boolean validUser=false;
	  					// Entries starting with 0, + or C count as phone numbers; any other entry
	  					// counts only if it has an '@'. For example "+316..." goes by SMS, "a@b"
	  					// by mail and "x" is skipped.
	  					if( !(GV.ar_uiUser[ui][u].startsWith("0") ||
			  					  GV.ar_uiUser[ui][u].startsWith("+") ||
			  					  GV.ar_uiUser[ui][u].startsWith("C")) ){
	  						if(GV.ar_uiUser[ui][u].indexOf("@")>=0){
	  							validUser=true;
	  						}
	  					}
	  					else{
	  						validUser=true;
	  						phonenumber=true;
	  					}
	  					if(validUser==false){
	  						GV.ar_uiConfirmSendUserNr[ui]++;
	  					}
	  					else{
	  						// Stops with the index on the usable user, who is then messaged once
	  						// the delay passes; phonenumber describes only this user.
	  						break;
	  					}
	  				}
	  			}
	  			// nr_Users marks the end of a round; below it a user index is still being walked.
	  			if(GV.ar_uiConfirmSendUserNr[ui]<GV.nr_Users){
	  				// The delay is in minutes, so "2" means 120000 ms; a timestamp of 0, as
	  				// reset_confirm leaves it, makes the delay already passed.
	  				if(System.currentTimeMillis()-GV.ar_uiConfirmSendTimestamp[ui] >= (Integer.parseInt(GV.ar_uiConfirmDelay[ui])*60000) ){
	  					Diagnostics.System_out_println("Confirmation delay passed, no answer. Send next message to listed user: "+(GV.ar_uiConfirmSendUserNr[ui]+1)+" in repeat round: "+GV.ar_img_uiConfirmReps[ui]+"\r");
	  					if(phonenumber){
	  						Diagnostics.System_out_println("User has phonenumber\r\n");
	  						GV.sms_buffer.addElement(GV.ar_uiUser[ui][GV.ar_uiConfirmSendUserNr[ui]]+"||"+GV.ar_confirmMessageText[ui]+"||false||");
	  						GV.sms_buffer_time=GV.sms_buffer_time_val;
	  					}
	  					else{
	  						Diagnostics.System_out_println("User has mail\r\n");
	  						GV.mail_buffer.addElement(GV.smtpFrom+"||"+GV.ar_uiUser[ui][GV.ar_uiConfirmSendUserNr[ui]]+"||"+GV.smtpDefaultSubject+"||"+GV.ar_confirmMessageText[ui]+"||null||null||false||null||");
		  					GV.mail_buffer_time=GV.mail_buffer_time_val;
	  					}
	  					// Remembers who was asked last.
	  					GV.ar_confirmSender[ui] = GV.ar_uiUser[ui][GV.ar_uiConfirmSendUserNr[ui]];
	  					GV.ar_uiConfirmSendUserNr[ui]++;
	  					GV.ar_uiConfirmSendTimestamp[ui] = System.currentTimeMillis();
	  				}
	  			}
	  			// With repeats "2" the round counter goes 0, 1, 2, giving three passes over the
	  			// list before reset.
	  			if(GV.ar_uiConfirmSendUserNr[ui]==GV.nr_Users){
	  				if(GV.ar_img_uiConfirmReps[ui] < Integer.parseInt(GV.ar_uiConfirmRepeats[ui])){
	  					Diagnostics.System_out_println("Starting confirmation repeat round:"+(GV.ar_img_uiConfirmReps[ui]+1)+"\r");
	  					GV.ar_img_uiConfirmReps[ui] ++;
	  					GV.ar_uiConfirmSendUserNr[ui]=0;
	  				}
	  				else{
	  					Diagnostics.System_out_println("Confirmation sequency ready \r");
	  					Confirm.reset_confirm(ui);
	  				}
	  			}
	  		}
	  	}
	  	if(found_confirm==false){
	  		GV.confirmingSequence=false;
	  	}
	  }
	  catch(Exception e){Diagnostics.System_out_println("Exception found in message check_confirm : "+e.toString()+"\r");}
	  catch(Throwable ee){
	  }
	}
	
	public static void reset_confirm(int ui){
		Diagnostics.System_out_println("reset confirmation parameters ready \r");
		GV.ar_uiConfirmSendUserNr[ui]=0;
		GV.ar_img_uiConfirmReps[ui]=0;
		GV.ar_ConfirmingFirst[ui]=false;
		GV.ar_confirmMessageText[ui]="";
		GV.ar_Confirming[ui] = false;
		GV.ar_uiConfirmSendTimestamp[ui]=0;
		GV.ar_confirmSender[ui]="";
		if(GV.remotePortal && GV.mobileData.equalsIgnoreCase("True")){
			//event naar de remote portal gaan
			String ui_name=GV.ar_diName[ui];
			if(GV.ar_uiType[ui].equalsIgnoreCase("ai")){
				ui_name=GV.ar_aiName[ui];
			}
			String msgText="";
			// An empty ended_by gives the plain "has ended" text; otherwise the name is reported
			// and then cleared for the next sequence.
			if(GV.ar_confirmation_ended_by[ui].equals("")){
				msgText="Confirmation Sequence on "+ui_name+" ( "+GV.ar_confirmation_last[ui]+") has ended";
			}
			else{
				msgText="Confirmation Sequence on "+ui_name+" ( "+GV.ar_confirmation_last[ui]+") was ended by "+GV.ar_confirmation_ended_by[ui];
				GV.ar_confirmation_ended_by[ui] = "";
			}
			String msgEvent = TCP_portal.event_to_json(msgText);
			String msgTcp = "~~INSERTEVENT~~"+GV.imei+"~~"+msgEvent+"~~alert~~";
			GV.tcp_buffer.addElement(msgTcp);
		}
	}
	
	
	/**
	 * Maps status "0" to "4" onto the falling or rising digital text or the lower, normal or upper
	 * analog text; any other status gives "".
	 */
	public static String determine_confirm_text(int ui){
		String ret_text = "";
		String uiStat = GV.ar_uiStat[ui];
		if(uiStat.equals("0")){
			ret_text = GV.ar_diMessageTextFalling[ui];
		}
		else if(uiStat.equals("1")){
			ret_text = GV.ar_diMessageTextRising[ui];
		}
		else if(uiStat.equals("2")){
			ret_text = GV.ar_aiLowerMessageText[ui];
		}
		else if(uiStat.equals("3")){
			ret_text = GV.ar_aiNormalMessageText[ui];
		}
		else if(uiStat.equals("4")){
			ret_text = GV.ar_aiUpperMessageText[ui];
		}
		return ret_text;
	}
}
