/*
 * Checks whether the device has a working data link and, if it does not, asks the modem to bring
 * up GPRS. open_internet_connection first applies the GV.mobileData and GV.connectionAllowed
 * switches, then calls ping on GV.ping_url. Only when that ping fails does it send an AT^SJNET
 * command with either the one-shot test APN or the normal APN, then waits GV.sjnet_delay. ping
 * posts a small body and reads the whole reply, keeping a count of consecutive failures in shared
 * static fields and resetting the device once max_failed_ping_count is reached. GV.connecting_gprs
 * is raised during a connection attempt so other threads can back off.
 */
package dratevel;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import main.Diagnostics;
import main.GV;
import main.Shutdown;

public class Connect_gprs {

	/**
	 * Result of the most recent ping; ping returns this value from its finally block.
	 */
	private static boolean last_ping_ok = false;
	/**
	 * Set back to 0 by every successful ping and increased by each failed one, so it counts
	 * failures in a row across all callers.
	 */
	public static int failed_ping_count = 0;
	public static final int max_failed_ping_count = 10; // if failed that many times in a row, restart the device
	
    /**
     * Synchronized so only one thread at a time can run a connection attempt. Returns true if the
     * ping already succeeds or if the modem answers the AT^SJNET command with OK.
     */
    public synchronized static boolean open_internet_connection() {
        if (GV.mobileData.equalsIgnoreCase("True")) {
            boolean ok = false;
            GV.connecting_gprs = true;
            Diagnostics.System_out_println("checking gprs\r");
            try {
                Diagnostics.System_out_println("connecting to internet\r");

                if (GV.connectionAllowed) {
                
                    if (ping (GV.ping_url)) {
                        Diagnostics.System_out_println("allready connected\r");
                        ok = true;
                    }
                    else {
                    	String ans = "";
   	
   	                    // The flag is cleared before the command is sent, so the test credentials
   	                    // are tried only once. The next call uses the normal APN whether or not
   	                    // the test worked.
   	                    if (GV.apnTesting) {
 	                        GV.apnTesting = false;
                     		ans = GV.GlobalAtc.send("AT^SJNET=gprs,\"" + GV.apnTestName + "\",\"" + GV.apnTestUser + "\",\"" + GV.apnTestPass + "\"\r");
                     		Thread.sleep(GV.sjnet_delay);
   	                    }
   	                    else {
 	                        ans = GV.GlobalAtc.send("AT^SJNET=gprs,\"" + GV.apnName + "\",\"" + GV.apnUser + "\",\"" + GV.apnPass + "\"\r");
   	                        Thread.sleep(GV.sjnet_delay);
   	                    }
                 
   	                    // Success is judged only by "OK" appearing anywhere in the modem reply; no
   	                    // second ping confirms the link.
   	                    if (ans.indexOf("OK") >= 0) {
                            Diagnostics.System_out_println("connected to internet\r");
   	                        ok = true;
   	                    }
                    }
                }
            }
            catch(Exception e) {
                Diagnostics.System_out_println("Exception Found in Dratevel Connect_gprs" + e.toString() + "\r");
            }
            finally {
                // Runs on every path, including exceptions, so the busy flag is always cleared.
                // Because of the return inside finally, no exception reaches the caller.
                GV.connecting_gprs = false;
                GV.opened_internet_connection = ok;
                return ok;
            }
        }
        else {
            // With mobile data disabled, GV.connecting_gprs is never touched.
            Diagnostics.System_out_println(GV.data_disabled_message);
            GV.opened_internet_connection = false;
            return false;
        }
    }

    // ping a webserver to check the data connection
    public static boolean ping(String url) {
        HttpConnection hpcConn = null;
        OutputStream oos = null;
        InputStream iis = null;
        StringBuffer data = new StringBuffer(); 

        try {
            Diagnostics.System_out_println("ping" + "\r");
            hpcConn = (HttpConnection)Connector.open(url);

            hpcConn.setRequestMethod(HttpConnection.POST);

            hpcConn.setRequestProperty("If-Modified-Since", "7 Sep 2005 19:43:31 GMT");
            hpcConn.setRequestProperty("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
            hpcConn.setRequestProperty("Content-Language", "en-US");

            oos = hpcConn.openOutputStream();
            oos.write("Ping".getBytes());
            oos.flush();

            iis = hpcConn.openInputStream();

            int ch;

            // Reads one byte at a time until end of stream and casts each byte to char, so
            // multi-byte characters are not decoded.
            while ((ch = iis.read()) != -1) { // read response data
                data.append((char) ch);
            }

            Diagnostics.System_out_println("HTTP answer: " + data.toString());
            // Reaching this line means the full post-and-read exchange succeeded.
            failed_ping_count = 0;
            last_ping_ok = true;

        }
        catch (Exception e) {
            failed_ping_count++;
            last_ping_ok = false;
            Diagnostics.System_out_println("Ping failed: " + failed_ping_count + " time(s) in a row\r");
        }
        finally {
            // Each close has its own try, so a null stream left by an earlier failure, or a
            // failing close, does not stop the remaining closes.
            try {
                oos.flush();
                oos.close();
            }
            catch (Exception e) {
            }
            try {
                iis.close();
            }
            catch (Exception e) {
            }
            try {
                hpcConn.close();
            }
            catch (Exception e) {
            }
            
            Diagnostics.System_out_println("Pinging return: " + last_ping_ok + "\r");
            
            // With the limit of 10, the tenth consecutive failure triggers the reset; any success
            // in between sets the count back to 0.
            if (failed_ping_count >= max_failed_ping_count) { // reboot device when failed that many times in a row
                Shutdown.reset_device(true, " - " + max_failed_ping_count + " times in a row failed to establish a data connection, restart device");
            }

            return last_ping_ok;
        }	
    }


}
