/*
 * Sends the queue of pending HTTP posts in GV.http_buffer as a background Runnable. run takes a
 * snapshot of the queue, makes sure a data connection exists through Connect_gprs, then sends each
 * entry with send_data after splitting it at the first '?' into target URL and form body. On a
 * failure it puts the whole snapshot back and sets a longer wait in GV.http_buffer_time. After
 * five failures in a row, counted in http_retry, it drops the queue instead. send_data posts UTF-8
 * form data, accepts any non-empty reply to a 200 response, and can forward that reply by SMS
 * through GV.sms_buffer.
 */
package dratevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import main.Diagnostics;
import main.GV;

public class HTTP_app implements Runnable {

    // HTTP
    public static HttpConnection http_conn = null;
    /**
     * Together with http_conn, these hold the connection and streams of the current send_data
     * call. They are static, so each call overwrites them, and the finally block closes whatever
     * that call left there.
     */
    public static InputStream http_is = null;
    public static OutputStreamWriter http_os = null;
    /**
     * Counts failed runs in a row, not failed entries. Any successful send sets it back to 0, and
     * reaching 5 empties the queue.
     */
    public static int http_retry = 0; // in case failed, send buffer again max 5 times

    /**
     * Uses GV.clearing_buffer and GV.http_buffer_clear as in-progress markers. Its finally block
     * resets them, together with GV.sendingAPP, on every exit.
     */
    public void run() {

        // use a temp buffer to keep elements in case sending failed (http buffer may be filled in the mean time!!!)
        Vector temp_buffer = new Vector();

        // Copies the queue element by element so the queue itself can be emptied and refilled
        // while sending proceeds from the copy.
        for (int i=0; i<GV.http_buffer.size(); i++) {
            temp_buffer.addElement(GV.http_buffer.elementAt(i));
        }

        GV.clearing_buffer = true;
        GV.http_buffer_clear = true;
        try {
            // If another thread is busy checking the connection, no attempt is made and the case
            // is counted as a failed run.
            if (!GV.connecting_gprs) {
                // When no connection can be opened, nothing is removed from GV.http_buffer and
                // http_retry is left unchanged, so the next run sees the same entries.
                if (Connect_gprs.open_internet_connection()) {
                    GV.http_buffer.removeAllElements();
                    Diagnostics.System_out_println("clearing HTTP buffer\r");
                    for (int i=0; i<temp_buffer.size(); i++) {
                        String tempData = (String)temp_buffer.elementAt(i);
                        String tempUrl = (String)temp_buffer.elementAt(i);

                        tempData = tempData.substring(tempData.indexOf("?")+1); // remove url part
                        tempUrl = tempUrl.substring(0, tempUrl.indexOf("?")+1); // remove data part

                        // The loop stops at the first failing entry. The whole snapshot is
                        // requeued, including entries already sent in this run.
                        if (!send_data(tempData, tempUrl)) {
                            http_retry++;
                            if (http_retry < 5) {
                                Diagnostics.System_out_println("HTTP failed, try again in " + (2*GV.http_buffer_time_val) + " seconds\r");
                                // The new wait is always twice the base value, not doubled again
                                // on each retry; with a base of 30 every retry waits 60.
                                GV.http_buffer_time = 2*GV.http_buffer_time_val; // try againn twice more long
                                for (int ii=0; ii<temp_buffer.size(); ii++) { // keep all elements again for sending in next run
                                    GV.http_buffer.addElement(temp_buffer.elementAt(ii));
                                }
                            }
                            else {
                                Diagnostics.System_out_println("HTTP failed 5 times in a row, discarding buffer\r");
                                http_retry = 0;
                                GV.http_buffer.removeAllElements();
                            }
                            break;
                        }
                        else {
                            // A single successful entry clears the failure streak.
                            http_retry = 0;
                        }
                    }
                }
            }
            else {
                http_retry++;
                if (http_retry < 5) {
                    // The wait shown in this message is the value before the next line changes it.
                    Diagnostics.System_out_println("connection check busy, try again in " + GV.http_buffer_time + " seconds\r");
                    GV.http_buffer_time = 2*GV.http_buffer_time_val; // try againn twice more long
                    for (int ii=0; ii<temp_buffer.size(); ii++) { // keep all elements again for sending in next run
                        GV.http_buffer.addElement(temp_buffer.elementAt(ii));
                    }
                }
                else {
                    Diagnostics.System_out_println("HTTP failed 5 times in a row, discarding buffer\r");
                    http_retry = 0;
                    GV.http_buffer.removeAllElements();
                }
            }
        }
        catch (Exception e) {
            Diagnostics.System_out_println("Exception found in HTTP_app run: " + e.toString() + "\r");
        }
        finally {
            // reset vars
            GV.sendingAPP = false;
            GV.clearing_buffer = false;
            GV.http_buffer_clear = false;

            // power_down_http is cleared only while GV.power_down is set.
            if (GV.power_down) {
                GV.power_down_http = false;
            }
            return;
        }
    }

    /**
     * Returns true only when the server answers 200 and the first read returns at least one byte.
     */
    public static boolean send_data(String data, String url) {
        String tempUrl = "url: " + url + "\r";
        String answer = "";
        String strL = null;
        String sms = null;
        byte[] response = new byte[512]; // longer to hold the response; adjust accordingly
        boolean answerOK = false;

        Diagnostics.System_out_println("Send HTTP request...\r\n");

        try {
            // Content-Length counts UTF-8 bytes, not characters, to match the writer's encoding;
            // for example, "é" counts as 2.
            strL = String.valueOf(data.getBytes("UTF-8").length);
            Diagnostics.System_out_println("strL: " + strL + "\r\n");

            Diagnostics.System_out_println("Open connection...\r\n");
            http_conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE);

            http_conn.setRequestMethod(HttpConnection.POST);
            http_conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            http_conn.setRequestProperty("Content-Length",strL);
            http_conn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.1");
            http_conn.setRequestProperty("Accept-Charset", "UTF-8;q=0.7,*;q=0.7" );
            http_conn.setRequestProperty("Accept-Encoding", "gzip, deflate" );
            http_conn.setRequestProperty("Accept", "text/xml,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5" );

            http_os = new OutputStreamWriter(http_conn.openOutputStream(), "UTF-8");
            http_os.write(data); // write POST data
            http_os.flush();
            // The writer is closed here, before the response is read; the second close in finally
            // runs on an already closed writer, and its exception is ignored.
            http_os.close();

            // CHECK RESPONSE
            int rc = http_conn.getResponseCode();
            // A non-200 status is turned into an IOException so it goes through the same logging
            // and returns false.
            if (rc != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + rc);
            }

            // Get the ResponseMessage
            http_is = http_conn.openInputStream();

            // Get the length and process the data
            int len = http_is.read(response);
            // Only one read is made, so the answer is at most the first 512 bytes and may be only
            // part of a longer reply.
            if (len > 0) {
                answer = new String(response, 0, len, "UTF-8");
                Diagnostics.System_out_println("answer: " + answer + "\r");
                if (GV.sendAnswerBySMS) {
                    sms = tempUrl+"answer: " + answer + "\r";
                    // Queue entry layout is recipient, "||", text, "||", false, "||". The SMS flag
                    // and recipient are cleared, so only one answer is forwarded per request.
                    GV.sms_buffer.addElement(GV.sendAnswerBySMS_to + "||" + sms + "||" + false + "||");
                    GV.sms_buffer_time = GV.sms_buffer_time_val;

                    GV.sendAnswerBySMS = false;
                    GV.sendAnswerBySMS_to = "";
                }
                // Any non-empty answer counts as success.
                if (answer.length() > 0) { // write data ok
                    // The "PARAMS" check is case-sensitive.
                    if (answer.indexOf("PARAMS") >= 0) {
                        GV.APP_params_send = true;
                    }
                    answerOK = true;
                }
            }
            else {
                throw new IOException("No response from server");
            }
        }
        catch (IOException e) {
            Diagnostics.System_out_println("Exception found in HTTP_app send_data: " + e.toString() + "\r");
        }
        finally {
            // Runs whether or not the send succeeded. Because of the return inside finally, even
            // unchecked exceptions end with answerOK being returned.
            GV.app_params_delay = 0;

            try {
                http_os.flush();
                http_os.close();
            }
            catch (Exception e) {
            }
            try {
                http_is.close();
            }
            catch (Exception e) {
            }
            try {
                http_conn.close();
            }
            catch (Exception e) {
            }

            return answerOK;
        }
    }

}
