/*
 * Percent-encodes a string byte by byte after converting it with the named charset, and falls back
 * to the platform default when that charset fails.
 */
package app;

import main.Diagnostics;

/**
 * application/x-www-form-urlencoded encoding of a text's bytes in a given charset (Java ME has no
 * java.net.URLEncoder).
 */
public class URLEncoder
{
	private static final String HEX = "0123456789ABCDEF";
	
	public static String encode(String s, String charset)
	{
		byte[] bytes;
		try
		{
			bytes = s.getBytes(charset);
		}
		catch(Exception e)
		{
			Diagnostics.System_out_println("Exception found in URLEncoder encode: "+e.toString()+"\r");
			bytes = s.getBytes();
		}
		StringBuffer out = new StringBuffer(bytes.length * 3);
		for (int i = 0; i < bytes.length; i++)
		{
			// The mask turns signed bytes into 0..255, so both hex lookups stay in range. For
			// example "é" in UTF-8 is bytes C3 A9 and becomes %C3%A9, "/" becomes %2F, and a space
			// becomes +.
			int b = bytes[i] & 0xFF;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
				|| b == '.' || b == '-' || b == '*' || b == '_')
			{
				out.append((char) b);
			}
			else if (b == ' ')
			{
				out.append('+');
			}
			else
			{
				out.append('%');
				out.append(HEX.charAt(b >> 4));
				out.append(HEX.charAt(b & 0x0F));
			}
		}
		return out.toString();
	}
}
