// Stands in for the operator of the maker's servers: typed lines `stop <server>`, `start <server>`
// (app, ping, mail, time, portal, ftp) and `portal silent` / `portal talk`, handed over by the
// stand-in modem's input reader.
package standin;

import com.cinterion.io.ATCommandListener;

public class Control implements ATCommandListener
{
	public void ATEvent(String line)
	{
		String[] words = line.trim().toLowerCase().split("\\s+");
		String verb = words[0];
		if (!verb.equals("stop") && !verb.equals("start") && !verb.equals("portal"))
			return;
		String name = (words.length == 2) ? words[1] : "";
		try
		{
			if (verb.equals("portal"))
			{
				if (name.equals("silent") || name.equals("talk"))
				{
					Portal.silent = name.equals("silent");
					Launcher.say("standin: portal " + (Portal.silent ? "keeps frames and answers nothing" : "answers again"));
				}
				else
					Launcher.say("standin: portal <silent|talk>");
				return;
			}
			boolean stop = verb.equals("stop");
			switch (name)
			{
				case "app":
				case "ping":
				case "mail":
				case "time":
					if (stop)
						Web.stopped.add(name);
					else
						Web.stopped.remove(name);
					break;
				case "portal":
					if (stop)
						Portal.stop();
					else
						Portal.start();
					break;
				case "ftp":
					if (stop)
						Ftp.stop();
					else
						Ftp.start();
					break;
				default:
					Launcher.say("standin: " + verb + " <app|ping|mail|time|portal|ftp>");
					return;
			}
			Launcher.say("standin: " + name + (stop ? " stopped" : " started"));
		}
		catch (Exception e)
		{
			Launcher.say("standin: " + verb + " " + name + " failed: " + e);
		}
	}
}
