// Stands in for the maker's FTP server (attachments, configuration): Apache FtpServer on
// 127.0.0.1:2121, one user module/module with home standin/ftp.
package standin;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class Ftp
{
	static FtpServer server = null;

	// a stopped FtpServer cannot start again, so each start builds a new one
	static synchronized void start() throws Exception
	{
		if (server != null)
			return;
		File home = new File(Launcher.DATA, "ftp");
		home.mkdirs();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(2121);
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("module");
		user.setPassword("module");
		user.setHomeDirectory(home.getAbsolutePath());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
		Launcher.say("standin: ftp listening on 127.0.0.1:2121");
	}

	static synchronized void stop()
	{
		if (server == null)
			return;
		server.stop();
		server = null;
	}
}
