/*
 * Checks that URLEncoder.encode form-encodes spaces as plus and percent-escapes reserved
 * characters and the UTF-8 bytes of non-ASCII ones.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

public class AppTest
{
	@Test
	public void encodesBytesOfCharset()
	{
		assertEquals("a+b%26c%3D%2F.-*_", URLEncoder.encode("a b&c=/.-*_", "UTF-8"));
		assertEquals("%C3%A9%E2%82%AC", URLEncoder.encode("\u00e9\u20ac", "UTF-8"));
	}
}
