/*
 * Stores and reads back raw data as files named by key in a dbg folder under the DataSource data
 * directory, which the constructor creates. Writing a key again overwrites its file.
 */
package cz.galrirex.inewshd;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DebugCache {
	
	private Context context;
	private String dir;

	public DebugCache( Context context, DataSource ds) {
		this.context = context;
		dir = ds.DATA_DIR + "dbg";
		(new File(dir)).mkdirs();
	}
	
	public void cache (String key, byte[] data) throws IOException
	{
		try (FileOutputStream fos =  new FileOutputStream( dir +"/"+key )) {
			fos.write(data);
		}
	}
	
	public void cache (String key, InputStream is) throws IOException
	{
		try (FileOutputStream fos =  new FileOutputStream( dir +"/"+key )) {
			Tools.copyStream(is, fos, 16000);
		}
	}
	
	public InputStream getResource ( String key) throws FileNotFoundException
	{
		// Returns null rather than throwing when nothing is stored under the key.
		if ( ! new File( dir +"/"+key ).exists()) return null;
		return new FileInputStream( new File( dir +"/"+key ) );
	}
}
