/*
 * Writes UTF-8 text to a file in a folder, creating the folder when it is missing, and either
 * appends or replaces. Calls are synchronized so two writes never interleave, and failures are
 * only logged.
 */
package files;

import java.io.File;
import java.io.FileOutputStream;

import main.Diagnostics;

/**
 * Writes the module's files as <folder>/<file> under the working directory.
 */
public class WriteFile
{
	public static synchronized void WriteFile(String folder, String file, String text, boolean append)
	{
		try
		{
			File dir = new File(folder);
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir, file), append);
			try
			{
				out.write(text.getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in WriteFile WriteFile: "+e.toString()+"\r");}
	}
}
