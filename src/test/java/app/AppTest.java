package app;

import static org.junit.Assert.*;

import main.GV;
import org.junit.Test;

public class AppTest
{
	@Test
	public void encodesBytesOfCharset()
	{
		assertEquals("a+b%26c%3D%2F.-*_", URLEncoder.encode("a b&c=/.-*_", "UTF-8"));
		assertEquals("%C3%A9%E2%82%AC", URLEncoder.encode("\u00e9\u20ac", "UTF-8"));
	}
	
	@Test
	public void eventEntryIsUrlAndFormData()
	{
		GV.http_buffer.removeAllElements();
		GV.http_URL_app = "http://h/app";
		GV.imei = "123";
		GV.fullTimeStamp = "26/01/02 10:00:00";
		GV.http_buffer_time = 0;
		Api.add_message_to_buffer("event", "DO1 on\r");
		assertEquals("http://h/app?imei=123&type=event&time=26%2F01%2F02+10%3A00%3A00&text=DO1+on",
			GV.http_buffer.elementAt(0));
		assertEquals(GV.http_buffer_time_val, GV.http_buffer_time);
	}
}
