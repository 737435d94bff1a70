package message;

import main.GV;

/**
 * Checks callers against the outputs' caller lists. Numbers are compared by their last 9 digits,
 * so "+31612345678" and "0612345678" are the same caller.
 */
public class Validate
{
	/**
	 * True if the sender matches any number in the caller list of output d_out.
	 */
	public static boolean validate_do_sender(String sender, int d_out)
	{
		String[] users = GV.ar_doUser[d_out];
		for (int i = 0; i < users.length; i++)
		{
			if (same_number(sender, users[i]))
			{
				return true;
			}
		}
		return false;
	}
	
	// true when both are set (not "" or "null") and their last 9 characters are equal
	static boolean same_number(String a, String b)
	{
		if (a.length() == 0 || b.length() == 0 || a.equalsIgnoreCase("null") || b.equalsIgnoreCase("null"))
		{
			return false;
		}
		return last_nine(a).equals(last_nine(b));
	}
	
	private static String last_nine(String nr)
	{
		// Numbers of 9 or fewer characters are compared whole, so they match only an identical
		// short number.
		return nr.length() > 9 ? nr.substring(nr.length() - 9) : nr;
	}
}
