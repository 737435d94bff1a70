/*
 * Runs the mail, time and app senders against local servers: HTTPS for /mail and /time, plain HTTP
 * for /ping and /app, and an embedded FTP server for attachments. The static fields script the
 * servers' answers and record what they received, and the setup points GV's URLs at them. The
 * tests share these fields and GV's buffers, so each sets the answer and code it needs and resets
 * hits before counting.
 */
package dratevel;

import static org.junit.Assert.*;

import app.Api;
import com.cinterion.io.ATCommand;
import com.sun.net.httpserver.*;
import files.*;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import javax.net.ssl.*;
import main.GV;
import main.TestHost;
import org.apache.ftpserver.*;
import org.apache.ftpserver.ftplet.*;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.*;
import org.junit.*;

public class MailAppTest
{
	/**
	 * code is the status for counted requests, hits counts them and got keeps the body of the last
	 * one; answer is the body sent back for every request.
	 */
	static int code = 200, hits;
	static String answer, got;
	/**
	 * Whether GV.sendingMail was set while a mail request was being served.
	 */
	static boolean sending;

	@BeforeClass
	public static void servers() throws Exception
	{
		// The same PKCS12 store is the server's key store and the client's trust store, so HTTPS
		// calls accept the local server.
		String store = "../stubs/standin/keystore.p12";
		char[] pass = "changeit".toCharArray();
		System.setProperty("javax.net.ssl.trustStore", store);
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(store), pass);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/mail", ex ->
		{
			sending = GV.sendingMail;
			reply(ex, URLDecoder.decode(new BufferedReader(new InputStreamReader(ex.getRequestBody())).readLine(), "UTF-8"));
		});
		https.createContext("/time", ex -> reply(ex, null));
		https.start();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/ping", ex -> reply(ex, null));
		http.createContext("/app", ex -> reply(ex, new BufferedReader(new InputStreamReader(ex.getRequestBody())).readLine()));
		http.start();
		GV.http_URL_smtp = "https://127.0.0.1:" + https.getAddress().getPort() + "/mail";
		GV.http_URL_app = "http://127.0.0.1:" + http.getAddress().getPort() + "/app";
		GV.ping_url = "http://127.0.0.1:" + http.getAddress().getPort() + "/ping";
		GV.mobileData = "True";
		GV.connectionAllowed = true;
		GV.moduleName = "Unit";
		GV.logEvents = "true";
	}

	/**
	 * Requests passed without a body, ping and time, always get 200 and are not counted; the
	 * others get code and are counted.
	 */
	static void reply(HttpExchange ex, String request) throws IOException
	{
		int rc = request == null ? 200 : code;
		if (request != null)
		{
			hits++;
			got = request;
		}
		ex.sendResponseHeaders(rc, answer.length());
		ex.getResponseBody().write(answer.getBytes());
		ex.close();
	}

	/**
	 * Of the four queued entries only two reach the server, and the Hello mail's sender number
	 * gets a confirmation SMS.
	 */
	@Test
	public void mail_is_sent_once_and_failures_notify_after_three_tries()
	{
		GV.sms_buffer.removeAllElements();
		GV.mail_buffer.addElement("f||a@b.com||Six fields||x||null||null");
		GV.mail_buffer.addElement("f||a@b.com||Hello||Body text||null||null||false||+31600000009||");
		GV.mail_buffer.addElement("f||nobody.com||Hello||x||null||null||false||null||");
		GV.mail_buffer.addElement("f||a@b.com||Hi||x||null||null||false||null||");
		answer = "OK";
		hits = 0;
		new SMTP_mail().run();
		assertEquals(2, hits);
		assertTrue(got, got.contains("&to=a@b.com&subject=Hello&mailMsg=Body text&"));
		assertTrue(sending);
		assertFalse(GV.sendingMail || GV.mail_buffer_clear);
		assertEquals("+31600000009||Unit email sent to: a@b.com||false||", GV.sms_buffer.elementAt(0));

		// With an ERROR answer the mail is tried three times, then the sender gets a failure SMS
		// and, with logEvents on, an event log line.
		answer = "ERROR";
		hits = 0;
		GV.mail_buffer.addElement("f||a@b.com||Hello||x||null||null||false||+31600000009||");
		new SMTP_mail().run();
		assertEquals(3, hits);
		assertEquals("+31600000009||Unit: Failed to send mail||false||", GV.sms_buffer.elementAt(1));
		assertEquals("event_log|| - mail failed||", GV.log_buffer.lastElement());

		// a first POST refused (no answer stream yet), then an empty answer: each mail still gets its three tries
		HTTP_request.http_is = null;
		code = 500;
		hits = 0;
		GV.mail_buffer.addElement("f||a@b.com||Hello||x||null||null||false||null||");
		new SMTP_mail().run();
		code = 200;
		answer = "";
		GV.mail_buffer.addElement("f||a@b.com||Hello||x||null||null||false||null||");
		new SMTP_mail().run();
		// Three tries for each of the two mails, whatever the status: 6 hits.
		assertEquals(6, hits);
	}

	@Test
	public void time_answer_is_read_whole_over_https()
	{
		// The answer holds commas, a colon and a plus and must come back unchanged.
		answer = "26/06/01,12:00:00+04";
		assertEquals(answer, HTTP_request.HTTP_reg(GV.http_URL_smtp.replace("/mail", "/time")));
	}

	@Test
	public void app_event_is_posted_and_failures_retry_later_then_discard()
	{
		GV.http_buffer.removeAllElements();
		GV.imei = "123";
		answer = "OK PARAMS";
		code = 200;
		Api.add_message_to_buffer("event", "Door open");
		new HTTP_app().run();
		// The event is posted as form fields starting with the IMEI, and the OK PARAMS answer sets
		// APP_params_send.
		assertTrue(got, got.startsWith("imei=123&type=event&") && got.endsWith("&text=Door+open"));
		assertTrue(GV.APP_params_send);
		assertTrue(GV.http_buffer.isEmpty());

		// After a 500 the event stays queued and its retry time doubles; four failing runs keep it
		// and the fifth drops it.
		code = 500;
		HTTP_app.http_is = null;
		Api.add_message_to_buffer("event", "x");
		new HTTP_app().run();
		assertEquals(1, GV.http_buffer.size());
		assertEquals(2 * GV.http_buffer_time_val, GV.http_buffer_time);
		for (int i = 1; i < 4; i++)
		{
			new HTTP_app().run();
		}
		assertEquals(1, GV.http_buffer.size());
		new HTTP_app().run();
		assertTrue(GV.http_buffer.isEmpty());
	}

	@Test
	public void log_file_mail_uploads_the_log_by_ftp_and_clears_it() throws Exception
	{
		// An FTP user with a writable home receives the attachment under ota/att with the IMEI
		// prefix; the mail post names it and the log file is emptied.
		TestHost.init();
		GV.GlobalAtc = new ATCommand(false);
		File home = Files.createTempDirectory("ftphome").toFile();
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setPort(0);
		sf.addListener("default", lf.createListener());
		BaseUser u = new BaseUser();
		u.setName("u");
		u.setPassword("p");
		u.setHomeDirectory(home.getPath());
		u.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
		sf.getUserManager().save(u);
		FtpServer server = sf.createServer();
		server.start();
		GV.ftpServer = "127.0.0.1:" + sf.getListener("default").getPort();
		GV.ftpUser_ota_config = "u";
		GV.ftpPass_ota_config = "p";
		GV.ftpPath_ota_config = "ota";
		GV.imei = "123";
		// Set here so the run can be seen to clear it.
		GV.EventLogFullDetected = true;
		WriteFile.WriteFile("eeprom", "eep_eventLog.txt", "T - event\r\n", false);
		GV.mail_buffer.addElement("f||a@b.com||Log||Periodical Log File||eep_eventLog.txt||eeprom||true||null||");
		answer = "OK";
		code = 200;
		new SMTP_mail().run();
		server.stop();
		assertTrue(got, got.endsWith("&att=123-eep_eventLog.txt"));
		assertEquals("T - event\r\n", new String(Files.readAllBytes(new File(home, "ota/att/123-eep_eventLog.txt").toPath())));
		assertEquals("", ReadFile.read_file("eeprom", "eep_eventLog.txt"));
		assertFalse(GV.EventLogFullDetected || GV.ftpBusy);
	}
}
