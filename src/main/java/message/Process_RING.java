/*
 * Drains queued RING senders and, for each one, toggles or pulses every digital output whose
 * ring-toggle setting accepts that caller, then reports the change. run() snapshots and empties
 * GV.ring_buffer while the clearing flags are set, and passes each sender to process_ring.
 * process_ring walks the outputs twice. The first pass builds the SMS reply, the per-output app
 * texts and the portal TCP events from the current statuses; the second writes the new statuses
 * and one-shot settings. It then queues the reply to the sender, drives the hardware through
 * GPIO.set_digital_outputs and queues the app events.
 */
package message;

import app.Api;

import hardware.GPIO;

import main.Diagnostics;
import main.GV;

import dratevel.TCP_portal;

public class Process_RING implements Runnable{

	/**
	 * Reply text gathered across all outputs for one sender; cleared at the start of each
	 * process_ring call.
	 */
	private String ringMessage = "";
	private boolean senderMatch=false;
	/**
	 * True when the output has ar_doNumberID "False", which lets any caller act on it whatever the
	 * sender check gives.
	 */
	private boolean nr_id_false=false;
	/**
	 * Set only when an added line includes the output name; it decides whether the module name is
	 * put in front of the reply.
	 */
	private boolean messagePresent=false;

	public void run(){	
		// Both flags stay set for the whole batch, and the finally block clears them even when
		// processing throws.
		GV.clearing_buffer=true;
		GV.ring_buffer_clear=true;
				
		Diagnostics.System_out_println("clearing RING buffer\r");
		
		// Processing works on this copy, and the buffer is emptied before the loop, so if
		// process_ring throws, that sender and the rest of the copy are dropped after the
		// exception is logged.
		String[] processRingSequence = new String[GV.ring_buffer.size()];
		GV.ring_buffer.copyInto(processRingSequence);
		try{
			GV.ring_buffer.removeAllElements();
			for (int j=0;j<processRingSequence.length;j++){
				process_ring(processRingSequence[j]);
			}
		}
		catch (Exception e) {
			Diagnostics.System_out_println("Exception found in process_ring run: " + e.toString()+"\r");
		}finally{
			GV.clearing_buffer=false;
			GV.ring_buffer_clear=false;
		}
			
	}

	public void process_ring(String sender){
		ringMessage = "";
		messagePresent = false;

		// Per-output app texts, indexed by output number minus one; a null slot means nothing is
		// sent for that output.
		String[] appMessage=new String[]{null,null,null,null};
		
		if(GV.logEvents.equalsIgnoreCase("true")){
			GV.log_buffer.addElement("event_log||" + " - Incoming RING: " + sender + "||");
			GV.log_buffer_time=GV.log_buffer_time_val;
		}

		// First pass only builds the texts, from the status before the toggle; statuses are changed
		// in the second pass.
		for (int j=1;j<GV.nr_do+1;j++){	
			// A sender of five characters or fewer never matches an output's caller list.
			if (sender.length() > 5){
				senderMatch=Validate.validate_do_sender(sender,j-1);
				}
			else{
				senderMatch=false;
				}
			if (GV.ar_doNumberID[j-1].equalsIgnoreCase("False") ){
				nr_id_false=true;
			}
			else{
				nr_id_false=false;
			}

			// check if sender is on the list of masterpassword on an DO.
			if ((senderMatch || nr_id_false) && GV.ar_doRingToggle[j-1].equalsIgnoreCase("True"))
			{	
				// A positive ar_doRingShot makes the output a pulse of that many seconds instead
				// of a toggle; a non-numeric value throws NumberFormatException, which ends the
				// whole batch in run().
				if (Integer.parseInt(GV.ar_doRingShot[j-1])>0 ){
					// check self reset
					if (GV.oneshot__rise_answer[j-1]){
						// With OnlyMessage "False", name "Gate", text "open" and shot "5" give
						// "Gate open for 5 seconds"; otherwise only the text is added and
						// messagePresent is left unchanged.
						if (GV.ar_doOnlyMessage[j-1].equalsIgnoreCase("False")){
							ringMessage+= GV.ar_doName[j-1]+" "+GV.ar_doMessageText[j-1]+" for "+ GV.ar_doRingShot[j-1] + " seconds\r\n" ;
							messagePresent=true;
						}
						else{
							ringMessage+= GV.ar_doMessageText[j-1] + " \r\n" ;
						}
						// app message when using sms
						if (GV.useAPP.equalsIgnoreCase("true")){
							appMessage[j-1] = "DO"+ j + " = 1 for " + GV.ar_doRingShot[j-1] + " seconds" +"\r"+ GV.fullTimeStamp + "\r";
						}
						
						
						
						// portal
						if(GV.remotePortal && GV.PortalOpen){
							if(GV.mobileData.equalsIgnoreCase("True")){
								String message = "RING - " + GV.ar_doName[j-1] + " = 1 for " + GV.ar_doRingShot[j-1] + " seconds";
								String jsonString = TCP_portal.event_to_json(message);
								// Each portal update is two queued TCP lines: an alert event
								// carrying the JSON text, then an IOCHANGE with the output number
								// and its new value, always 1 for a pulse.
								String tcpString = "~~INSERTEVENT~~"+GV.imei+"~~"+jsonString+"~~alert~~";
								GV.tcp_buffer.addElement(tcpString);
								// do IOCHANGE
								String tcpIoString = "~~IOCHANGE~~"+GV.imei+"~~||do||"+j+"||1||~~";
								GV.tcp_buffer.addElement(tcpIoString);	
								GV.tcp_buffer_time=GV.tcp_buffer_time_val;
							}
						}
					}
				}
				else{
					// determine which status it is
					String nextRingStatus;
					// The next status is the inverse of the current one, e.g. status 0 gives "1";
					// the second pass applies the same flip.
					if (GV.ar_doStatus[j-1]==0){
						nextRingStatus="1";
					}
					else{
						nextRingStatus="0";
					}

					// make message
					if (nextRingStatus.equalsIgnoreCase("1")){
						// Switching on adds an SMS line only when ar_doMessage is "True", but the
						// app and portal texts are built regardless.
						if(GV.ar_doMessage[j-1].equalsIgnoreCase("True") ){
							if (GV.ar_doOnlyMessage[j-1].equalsIgnoreCase("False")){

								messagePresent=true;
								ringMessage+= GV.ar_doName[j-1]+" "+GV.ar_doMessageText[j-1] +"\r\n" ;
								
								

							}
							else{
								ringMessage+= GV.ar_doMessageText[j-1] +" \r\n" ;
							}
						}
						
						// app message when using sms
						if (GV.useAPP.equalsIgnoreCase("true")){
						appMessage[j-1] = GV.ar_doName[j-1] +" "+GV.ar_doMessageText[j-1]+"\r";
						}
						
						
						
						// portal
						if(GV.remotePortal && GV.PortalOpen){
							if(GV.mobileData.equalsIgnoreCase("True")){
								String binaryString="";
								// An empty message text falls back to "= 1", so the portal event
								// still shows the new value.
								if(GV.ar_doMessageText[j-1].length()==0){
									binaryString="= 1";
								}
								else{
									binaryString=GV.ar_doMessageText[j-1];
								}
								String message ="RING - "+GV.ar_doName[j-1]+" "+binaryString+"";
								String jsonString = TCP_portal.event_to_json(message);
								String tcpString = "~~INSERTEVENT~~"+GV.imei+"~~"+jsonString+"~~alert~~";
								GV.tcp_buffer.addElement(tcpString);
								// do IOCHANGE
								String tcpIoString = "~~IOCHANGE~~"+GV.imei+"~~||do||"+j+"||"+nextRingStatus+"||~~";
								GV.tcp_buffer.addElement(tcpIoString);	
								GV.tcp_buffer_time=GV.tcp_buffer_time_val;
							}
						}

					}
					else{
						// when sending binary message for return
						if (GV.ar_doFallMessageText[j-1].length() > 0){
							if(GV.ar_doOnlyMessage[j-1].equalsIgnoreCase("False")){
								messagePresent=true;
								ringMessage+= GV.ar_doName[j-1]+" "+GV.ar_doFallMessageText[j-1] +"\r\n" ;
								
							}
							else{
								ringMessage+= GV.ar_doFallMessageText[j-1] +"\r\n" ;
							}
						}
						
						// app message when using sms
						if (GV.useAPP.equalsIgnoreCase("true")){
						appMessage[j-1] = GV.ar_doName[j-1] +" "+GV.ar_doFallMessageText[j-1]+"\r";
						}
						

						// portal
						if(GV.remotePortal && GV.PortalOpen){
							if(GV.mobileData.equalsIgnoreCase("True")){
								String binaryString="";
								if(GV.ar_doFallMessageText[j-1].length()==0){
									binaryString="= 0";
								}
								else{
									binaryString=GV.ar_doFallMessageText[j-1];
								}
								String message ="RING - "+GV.ar_doName[j-1]+" "+binaryString+"";
								String jsonString = TCP_portal.event_to_json(message);
								String tcpString = "~~INSERTEVENT~~"+GV.imei+"~~"+jsonString+"~~alert~~";
								GV.tcp_buffer.addElement(tcpString);
								// do IOCHANGE
								String tcpIoString = "~~IOCHANGE~~"+GV.imei+"~~||do||"+j+"||"+nextRingStatus+"||~~";
								GV.tcp_buffer.addElement(tcpIoString);	
								GV.tcp_buffer_time=GV.tcp_buffer_time_val;
							}
						}
					}
				}
			}
		}
		
		// add modulename
		if(messagePresent){
			// Example: module name "Mod" and reply "Gate open\r\n" give "Mod Gate open\r\n".
			ringMessage = GV.moduleName + " " + ringMessage;
		}
		
		
		// change status of outputs. after message is created
		for (int j=1;j<GV.nr_do+1;j++){
			// The match is worked out again rather than kept from the first pass, so both passes
			// must test the same conditions to act on the same outputs.
			if (sender.length() > 5){
				senderMatch=Validate.validate_do_sender(sender,j-1);
				}
			else{
				senderMatch=false;
				}
			if (GV.ar_doNumberID[j-1].equalsIgnoreCase("False") ){
				nr_id_false=true;
			}
			else{
				nr_id_false=false;
			}

			// check if sender is on the list of masterpassword on an DO.
			if ((senderMatch || nr_id_false) && GV.ar_doRingToggle[j-1].equalsIgnoreCase("True")){
				
				if (Integer.parseInt(GV.ar_doRingShot[j-1])>0 ){
					// set one shot
					Diagnostics.System_out_println("setting RING shot" + j+"\r");		
					// Starting a shot records the start time, the duration in seconds and the
					// triggering sender, and forces status 1 even if the output is already on,
					// refreshing the timestamp on each matching ring.
					GV.ar_doDelayTimestamp[j-1] = System.currentTimeMillis();
					GV.ar_doOneShotTime[j-1]=Integer.parseInt(GV.ar_doRingShot[j-1]);
					GV.ar_doOneShot[j-1] = true;
					GV.ar_doStatus[j-1]=1;
					GV.ar_doOneShotSender[j-1]=sender;
				}
				else{
					Diagnostics.System_out_println("processing RING on DO"+ j+"\r");						
					// determine which status it is
					if (GV.ar_doStatus[j-1]==0){
						GV.ar_doStatus[j-1]=1;
					}
					else{
						GV.ar_doStatus[j-1]=0;
					}
					
				}
			}
		}

		// The reply goes back to the caller only when both the sender and the text are longer than
		// one character; the trailing "false" is the delivery-report field of the SMS line.
		if (sender.length()>1){	
			if (ringMessage.length()>1){	
				GV.sms_buffer.addElement(sender+"||"+ringMessage+"||false||");
				GV.sms_buffer_time=GV.sms_buffer_time_val;
			}			
		}
		// Outputs are driven only after both passes, so the hardware takes every status change
		// from this ring at once.
		GPIO.set_digital_outputs();
		
		// App events are queued last, one for each output slot that received text.
		for (int j=0;j<appMessage.length;j++){
			if (GV.useAPP.equalsIgnoreCase("true") && appMessage[j]!=null){
				Api.add_message_to_buffer("event", appMessage[j]);
			}
		}
	}
}
