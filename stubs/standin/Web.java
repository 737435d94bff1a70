// Stands in for the maker's web servers: the app server (/app) and the ping URL (/ping) over HTTP
// on 127.0.0.1:8080, the mail gateway (/mail) and the time server (/time) over HTTPS on
// 127.0.0.1:8443 with the self-signed key store beside this file.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class Web
{
	// names of the contexts that answer 503 (as if the server were down)
	static final Set<String> stopped = ConcurrentHashMap.newKeySet();

	static void start() throws Exception
	{
		new File(Launcher.DATA, "mails").mkdirs();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		http.createContext("/app", guarded("app", Web::app));
		http.createContext("/ping", guarded("ping", ex -> answer(ex, 200, "pong")));
		http.start();
		Launcher.say("standin: app listening on http://127.0.0.1:8080/app");
		Launcher.say("standin: ping listening on http://127.0.0.1:8080/ping");

		String store = System.getProperty("javax.net.ssl.trustStore", "stubs/standin/keystore.p12");
		char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store))
		{
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/mail", guarded("mail", Web::mail));
		https.createContext("/time", guarded("time", ex -> answer(ex, 200, time_now())));
		https.start();
		Launcher.say("standin: mail listening on https://127.0.0.1:8443/mail");
		Launcher.say("standin: time listening on https://127.0.0.1:8443/time");
	}

	static HttpHandler guarded(String name, HttpHandler handler)
	{
		return ex ->
		{
			try
			{
				if (stopped.contains(name))
					answer(ex, 503, name + " stopped");
				else
					handler.handle(ex);
			}
			catch (Exception e)
			{
				Launcher.say("standin " + name + ": " + e);
				answer(ex, 500, e.toString());
			}
		};
	}

	static void app(HttpExchange ex) throws IOException
	{
		String body = new String(read_all(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
		Launcher.keep("app.log", body);
		// one console line per POST: line breaks in the texts show as " | "
		Launcher.say("standin app: " + URLDecoder.decode(body, "UTF-8").trim().replaceAll("[\r\n]+", " | "));
		answer(ex, 200, "full".equals(form(body).get("type")) ? "OK PARAMS" : "OK");
	}

	static void mail(HttpExchange ex) throws IOException
	{
		Map<String, String> p = form(new String(read_all(ex.getRequestBody()), StandardCharsets.UTF_8));
		for (String field : new String[] { "to", "subject", "mailMsg", "sender" })
		{
			if (p.getOrDefault(field, "").trim().isEmpty())
			{
				Launcher.say("standin mail: refused, missing " + field);
				answer(ex, 200, "ERROR missing " + field);
				return;
			}
		}
		String att = p.getOrDefault("att", "");
		StringBuilder eml = new StringBuilder();
		eml.append("From: ").append(p.get("sender")).append("\r\n");
		eml.append("To: ").append(p.get("to")).append("\r\n");
		eml.append("Subject: ").append(p.get("subject")).append("\r\n");
		eml.append("Date: ").append(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date())).append("\r\n");
		eml.append("MIME-Version: 1.0\r\n");
		eml.append("Content-Type: text/plain; charset=UTF-8\r\n");
		eml.append("\r\n");
		eml.append(p.get("mailMsg").replace("\r\n", "\n").replace("\n", "\r\n")).append("\r\n");
		if (!att.isEmpty() && !att.endsWith("-null"))
			eml.append("\r\nAttachment: ").append(att).append(" (uploaded by FTP)\r\n");
		File file;
		synchronized (Web.class)
		{
			int n = 1;
			while ((file = new File(new File(Launcher.DATA, "mails"), n + ".eml")).exists())
				n++;
			Files.write(file.toPath(), eml.toString().getBytes(StandardCharsets.UTF_8));
		}
		Launcher.say("standin mail: to=" + p.get("to") + " subject=" + p.get("subject") + " att=" + att);
		answer(ex, 200, "OK");
	}

	// yy/MM/dd,HH:mm:ss+zz, zz the zone offset in quarter hours
	static String time_now()
	{
		ZonedDateTime now = ZonedDateTime.now();
		int quarters = now.getOffset().getTotalSeconds() / 900;
		return now.format(DateTimeFormatter.ofPattern("yy/MM/dd,HH:mm:ss")) + (quarters < 0 ? "-" : "+")
				+ (Math.abs(quarters) < 10 ? "0" : "") + Math.abs(quarters);
	}

	// application/x-www-form-urlencoded text to name -> value
	static Map<String, String> form(String text) throws UnsupportedEncodingException
	{
		Map<String, String> map = new LinkedHashMap<>();
		if (text == null)
			return map;
		for (String pair : text.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	static byte[] read_all(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	static void answer(HttpExchange ex, int code, String text) throws IOException
	{
		read_all(ex.getRequestBody());
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
