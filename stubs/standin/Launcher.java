// Stands in for the module maker's servers: starts the app server, ping URL, mail gateway, time
// server, remote portal and an FTP server on 127.0.0.1, then hands over to the emulator that runs
// the module, so that one command starts both.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.cinterion.io.ATCommand;

public class Launcher
{
	// everything the servers keep goes under standin/ in the working directory
	static final File DATA = new File("standin");

	public static void main(String[] args) throws Exception
	{
		DATA.mkdirs();
		Web.start();
		Portal.start();
		Ftp.start();
		ATCommand.line_handlers.addElement(new Control());
		org.microemu.app.Headless.main(args);
	}

	static void say(String line)
	{
		System.out.println(line);
	}

	// appends one time-stamped line to standin/<file>
	static synchronized void keep(String file, String line)
	{
		try
		{
			String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			Files.write(new File(DATA, file).toPath(), (stamp + " " + line + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		catch (IOException e)
		{
			say("standin: cannot write " + file + ": " + e);
		}
	}
}
