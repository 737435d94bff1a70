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
	// the text of <folder>/<file>, "" when it does not exist
	public static String read_file(String folder, String file)
	{
		try
		{
			// A missing file gives an empty array, and so "".
			return new String(read_bytes(folder + "/" + file), "UTF-8");
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in ReadFile read_file: "+e.toString()+"\r");}
		return "";
	}
	
	// the bytes of path ("folder/file"), an empty array when it does not exist
	public static byte[] read_bytes(String path)
	{
		File f = new File(path);
		// Folders and missing paths both give an empty array.
		if (!f.isFile())
		{
			return new byte[0];
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try
		{
			FileInputStream in = new FileInputStream(f);
			try
			{
				byte[] chunk = new byte[1024];
				int len;
				while ((len = in.read(chunk)) > 0)
				{
					data.write(chunk, 0, len);
				}
			}
			finally
			{
				in.close();
			}
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in ReadFile read_bytes: "+e.toString()+"\r");}
		// After a read error, the bytes read so far are returned.
		return data.toByteArray();
	}
}
