package dratevel;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;
import main.GV;
import org.apache.ftpserver.*;
import org.apache.ftpserver.ftplet.*;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.*;
import org.junit.Test;

public class FtpClientTest
{
	@Test
	public void putFile_uploads_into_new_folders() throws Exception
	{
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
		Files.write(new File("ftp_up.txt").toPath(), "log line\r\n".getBytes());

		FtpClient.open("127.0.0.1:" + sf.getListener("default").getPort(), "u", "p");
		assertTrue(GV.ftpBusy);
		String result = FtpClient.putFile("ftp_up.txt", "ota/att/1-ftp_up.txt", 0x01);
		FtpClient.close();
		server.stop();
		new File("ftp_up.txt").delete();
		assertTrue(result, result.indexOf("226") >= 0);
		assertFalse(GV.ftpBusy);
		assertEquals("log line\r\n", new String(Files.readAllBytes(new File(home, "ota/att/1-ftp_up.txt").toPath())));
	}
}
