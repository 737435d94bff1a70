package files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import main.Diagnostics;

/**
 * Reads the module's files (written by WriteFile) under the working directory.
 */
public class ReadFile
{
	/** The text of <folder>/<file>, "" when it does not exist. */
	public static String read_file(String folder, String file)
	{
		try
		{
			return new String(read_bytes(folder + "/" + file), "UTF-8");
		}
		catch (Exception e)
		{
			Diagnostics.System_out_println("Exception found in ReadFile read_file: " + e.toString() + "\r");
			return "";
		}
	}
	
	/** The bytes of path ("folder/file"), an empty array when it does not exist. */
	public static byte[] read_bytes(String path)
	{
		File f = new File(path);
		if (!f.isFile())
		{
			return new byte[0];
		}
		FileInputStream in = null;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try
		{
			in = new FileInputStream(f);
			byte[] chunk = new byte[1024];
			int len;
			while ((len = in.read(chunk)) > 0)
			{
				data.write(chunk, 0, len);
			}
		}
		catch (Exception e)
		{
			Diagnostics.System_out_println("Exception found in ReadFile read_bytes: " + e.toString() + "\r");
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		return data.toByteArray();
	}
}
