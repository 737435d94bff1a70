/*
 * Empties the queued indexes under the lock of the buffer, so indexes the listener adds meanwhile
 * stay for the next run. Each index is then read with AT+CMGR, parsed into sender and text,
 * deleted with AT+CMGD, printed and logged, and compared with the senders of running confirmation
 * sequences.
 */
package message;

import main.Diagnostics;
import main.GV;

/**
 * Reads, deletes and logs the SMS whose storage indexes the +CMTI listener queued. An SMS from the
 * user a confirmation sequence waits on ends that sequence.
 */
public class Process_sms implements Runnable
{
	public void run()
	{
		GV.incoming_message_buffer_clear = true;
		String[] indexes;
		synchronized (GV.incoming_message_buffer)
		{
			indexes = new String[GV.incoming_message_buffer.size()];
			GV.incoming_message_buffer.copyInto(indexes);
			GV.incoming_message_buffer.removeAllElements();
		}
		try
		{
			for (int i = 0; i < indexes.length; i++)
			{
				String index = indexes[i].trim();
				// +CMGR: "REC UNREAD","<number>",,"<time>"\r\n<text>\r\n\r\nOK\r\n
				String answer = GV.GlobalAtc.send("AT+CMGR=" + index + "\r");
				int head = answer.indexOf("+CMGR:");
				if (head < 0)
				{
					Diagnostics.System_out_println("No SMS at index " + index + "\r");
					continue;
				}
				// The sender sits between the third and fourth double quote of the +CMGR header
				// shown above.
				int q1 = answer.indexOf('"', head);
				int q2 = answer.indexOf('"', q1 + 1);
				int q3 = answer.indexOf('"', q2 + 1);
				int q4 = answer.indexOf('"', q3 + 1);
				String sender = answer.substring(q3 + 1, q4);
				// The text starts after the first newline following the header, and the closing OK
				// of the answer is cut off.
				String text = answer.substring(answer.indexOf('\n', head) + 1).trim();
				if (text.endsWith("OK"))
				{
					text = text.substring(0, text.length() - 2).trim();
				}
				
				GV.GlobalAtc.send("AT+CMGD=" + index + "\r");
				
				Diagnostics.System_out_println("Incoming SMS from " + sender + ": " + text + "\r");
				if (GV.logEvents.equalsIgnoreCase("true"))
				{
					GV.log_buffer.addElement("event_log|| - Incoming SMS from " + sender + ": " + text + "||");
					GV.log_buffer_time = GV.log_buffer_time_val;
				}
				
				// Every input is checked, so one SMS can end the sequences of more than one input.
				for (int ui = 0; ui < GV.nr_ui; ui++)
				{
					if (GV.ar_Confirming[ui] && Validate.same_number(sender, GV.ar_confirmSender[ui]))
					{
						Diagnostics.System_out_println("Confirmation sequence ended by " + sender + "\r");
						GV.ar_confirmation_ended_by[ui] = sender;
						Confirm.reset_confirm(ui);
					}
				}
			}
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in Process_sms run: "+e.toString()+"\r");}
		finally
		{
			GV.incoming_message_buffer_clear = false;
		}
	}
}
