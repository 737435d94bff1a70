/*
 * Turns queued UI event texts into outgoing SMS and mail, and can start a confirmation sequence.
 * run() snapshots and empties GV.UI_buffer while the clearing flags are set, then handles each
 * entry on its own: the leading digit selects the UI, whose user list is walked once. Each user
 * without "@" gets its own SMS line. Users with "@" are gathered into one comma-separated receiver
 * list, and a single mail is queued after the walk. When confirmation is on for the UI and its
 * stored status marks a starting edge, only the first usable user is messaged and the Confirm
 * state for that UI is set up; otherwise a running sequence is stopped and every user is messaged.
 */
package message;

import main.Diagnostics;
import main.GV;

public class UI_message implements Runnable{


	public void run(){

		Diagnostics.System_out_println("creating UI messages\r");		
		
		// Mail receivers build up here during the user walk for one entry and are cleared after
		// that entry's mail is queued.
		String receiver="";
		GV.clearing_buffer=true;
		GV.UI_buffer_clear=true;
		String[] createUiSequence = new String[GV.UI_buffer.size()];
		GV.UI_buffer.copyInto(createUiSequence);
		// The buffer is emptied right after the copy, so each entry is handled once; an entry that
		// throws is logged and dropped by the inner catch while the rest continue.
		GV.UI_buffer.removeAllElements();
		try{
			
			int nrUiUser;
			boolean sendMail=false;
			boolean confirmSequence=false;
			
			for (int j=0;j<createUiSequence.length;j++){
				try{
					String newString = createUiSequence[j];



					confirmSequence=false;

					sendMail=false;

					// The first character of each entry is the UI index (one digit, so 0 to 9);
					// the rest is the message text. A non-digit throws and skips the entry.
					nrUiUser=Integer.parseInt(newString.substring(0,1));

					// The confirmation decision depends only on the UI, not on k, so it gives the
					// same result on every pass of this loop.
					for ( int k=0; k < GV.nr_Users;k++){
						confirmSequence=false;
						boolean noConfirmSequence=false;
						if(!GV.ar_uiConfirm[nrUiUser].equalsIgnoreCase("false")){
							String oldValue = GV.ar_uiStat[nrUiUser];
							boolean UIRisingEdge = false;
							// Status "4" or "1" counts as a rising edge and "2" or "0" as a
							// falling edge; any other value is neither, so no sequence starts.
							if(oldValue.equals("4")||oldValue.equals("1")){
								UIRisingEdge=true;
							}
							boolean UIFallingEdge = false;
							if(oldValue.equals("2")||oldValue.equals("0")){
								UIFallingEdge=true;
							}

							// Example: with ar_uiConfirmStartOnRisingFlank "true" and status "1",
							// confirmSequence is true; with status "0" it stays false unless the
							// falling flag is also "true".
							if(GV.ar_uiConfirmStartOnRisingFlank[nrUiUser].equalsIgnoreCase("true") && UIRisingEdge){
								confirmSequence=true;
							}

							if(GV.ar_uiConfirmStartOnFallingFlank[nrUiUser].equalsIgnoreCase("true") && UIFallingEdge){
								confirmSequence=true;
							}


						}
						else{
							noConfirmSequence=true;
						}

						// skip unset users
						if(GV.ar_uiUser[nrUiUser][k].indexOf("null")<0){

							if(GV.ar_uiUser[nrUiUser][k].indexOf("@")<0){
								if(noConfirmSequence){

									Diagnostics.System_out_println(k+" - create and queue sms: " + nrUiUser + " - "+ GV.ar_nrUiUsers[nrUiUser] + "\r");
									// sms format: receiver, message, requestDeliveryReport="false"
									String smsLine = GV.ar_uiUser[nrUiUser][k] + "||" + newString.substring(1) + "||false||";
									GV.sms_buffer.addElement(smsLine);
									GV.sms_buffer_time=GV.sms_buffer_time_val;
								}
								else{
									// ar_ConfirmingFirst is set once the first message of a
									// sequence goes out, so later users in this walk are skipped;
									// it is cleared after the walk.
									if(!GV.ar_ConfirmingFirst[nrUiUser]){
										if(confirmSequence){
											// A sequence already running for this UI is reset
											// before the new one takes its place.
											if(GV.ar_Confirming[nrUiUser]){
												// reset confirmation;
												Confirm.reset_confirm(nrUiUser);
											}
											GV.confirmingSequence=true;
											Diagnostics.System_out_println("create and queue first sms, start confirmation sequence.\r\n");
											GV.ar_confirmMessageText[nrUiUser] = newString.substring(1);
											GV.ar_confirmSender[nrUiUser] = GV.ar_uiUser[nrUiUser][k];
											Diagnostics.System_out_println("UI: "+nrUiUser);
											String smsLine = GV.ar_uiUser[nrUiUser][k] + "||" + GV.ar_confirmMessageText[nrUiUser] + "||false||";
											GV.sms_buffer.addElement(smsLine);
											GV.sms_buffer_time=GV.sms_buffer_time_val;

											// The sequence state records one user messaged, the
											// send time and zero repetitions so far.
											GV.ar_uiConfirmSendUserNr[nrUiUser]=1;
											// set sms send done
											GV.ar_ConfirmingFirst[nrUiUser]=true;
											// set timestamp for sent first sms
											GV.ar_uiConfirmSendTimestamp[nrUiUser]=System.currentTimeMillis();
											GV.ar_Confirming[nrUiUser]=true;
											GV.ar_img_uiConfirmReps[nrUiUser]=0;

											// cut out confirmationtext
											String confirmationTextResponse = Confirm.determine_confirm_text(nrUiUser);
											// If the confirmation text is not found, the whole text
											// is kept.
											int cutPos = newString.substring(1).indexOf(confirmationTextResponse);
											// Keeps the text from the first occurrence of the
											// confirmation text to the end; e.g. "Alarm zone 1
											// reply OK" with confirmation text "reply OK" gives
											// cutPos 13 and "reply OK".
											GV.ar_confirmation_last[nrUiUser]=newString.substring(1).substring(Math.max(cutPos, 0));

										}
										else{
											// With no starting edge, a running sequence is stopped
											// and the text goes to every user, because
											// ar_ConfirmingFirst stays false.
											if(GV.ar_Confirming[nrUiUser]){
												// reset confirmation;
												Diagnostics.System_out_println("Stopping confirmation sequence because of returning flank on UI "+ (nrUiUser+1) + "\r\n");
												Confirm.reset_confirm(nrUiUser);
											}											
											// print the first sms to receiver
											String smsLine = GV.ar_uiUser[nrUiUser][k] + "||" + newString.substring(1) + "||false||";
											GV.sms_buffer.addElement(smsLine);
											GV.sms_buffer_time=GV.sms_buffer_time_val;
										}
									}
								}
							}

							if(GV.ar_uiUser[nrUiUser][k].indexOf("@")>=0){

								if(noConfirmSequence){
									
									sendMail=true;
									// The first address replaces the empty receiver; later ones
									// are appended, each followed by a comma.
									if (receiver.indexOf("@")>=0){
										receiver=receiver+GV.ar_uiUser[nrUiUser][k]+",";
									}
									else{
										receiver=GV.ar_uiUser[nrUiUser][k]+",";
									}
								}
								else{
									if(!GV.ar_ConfirmingFirst[nrUiUser]){
										if(confirmSequence){
											if(GV.ar_Confirming[nrUiUser]){
												// reset confirmation;
												Confirm.reset_confirm(nrUiUser);
											}
											GV.confirmingSequence=true;
											Diagnostics.System_out_println("create and queue first mail, start confirmation sequence.\r\n");

											GV.ar_confirmMessageText[nrUiUser] = newString.substring(1);
											GV.ar_confirmSender[nrUiUser]= GV.ar_uiUser[nrUiUser][k];
											Diagnostics.System_out_println("UI: "+nrUiUser);
											sendMail=true;
											// Starting a sequence by mail sends only to this user,
											// replacing any receivers gathered so far.
											receiver=GV.ar_uiUser[nrUiUser][k]+",";
											GV.ar_uiConfirmSendUserNr[nrUiUser]=1;
											// set first message send done
											GV.ar_ConfirmingFirst[nrUiUser]=true;
											// set timestamp for sent first message
											GV.ar_uiConfirmSendTimestamp[nrUiUser]=System.currentTimeMillis();
											GV.ar_Confirming[nrUiUser]=true;
											GV.ar_img_uiConfirmReps[nrUiUser]=0;

											// cut out confirmationtext
											String confirmationTextResponse = Confirm.determine_confirm_text(nrUiUser);
											int cutPos = newString.substring(1).indexOf(confirmationTextResponse);
											GV.ar_confirmation_last[nrUiUser]=newString.substring(1).substring(Math.max(cutPos, 0));

										}
										else{
											if(GV.ar_Confirming[nrUiUser]){
												// reset confirmation;
												Diagnostics.System_out_println("Stopping confirmation sequence because of returning flank on UI "+ (nrUiUser+1) + "\r\n");
												Confirm.reset_confirm(nrUiUser);
											}	
											sendMail=true;
											if(receiver.indexOf("@")>=0){
												receiver=receiver+GV.ar_uiUser[nrUiUser][k]+",";
											}
											else{
												receiver=GV.ar_uiUser[nrUiUser][k]+",";
											}
										}
									}
								}
							}
						}
					}
					
					// Cleared so the next entry for this UI can start its own sequence.
					GV.ar_ConfirmingFirst[nrUiUser]=false;
					
					if (sendMail){								

						Diagnostics.System_out_println("create and queue mail\r");
						// delete extra character
						// Removes the trailing comma from the receiver list, e.g. "a@x,b@y,"
						// becomes "a@x,b@y".
						receiver=receiver.substring(0, receiver.length()-1);
						Diagnostics.System_out_println("sendMailTo: "+ receiver +"\r");			


						// mail message; from, to, subject,message,
						GV.mail_buffer.addElement(GV.smtpFrom + "||" + receiver + "||" + GV.smtpDefaultSubject + "||" + newString.substring(1) + "||null||null||false||null||");
						GV.mail_buffer_time=GV.mail_buffer_time_val;
						receiver="";	
					}
				}catch (Exception e) {
					Diagnostics.System_out_println("Exception found in create_ui_message: " + e.toString()+"\r");
				}
			}
		}catch (Exception e) {
			// Reached only if the entry loop fails outside an entry's own try; the finally clears
			// both flags once the loop ends or fails.
			Diagnostics.System_out_println("Exception found in create_ui_message: " + e.toString()+"\r");
		}finally{
			GV.clearing_buffer=false;
			GV.UI_buffer_clear=false;
		}

	}
}
