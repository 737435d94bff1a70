/*
 * Performs single HTTPS exchanges outside the buffered queue. HTTP_reg makes sure a data
 * connection exists through Connect_gprs and then issues a GET with http_get, returning the body
 * text or an empty string. The two request methods treat a non-200 status differently: http_get
 * returns a status text as its answer, while http_post throws internally and returns an empty
 * string. Both share the static connection and stream fields and set GV.APP_params_send when the
 * reply carries a parameters marker.
 */
package dratevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;

import main.Diagnostics;
import main.GV;

public class HTTP_request {

    // HTTP
    public static HttpsConnection http_conn = null;
    public static InputStream http_is = null;
    public static OutputStreamWriter http_os = null;
    /**
     * Increased once for each IOException caught in http_post.
     */
    public static int http_retry = 0; // counts failed POST requests
    
    /**
     * Returns "" when a connection check is already in progress, when no connection can be opened,
     * or when an exception occurs.
     */
    public static String HTTP_reg(String _httpStr) {
    	String ans = "";

    	try {
    		if (!GV.connecting_gprs) {
    			if (Connect_gprs.open_internet_connection()) {
    				Diagnostics.System_out_println("HTTP request\r");
    				ans = http_get(_httpStr);
    			}
        	}
        	else {
        		Diagnostics.System_out_println("connection check busy, try again...\r");
        	}
    	}
        catch (Exception e) {	
        }
        finally {
        	return ans;
        }
    }

	/**
	 * The result of Connector.open is cast to HttpsConnection, so an address that yields a plain
	 * HTTP connection fails the cast, the exception is ignored, and "" is returned.
	 */
	public static String http_get(String http_Server) {
		String ans = "";
		
		try {
			Thread.sleep(50);
		
		    StringBuffer f_Data = new StringBuffer();
		
		    // While SMTP_mail.sendingMail is set, the server address and the answer are not
		    // written to the log.
		    if (SMTP_mail.sendingMail) {
		        Diagnostics.System_out_println("Send SMTP...\r\n");
		    }
		    else {
		        Diagnostics.System_out_println("http server: " + http_Server + "\r\n");
		    }
		
		   	http_conn = (HttpsConnection) Connector.open(http_Server);
			Thread.sleep(50);
			    	
		    // A non-200 status is returned to the caller as the text "HTTP response code: ...",
		    // which looks like any other String answer.
		    int rc = http_conn.getResponseCode();
		    if (rc != HttpConnection.HTTP_OK) { // CHECK RESPONSE
		        ans = "HTTP response code: " + rc + "\r";
		    }
		    else {
		    	http_is = http_conn.openInputStream();
		    	
		    	int ch;
		    	// Reads byte by byte until end of stream, casting each byte to char, so non-ASCII
		    	// characters are not decoded.
		    	while ((ch = http_is.read()) != -1) { // read response data
		    		f_Data.append((char)ch);
		    	}
		   	
			    ans = f_Data.toString();
		        if (SMTP_mail.sendingMail) {
		            Diagnostics.System_out_println("Sending SMTP...\r\n");
		        }
		        else {
		            Diagnostics.System_out_println("answer: " + ans + "\r");
		        }
		        
		        // Both lowercase markers must appear: "ok params" matches, but "PARAMS" alone does
		        // not.
		        if ((ans.indexOf("ok") >= 0)  && (ans.indexOf("params") >= 0) ) {
		            GV.APP_params_send = true;
		        }
		    }
		}
		
        catch (Exception e) {
		}
		finally {
			// Both closes share one try block, and any error there is ignored so the answer is
			// still returned.
			try  {
	    		Diagnostics.System_out_println("close all http2\r");
				http_conn.close();
				http_is.close();
            }
            catch (Exception e) {
            }
            
        	return ans;
		}
	}
	
    /**
     * _http is the form body and _url the target. Returns at most the first 512 bytes of a 200
     * reply, or "" on failure.
     */
    public static String http_post(String _http, String _url) {
        String tempUrl = "url: " + _url + "\r";
        String answer = "";
        String sms = null;
        byte[] response = new byte[512]; // longer to hold the response; adjust accordingly

        if (SMTP_mail.sendingMail) {
            Diagnostics.System_out_println("Send SMTP POST...\r\n");
        }
        else {
            Diagnostics.System_out_println("Send HTTP request...\r\n");
        }

        try {
            // create the connection
            http_conn = (HttpsConnection)Connector.open(_url);

            // set connection parameters
            http_conn.setRequestMethod(HttpConnection.POST);

            http_conn.setRequestProperty("If-Modified-Since", "29 Oct 1999 19:43:31 GMT");
            http_conn.setRequestProperty( "Content-Language", "en-US" );

            http_conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            // Length in UTF-8 bytes, matching the writer's encoding below.
            http_conn.setRequestProperty("Content-Length",String.valueOf(_http.getBytes("UTF-8").length));

            http_conn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.1");

            http_conn.setRequestProperty( "Accept-Charset", "UTF-8;q=0.7,*;q=0.7" );
            http_conn.setRequestProperty( "Accept", "text/xml,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5" );

            http_os = new OutputStreamWriter(http_conn.openOutputStream(), "UTF-8");
            http_os.write(_http); // write POST data
            http_os.flush();
            http_os.close();

            // CHECK RESPONSE
            int rc = http_conn.getResponseCode();
            if (rc != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + rc);
            }

            // Get the ResponseMessage
            http_is = http_conn.openInputStream();

            // Get the length and process the data
            int len = http_is.read(response);
            // A single read, so a longer reply is cut to whatever arrived in that first chunk.
            if (len > 0) {
                answer = new String(response, 0, len, "UTF-8");
                Diagnostics.System_out_println("answer: " + answer + "\r");
                if (GV.sendAnswerBySMS) {
                    sms = tempUrl+"answer: " + answer + "\r";
                    GV.sms_buffer.addElement(GV.sendAnswerBySMS_to + "||" + sms + "||" + false + "||");
                    GV.sms_buffer_time = GV.sms_buffer_time_val;

                    GV.sendAnswerBySMS = false;
                    GV.sendAnswerBySMS_to = "";
                }
            }
            else {
                throw new IOException("No response from server");
            }

            // Unlike http_get, this check looks for "PARAMS" in upper case and does not require
            // "ok".
            if (answer.length() > 0) { // write data ok
                if (answer.indexOf("PARAMS") >= 0) {
                    GV.APP_params_send = true;
                }
            }
        }
        catch (IOException e) {
            http_retry++;

            Diagnostics.System_out_println("Exception found in HTTP_request http_post: " + e.toString() + "\r");
        }
        finally {
            // Runs whether the request succeeded or failed.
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
        }

        // The return follows the finally block, so only IOException is handled here; an unchecked
        // exception reaches the caller after cleanup.
        return answer;
    }

}
