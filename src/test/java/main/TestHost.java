/*
 * init loads the JAD once and installs a proxy emulator that answers getAppProperty from those
 * settings and getRecordStoreManager with a manager newly created on each call. capture replaces
 * System.out with a stream that stores every byte and also echoes it, and output returns what was
 * stored.
 */
package main;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Properties;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: the emulator's record store (in memory) and settings (the repository's JAD, one level
 * above the working directory target/) outside the emulator, and a capture of standard output.
 */
public class TestHost
{
	/**
	 * Filled from module.jad on the first init and kept for every later test in the same JVM.
	 */
	public static final Properties settings = new Properties();
	private static ByteArrayOutputStream captured = null;
	/**
	 * Taken once at class load, so a second capture echoes to the real console and not to the
	 * earlier capturing stream.
	 */
	private static final PrintStream original = System.out;
	
	public static void init()
	{
		try
		{
			load_settings();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		final MemoryRecordStoreManager manager = new MemoryRecordStoreManager();
		MicroEmulator e = (MicroEmulator) Proxy.newProxyInstance(TestHost.class.getClassLoader(),
			new Class[]{MicroEmulator.class}, new InvocationHandler()
			{
				public Object invoke(Object proxy, Method m, Object[] args)
				{
					if (m.getName().equals("getAppProperty"))
					{
						return settings.getProperty((String) args[0]);
					}
					// Every other emulator method returns null.
					return m.getName().equals("getRecordStoreManager") ? manager : null;
				}
			});
		// The manager is initialised with the proxy before MIDletBridge publishes it.
		manager.init(e);
		MIDletBridge.setMicroEmulator(e);
	}
	
	private static void load_settings() throws IOException
	{
		File jad_file = new File("../module.jad");
		// The isEmpty check means the file is read only once. A missing file leaves settings
		// empty, and getAppProperty then returns null.
		if (settings.isEmpty() && jad_file.exists())
		{
			BufferedReader jad = new BufferedReader(new FileReader(jad_file));
			for (String line = jad.readLine(); line != null; line = jad.readLine())
			{
				// The line is split at its first colon; for example "Key: a:b" gives key "Key" and
				// value "a:b". Lines with no colon, or with one at the start, are skipped.
				int colon = line.indexOf(':');
				if (colon > 0)
				{
					settings.setProperty(line.substring(0, colon), line.substring(colon + 1).trim());
				}
			}
			jad.close();
		}
	}
	
	/** Starts capturing standard output (still echoed). */
	public static void capture()
	{
		captured = new ByteArrayOutputStream();
		// Autoflush is on, and each byte goes both to the buffer and to the original console.
		System.setOut(new PrintStream(new OutputStream()
		{
			public void write(int b)
			{
				captured.write(b);
				original.write(b);
			}
		}, true));
	}
	
	/** What was printed since capture(). */
	public static String output()
	{
		// Before any capture call this is an empty string.
		return captured == null ? "" : captured.toString();
	}
}
