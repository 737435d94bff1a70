package files;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import main.Diagnostics;

/**
 * Text records in the module's record stores. Record ids start at 1; a store or record that does
 * not exist reads as "".
 */
public class RMS
{
	/**
	 * Static synchronized, so reads and updates of the stores never interleave.
	 */
	public static synchronized String read_record(int id, String store)
	{
		String value = "";
		RecordStore rs = null;
		try
		{
			// false: a read never creates a missing store.
			rs = RecordStore.openRecordStore(store, false);
			byte[] data = rs.getRecord(id);
			if (data != null)
			{
				value = new String(data, "UTF-8");
			}
		}
		catch(RecordStoreNotFoundException e){}
		catch(InvalidRecordIDException e){}
		catch(Exception e){Diagnostics.System_out_println("Exception found in RMS read_record: "+e.toString()+"\r");}
		finally
		{
			// Every call opens and closes the store itself.
			close(rs);
		}
		return value;
	}
	
	public static synchronized void update_record(int id, String value, String store)
	{
		RecordStore rs = null;
		try
		{
			byte[] data = value.getBytes("UTF-8");
			// true: the first write creates the store.
			rs = RecordStore.openRecordStore(store, true);
			// records are numbered from 1 in the order they are added
			while (rs.getNextRecordID() <= id)
			{
				// Empty records pad the store up to id. For example, id 3 in a new store adds
				// records 1, 2 and 3, then sets record 3.
				rs.addRecord(new byte[0], 0, 0);
			}
			rs.setRecord(id, data, 0, data.length);
		}
		catch(Exception e){Diagnostics.System_out_println("Exception found in RMS update_record: "+e.toString()+"\r");}
		finally
		{
			close(rs);
		}
	}
	
	private static void close(RecordStore rs)
	{
		if (rs != null)
		{
			try
			{
				rs.closeRecordStore();
			}
			catch(Exception e){Diagnostics.System_out_println("Exception found in RMS close: "+e.toString()+"\r");}
		}
	}
}
