/*
 * Builds one form-encoded message and queues it for HTTP posting. The body is the I/O status, the
 * module parameter list or the caller's trimmed text, and it is sent with the IMEI, the type and
 * GV.fullTimeStamp. The entry goes into GV.http_buffer, and GV.http_buffer_time is set back to
 * GV.http_buffer_time_val. Any exception is logged and the message is dropped.
 */
package app;

import hardware.GPIO;
import hardware.MUX_ADC;

import main.Diagnostics;
import main.GV;

/**
 * Queues messages for the app server: each http_buffer entry is "<app url>?<form data>", which
 * HTTP_app posts.
 */
public class Api
{
	/**
	 * type "event" sends text, "status" the I/O status, "full" the module's parameters.
	 */
	public static void add_message_to_buffer(String type, String text)
	{
		try
		{
			String body;
			// Any type other than "status" or "full" uses text, so a null text there throws and
			// nothing is queued.
			if (type.equals("status"))
			{
				body = GPIO.get_rall_IOStatus("");
			}
			else if (type.equals("full"))
			{
				body = module_parameters();
			}
			else
			{
				body = text.trim();
			}
			// Each value is encoded on its own, so an "&" or "=" inside a value cannot split the
			// form; text "a b" becomes text=a+b.
			String data = "imei=" + URLEncoder.encode(GV.imei, "UTF-8")
				+ "&type=" + URLEncoder.encode(type, "UTF-8")
				+ "&time=" + URLEncoder.encode(GV.fullTimeStamp, "UTF-8")
				+ "&text=" + URLEncoder.encode(body, "UTF-8");
			GV.http_buffer.addElement(GV.http_URL_app + "?" + data);
			GV.http_buffer_time = GV.http_buffer_time_val;
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in Api add_message_to_buffer: "+e.toString()+"\r");}
	}
	
	private static String module_parameters()
	{
		StringBuffer p = new StringBuffer();
		// Lines are name=value pairs ending in "\r\n". Inputs and outputs are numbered from 1, so
		// input index 0 gives ui1_name and ui1_type.
		p.append("moduleName=" + GV.moduleName + "\r\n");
		p.append("imei=" + GV.imei + "\r\n");
		p.append("firmwareVersion=" + GV.firmwareVersion + "\r\n");
		p.append("modemType=" + GV.modemType + "\r\n");
		p.append("carrierName=" + GV.carrierName + "\r\n");
		for (int i = 0; i < GV.nr_ui; i++)
		{
			p.append("ui" + (i + 1) + "_name=" + MUX_ADC.ui_name(i) + "\r\n");
			p.append("ui" + (i + 1) + "_type=" + GV.ar_uiType[i] + "\r\n");
		}
		for (int i = 0; i < GV.nr_do; i++)
		{
			p.append("do" + (i + 1) + "_name=" + GV.ar_doName[i] + "\r\n");
			p.append("do" + (i + 1) + "_type=do\r\n");
		}
		return p.toString();
	}
}
