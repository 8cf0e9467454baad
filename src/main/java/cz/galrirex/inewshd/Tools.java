/*
 * Static helpers used across the app. They cover date and duration text, dialogs, layout
 * corrections, parsing of layout attributes from XML and JSON, stream and file copying, AES stream
 * encryption, external storage queries, and an email share chooser with file attachments. Several
 * methods read the static MainActivity.instance for strings, the window manager, display metrics
 * or the package name, so that activity must already exist before they are called. The dialog
 * helpers re-post themselves to the UI thread when they are called from any other thread. The
 * layout helpers each register a one-shot OnGlobalLayoutListener that removes itself before doing
 * its work, so each one runs once, after the next layout pass.
 */
package cz.galrirex.inewshd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.os.StatFs;
import android.provider.Settings;
import android.text.Html;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import de.zalrevex.inews.util.CommonUtils;
import de.zalrevex.inews.util.FileUtils;
import de.zalrevex.inews.util.LogUtils;

import inews.model.LayoutAlign;
import inews.model.Size;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Tools implements Constants, IDebug {	
	
	/**
	 * Theme used by the two-argument setInfoMessageWithCloseButton overload.
	 */
	public static final int DEFAULT_DIALOG_THEME = R.style.Dialog;
	
	public static boolean isAirplaneModeOn(Context context) {
        // A missing setting defaults to 0, which is treated as airplane mode off.
        return Settings.System.getInt(context.getContentResolver(), 
        		Settings.System.AIRPLANE_MODE_ON, 0) != 0;       
	}
	
	public static Bitmap createTransparentBitmap(int width, int height) {
	    Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(b);
	    Paint paint = new Paint();
	    // CLEAR overwrites every pixel with zero alpha, so the whole ARGB_8888 bitmap comes out
	    // fully transparent whatever the canvas held.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	    c.drawRect(0, 0, b.getWidth(), b.getHeight(), paint);
	    return b;
	}
	
	/**
	 * Only VISIBLE children are counted; INVISIBLE and GONE children are both skipped.
	 */
	public static int getVisChildCnt(ViewGroup layout) {
		int cnt = 0;
		for (int i = 0; i < layout.getChildCount(); i++) {
		    View child = layout.getChildAt(i);
		    if (child.getVisibility() == View.VISIBLE) {
		    	cnt++;
		    }
		}
		return cnt;
	}
	
	//EEEE  --- pondeli
	public static String getDayOfWeek(Date date, Locale l) {
	    SimpleDateFormat formatter = new SimpleDateFormat("EEEE",l);		
		return formatter.format(date);
	}
	
	//dd. MMMM yyyy  --- 04. kvetna 2012
	public static String getDatumSlovne(Date date, Locale l) {
	    SimpleDateFormat formatter = new SimpleDateFormat("dd. MMMM yyyy",l);		
		return formatter.format(date);	
	}
	
	//dd.MM.yyyy  --- 04.05.2012
	public static String getDatumSlovneMontAsNum(Date date, Locale l) {
	    SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy",l);		
		return formatter.format(date);	
	}
	
	public static boolean isEmpty(String s) {
		return s ==null || s.length() == 0;
	}
	
	/**
	 * Runs an external rm -r process. Runtime.exec does not wait for it to finish, so the files
	 * may still exist when this returns, and a failure inside rm is not reported back.
	 */
	public static void deleteFiles_linuxCmd(String dirpath) {
		if (new File(dirpath).exists()) {
			String[] command = {"rm", "-r", dirpath};
			Runtime runtime = Runtime.getRuntime();
			try {
				runtime.exec(command);
			} catch (IOException e) {
				LogUtils.e("deleteFiles_linuxCmd", e);
			}
			 
		}
	}
	
	public static void createEmptyFile(File f) {
		try {
			// Missing parent directories are created first because createNewFile cannot create
			// them. A path with no parent gives null here, and the resulting exception is caught
			// and logged like any other failure. An existing file is left unchanged.
			final File parentDir = f.getParentFile();
			if (!parentDir.exists()) {
				parentDir.mkdirs();
			}

			f.createNewFile();
		}
		catch (Exception e) {
			LogUtils.e(e);
		}
	}
	
	public static void createEmptyFile(String path) {
		createEmptyFile(new File(path));
	}
	
	/**
	 * Requires MainActivity.instance to be set, as do the screen size and dipsToPixels helpers
	 * below.
	 */
	public static String getString(int id) { return MainActivity.instance.getString(id); }
	
	@SuppressWarnings("deprecation")
	public static int getScreenWidth() {
		return MainActivity.instance.getWindowManager().getDefaultDisplay().getWidth();
	}
	
	@SuppressWarnings("deprecation")
	public static int getScreenHeight() {
		return MainActivity.instance.getWindowManager().getDefaultDisplay().getHeight();		
	}
	
	public static int dipsToPixels(float dips) {
		// The result is truncated, not rounded. For example, 3 dips at density 1.5 give 4.5, which
		// becomes 4.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, MainActivity.instance.displayMetrics);		
	}
	
	public static void createExitAppConfirmation(final Activity a) {
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setMessage(a.getString(R.string.exit_app_confirmation))
				.setCancelable(true)
				.setPositiveButton(a.getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Yes moves the whole task to the background instead of finishing the
						// activity, so the app keeps its state.
						a.moveTaskToBack(true);
					}
				})
				.setNegativeButton(a.getString(R.string.no),	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public static void setInfoMessage(final String msg, final Activity a) {
		// Dialogs must be built on the UI thread. From any other thread the call re-posts itself
		// through runOnUiThread, and on that second call this check takes the first branch.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(a);
			builder.setMessage(msg)
					.setCancelable(true)
					.setPositiveButton(a.getString(R.string.ok),	new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else {
			a.runOnUiThread(new Runnable() {
				public void run() {
					setInfoMessage(msg,a);
				}
			});
		}
	}	
	
	public static void setInfoMessage(int msgId, final Activity a) {
		setInfoMessage(a.getString(msgId), a);
	}	
	
	public static void setInfoMessageWithCloseButton(int msgId, final Activity a, final int dialogTheme) {
		setInfoMessageWithCloseButton(a.getString(msgId), a, dialogTheme);
	}	
	
	public static void setInfoMessageWithCloseButton(final String msg, final Activity a, final int dialogTheme) {
		// Same thread handling as setInfoMessage, but with a caller-chosen theme and a Close
		// button instead of OK.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(a, dialogTheme);
			builder.setMessage(msg)
					.setCancelable(true)
					.setPositiveButton(a.getString(R.string.close),	new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else {
			a.runOnUiThread(new Runnable() {
				public void run() {
					setInfoMessageWithCloseButton(msg,a, dialogTheme);
				}
			});
		}
	}	
	
	public static void setInfoMessageWithCloseButton(final String msg, final Activity a) {
		setInfoMessageWithCloseButton(msg,a, DEFAULT_DIALOG_THEME);
	}	
	
	public static Bitmap scaleDownByWidth(Bitmap realImage, int maxWidth, boolean filter) {
	    int width = realImage.getWidth();
	    int height = realImage.getHeight();
	    
	    // An image that is already narrow enough is returned as the same object, not a copy.
	    if (width <= maxWidth)
	    	return realImage;
	    
	    // height * maxWidth is divided in int arithmetic before it becomes a float, so the
	    // fraction is lost. For example, 1000x600 scaled to maxWidth 400 gives 600*400/1000 = 240.
	    float newHeight = (height *  maxWidth) / width;
	    
	    Bitmap b = Bitmap.createScaledBitmap(realImage, maxWidth, (int)newHeight, filter);
	    return b;
	}
	
	public static boolean isNoNetworkException(Throwable e) {		
		// Groups the socket exceptions that mean the host could not be resolved, reached or
		// answered in time.
		return (e instanceof UnknownHostException) || (e instanceof NoRouteToHostException) || 
				(e instanceof SocketTimeoutException) || (e instanceof ConnectException); 
	}
	
	public static double distance(float x1, float y1, float x2, float y2) {
		float w = x1 - x2;
		float h = y1 - y2;
		return Math.sqrt(w * w + h * h);
	}
		
	static byte[] readStream(InputStream is, int initialBufferSize) throws IOException {
        // The buffer size only sets how much is read per call; the ByteArrayOutputStream grows as
        // needed, so the whole stream ends up in memory.
        byte[] buf = new byte[initialBufferSize];
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        while (true)
        	{
            int r = is.read(buf);
            if (r==-1 && is.available()<=0) break;
            bout.write(buf, 0, r);
            // Gives other threads a turn between chunks.
            Thread.yield();
            }
        return bout.toByteArray();
    }
	
	static String readStreamAsString(InputStream is, int initialBufferSize,String encoding) throws IOException {
        byte[] buf = new byte[initialBufferSize];
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        while (true)
        	{
            int r = is.read(buf);
            // Stops only when a read returns no bytes and available() reports nothing more.
            // Zero-byte reads are skipped without writing.
            if (r<=0 && is.available()<=0) break;
            if (r>0)
            	bout.write(buf, 0, r);
            }
        // A null encoding decodes with the platform default charset.
        if (encoding!=null) return new String(bout.toByteArray(), encoding);	
        return new String(bout.toByteArray());	
    }
	
	//Monday -> 0, Tuesday -> 1 ... Sunday -> 6
	public static int getDayInWeek(Date date) {
		Calendar w = Calendar.getInstance();
		w.setTime(date);
		int day = w.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so index 0 of daysRemap is never
		// reached. For example, Wednesday is 4, which maps to 2. The Calendar uses the default
		// time zone.
		return daysRemap[day];
	}
	
	static long fakeVal = 0;
	
	public static String getFirstJSONKey(JSONObject json) {
	    // An empty object has no first key, so next() throws NoSuchElementException.
	    return json.keys().next();
	}
	
	public static String getExtDataRootDir() {
		// Builds <external storage>/Android/data/<package name> from MainActivity's package.
		return Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator +  "Android" + File.separator + "data" + File.separator + MainActivity.instance.getPackageName();
	}
	
	public static String asHHMMSS(long ms) {
		// Zero and negative values are reported as "not defined" instead of being formatted.
		if (ms <= 0) return "not defined";
		
		try {
			// SimpleDateFormat applies the default time zone to the Date. The hours field
			// therefore matches the duration only when that zone has zero offset; for example,
			// 90000 ms shows as 00:01:30 in UTC.
			SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
			return f.format(new Date(ms));		
		}
		catch (Exception e) {
			return "n/a";
		}
	}		
	
	public static String asMMSS(long ms) {
		if (ms <= 0) return "not defined";
		
		try {
			// Minutes and seconds wrap at one hour. For example, 3,690,000 ms (61.5 minutes) shows
			// as 01:30.
			SimpleDateFormat f = new SimpleDateFormat("mm:ss");
			return f.format(new Date(ms));		
		}
		catch (Exception e) {
			return "n/a";
		}
	}		
		
	public static String formatDate(long ms, String mask) {		
		try {
			// An invalid mask makes the constructor throw, and the method then returns "n/a".
			SimpleDateFormat f = new SimpleDateFormat(mask);
			return f.format(new Date(ms));		
		}
		catch (Exception e) {
			return "n/a";
		}
	}
	
	public static String formatDate(Date date, String mask) {		
		try {
			// A null date or an invalid mask both end in the catch and return "n/a".
			SimpleDateFormat f = new SimpleDateFormat(mask);
			return f.format(date);		
		}
		catch (Exception e) {
			return "n/a";
		}
	}
	
	public static Element getFirstElementByTagName(Document d, String name) {
		List<Element> elements = new ArrayList<Element>();
		NodeList nodeList = d.getElementsByTagName(name);
		for (int i = 0; i < nodeList.getLength(); i++) {
			elements.add( (Element) nodeList.item(i));
		}
		// A document with no element of that tag makes get(0) throw IndexOutOfBoundsException;
		// null is never returned.
		return elements.get(0);
	}
	
	public static List<Element> getElementByTagName(Element root, String name) {
		List<Element> elements = new ArrayList<Element>();
		// getElementsByTagName searches the whole subtree in document order, not only direct
		// children.
		NodeList nodeList = root.getElementsByTagName(name);
		for (int i = 0; i < nodeList.getLength(); i++) {
			elements.add( (Element) nodeList.item(i));
		}
		return elements;
	}	
	
	public static String readFileAsString(String filePath, String encoding) throws IOException {	    
		int initialBufferSize = 4096;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// The stream is closed in finally even if a read throws. Decoding happens after the close,
		// with the default charset when encoding is null.
		FileInputStream fis =  new FileInputStream(filePath); 
		try {					
			byte[] buf = new byte[initialBufferSize];
			while (true)
	    			{
			    int r = fis.read(buf);
			    if (r<=0 && fis.available()<=0) break;
			    if (r > 0) 
			    	bout.write(buf, 0, r);
			    }
		}
		finally {
			fis.close();
		}
		
		if (encoding!=null) return new String(bout.toByteArray(), encoding);	
	    return new String(bout.toByteArray());
	}
	
	public static JSONObject getDirectoryMetadata(String path) {		
			try {
				// Reads a file named info in the directory as UTF-8 JSON. Returns null both when
				// the file is absent and when reading or parsing fails; a failure is logged.
				File f = new File(path + File.separator + "info");
				if (f.exists()) {
					String jsonString = Tools.readFileAsString(f.getAbsolutePath(), "utf-8");
					return new JSONObject(jsonString);
				}
			}
			catch (Exception e) {
				LogUtils.e(e);
			}
			
			return null;
	}
	
	public static JSONObject getDirectoryMetadata(File path) {		
			try {
				// Same lookup as the String overload, built from the File's absolute path.
				File f = new File(path.getAbsolutePath() + File.separator + "info");
				if (f.exists()) {
					String jsonString = Tools.readFileAsString(f.getAbsolutePath(), "utf-8");
					return new JSONObject(jsonString);
				}
			}
			catch (Exception e) {
				LogUtils.e(e);
			}
			
			return null;
	}
	
	public static long getExternalStorageFreeSpaceMB() {
		// Returns 0 unless external storage is mounted read-write.
		if (!isSDCardWritable()) {
		    return 0;
		}
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath()); 
		// The block count is cast to long before multiplying, so the product is computed in long.
		// A negative result is reported as a fixed 10000 MB.
		long bytesFree = (long) stat.getAvailableBlocks() * stat.getBlockSize(); 
		if (bytesFree < 0) return 10000;
		// 1048576 is 1024*1024. For example, 5,242,880 free bytes give 5.
		return (bytesFree/1048576);
	}
	
	public static long getExternalStorageFreeSpaceKB() {
		if (!isSDCardWritable()) {
		    return 0;
		}
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath()); 
		long bytesFree = (long) stat.getAvailableBlocks() * stat.getBlockSize(); 
		// This 10000 * 1024 KB matches the 10000 MB fallback of the MB variant.
		if (bytesFree < 0) return 10000 * 1024;
		return (bytesFree/1024);
	}
	
	public static int parseHex(String str) {
		if (str == null) throw new IllegalArgumentException();
		
		// Only a lowercase 0x prefix is stripped. Values above 0x7FFFFFFF, such as FF000000, make
		// Integer.parseInt throw NumberFormatException.
		if (str.startsWith("0x")) {		
			return Integer.parseInt(str.substring(2),16);
		}
		else {
			return Integer.parseInt(str,16);	
		}
		
	}
	
	public static boolean parseBool(String str) {
		if (str == null) return false;
		
		try {
			// "yes" and "true" in any case, and exactly "1", give true. Everything else, including
			// "0" and null, gives false.
			if ("yes".equalsIgnoreCase(str)) return true;
			if ("true".equalsIgnoreCase(str)) return true;
			if ("1".equals(str)) return true;
			return Boolean.parseBoolean(str);
		} catch (Exception e) {
			return false;
		}
	}
	
	public static String format(Document d) {
		try {
			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer();
			// Output is indented. Any failure while building the transformer or serialising is
			// rethrown as an unchecked RuntimeException.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				
			StreamResult result = new StreamResult(new StringWriter());
			DOMSource source = new DOMSource(d);
			transformer.transform(source, result);
				
			return result.getWriter().toString();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static int parseOpaqueHexColor(String str, int defaultValue) {
		try {
			if (str.startsWith("0x")) {		
				// ORing with 0xFF000000 forces full alpha, so "0x336699" or "336699" becomes
				// 0xFF336699. Any parse failure, including a null string or an 8-digit value too
				// big for int, returns defaultValue.
				return Integer.parseInt(str.substring(2),16) | 0XFF000000;
			}
			else {
				return Integer.parseInt(str,16) | 0XFF000000 ;	
			}
		}
		catch (Exception e) {}
		
		return defaultValue;
	}
	
	public static int parseOpaqueHexColor(String str) {		
		// Same parsing without a fallback, so bad input throws NumberFormatException and null
		// throws NullPointerException.
		if (str.startsWith("0x")) {		
			return Integer.parseInt(str.substring(2),16) | 0XFF000000;
		}
		else {
			return Integer.parseInt(str,16) | 0XFF000000 ;	
		}
		
	}
			
	public static Size parseSize(Element elem) {		
		Size size = new Size();
		// DOM returns an empty string for a missing attribute, which parseFloat rejects. All four
		// attributes (left, top, width and height) are therefore required.
		size.x = Float.parseFloat(elem.getAttribute("left"));
		size.y = Float.parseFloat(elem.getAttribute("top"));
		size.w = Float.parseFloat(elem.getAttribute("width"));
		size.h = Float.parseFloat(elem.getAttribute("height"));		
		return size;
	}
	
	public static int percent(int val, int percent) {
		// Integer division truncates. For example, percent(7, 50) is 3.
		return (val * percent) / 100;
	}
	
	public static boolean isSDCardReadOnly()
	{
		String state = Environment.getExternalStorageState();

		// Only the read-only mounted state returns true; an unmounted or missing card also returns
		// false.
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    return true;
		} else {
		    return false;
		}
	}
	
	public static boolean isSDCardWritable() {
		String state = Environment.getExternalStorageState();

		// Only the fully mounted read-write state counts as writable.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    return true;
		} else {
		    return false;
		}
	}
	
	public static LinearLayout.LayoutParams getLinearLayoutParams(String w, String h) {
		int width = 0;
		int height = 0;
		
		// Each dimension is "wrap", "fill" or an integer pixel count. Anything else, including
		// null, reaches parseInt and throws NumberFormatException.
		if ("wrap".equals(w)) {
			width = LinearLayout.LayoutParams.WRAP_CONTENT;
		}
		else if ("fill".equals(w)) {
			width = LinearLayout.LayoutParams.FILL_PARENT;
		}
		else {
			width = Integer.parseInt(w);	
		}
		
		if ("wrap".equals(h)) {
			height = LinearLayout.LayoutParams.WRAP_CONTENT;
		}
		else if ("fill".equals(h)) {
			height = LinearLayout.LayoutParams.FILL_PARENT;
		}
		else {
			height = Integer.parseInt(h);	
		}
		
		return new LinearLayout.LayoutParams(width,height);
	}
	
	//pokud je hodnota -1 nebo -2 berou se jako konstanty MATCH_PARENT a WRAP_CONTENT
	@SuppressWarnings("deprecation")
	public static LinearLayout.LayoutParams getLinearLayoutParams(int width, int height) {
		return new LinearLayout.LayoutParams(width,height);
	}
	
	public static LayoutAlign parseAlign(Element elem) {
		LayoutAlign align = new LayoutAlign();
		// The edge attributes are copied as raw strings, and each absent one becomes an empty
		// string. Margin and orientation are set only when present; otherwise the LayoutAlign
		// defaults stay.
		align.left = elem.getAttribute("left");
		align.right = elem.getAttribute("right");
		align.top = elem.getAttribute("top");
		align.bottom = elem.getAttribute("bottom");		
		
		if (elem.hasAttribute("margin")) {
			align.margin = Float.parseFloat(elem.getAttribute("margin"));
		}
				
		if (elem.hasAttribute("layoutOrientation")) {
			String s = elem.getAttribute("layoutOrientation");
			// Only the exact string "vertical" selects LinearLayout.VERTICAL; every other value
			// stores 2.
			align.orientation = "vertical".equals(s) ? LinearLayout.VERTICAL : 2;			
		}
		
		return align;
	}
	
	public static void copyStream(InputStream in, OutputStream out, int buffSize) throws IOException {
		byte[] buffer = new byte[buffSize];
		
		// Stops at the first read that returns 0 or -1. Neither stream is flushed or closed here;
		// that is left to the caller.
		while (true) {
			int r = in.read(buffer);
			if (r <= 0) break;
			out.write(buffer,0, r);
		}
	}
	
	public static void copyFile(File sourceFile, File destinationFile) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(sourceFile);
			out = new FileOutputStream(destinationFile);
			// Copies in 64000-byte chunks.
			copyStream(in,out,64000);
		}
		catch (Exception e) {
			LogUtils.e(e);
			// The destination is deleted only if it was opened, so a failure opening the source
			// leaves any existing destination untouched.
			if (out != null)
				destinationFile.delete(); // no partial copy is left behind
		}
		finally{
			// If opening failed, in or out is still null. The resulting NullPointerException is
			// swallowed by each catch, so both closes are always attempted.
			try { in.close(); }catch (Exception e){  }	
			try { out.close(); }catch (Exception e){  }	
		}
	}	
	
	public static void encrypt(FileInputStream fis, FileOutputStream fos, int bufferSize) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		// Uses the provider's default AES transformation and a key built in code. decrypt builds
		// the same key and transformation, which is what lets it read this output.
		SecretKeySpec sks = new SecretKeySpec("PLACEHOLDER_AES_KEY_32_BYTES_LEN".getBytes(), "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, sks);
		CipherOutputStream cos = new CipherOutputStream(fos, cipher);
		byte[] buffer = new byte[bufferSize];
		
		while (true) {
			int r = fis.read(buffer);
			if (r == -1) break;
			cos.write(buffer,0,r);
		}
		
		// close() on the CipherOutputStream runs the final cipher step, writes the last padded
		// block and closes fos. fis is closed as well, so the caller gives up both streams.
		cos.flush();
		cos.close();
		fis.close();
	}
	
	public static void decrypt(FileInputStream fis, FileOutputStream fos, int bufferSize) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		// Mirrors encrypt with the same key. CipherInputStream applies the final block and padding
		// at end of stream.
		SecretKeySpec sks = new SecretKeySpec("PLACEHOLDER_AES_KEY_32_BYTES_LEN".getBytes(), "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, sks);
		
		CipherInputStream cis = new CipherInputStream(fis, cipher);
		byte[] buffer = new byte[bufferSize];
		while (true) {
			int r = cis.read(buffer);
			if (r == -1) break;
			fos.write(buffer,0,r);
		}
		
		// fos is closed here, and closing the cipher stream also closes fis.
		fos.flush();
		fos.close();
		cis.close();
	}
	
	@SuppressWarnings("deprecation")
	public static void fixHeightOfTextView(final TextView tv, final int maxlines, final boolean forceLayout) {
		ViewTreeObserver vto = tv.getViewTreeObserver();
		
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		        public void onGlobalLayout() {	    
		           try {
		        	   // The listener removes itself first so the height is set only once. The
		        	   // setLayoutParams call below causes another layout pass that would
		        	   // otherwise run this again.
		        	   tv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		           }
		           catch (Exception e) {
		        	   LogUtils.e(e);
		           } 
		           
		           float y = 0;
		           // Empty text leaves the layout params unchanged.
		           if (tv.getText().length() > 0) {	        	   
		        	   String text= tv.getText().toString();
		        	   TextPaint paint= tv.getPaint();
		        	   Rect boundsRect = new Rect();
		        	   paint.getTextBounds(text, 0, text.length(), boundsRect);
		        	   int width= boundsRect.width();
		        	   
		        	   int lines = 1;
		        	   
		        	   // Each line is counted as 1.1 times the line height. y starts with one such
		        	   // line and gains one more per estimated wrap.
		        	   float height = tv.getLineHeight() * 1.1f;
		        	   
		        	   y += height;
		        	   
		        	   // estimate the number of wrapped lines, at most maxlines
		        	   while ((width > tv.getWidth())) {
		        		   // For example, text 450 px wide in a 200 px view with maxlines 3 goes
		        		   // 450, 250, 50. That gives 3 lines and a height of 3.3 line heights.
		        		   if (lines >= maxlines) break;
		        		   width -= tv.getWidth();
		        		   lines++;
		        		   y += height;
		        	   }
		        	   // The cast requires the TextView to sit in a LinearLayout; any other params
		        	   // type throws ClassCastException.
		        	   LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
		        	   if (lines == 1) {
		        		   // Single-line text gets pixelDensity extra pixels, doubled when the
		        		   // phone layout is used.
		        		   y += (MainActivity.PHONE_LAYOUT ? 2 : 1) * MainActivity.pixelDensity;
		        	   }
		        	   
		        	   params.height = Math.round(y);
		        	   tv.setLayoutParams(params); 
		        	   
		        	   if (forceLayout) {
		        		   ((ViewGroup) tv.getParent()).forceLayout();
		        	   }
		           }	        	   
		        }

		    }); 
		}
	}

	public static void setVisibilityFromBG(final Activity a,final View v, final int visibility) {
		// runOnUiThread runs the change at once when already on the UI thread, and otherwise
		// queues it.
		a.runOnUiThread(new Runnable() {
			public void run() {
				v.setVisibility(visibility);
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	public static void fixWidthOfView(final View tv, final double minWidth, final double maxWidth) {
		ViewTreeObserver vto = tv.getViewTreeObserver();
		
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		        public void onGlobalLayout() {	    
		           try {
		        	   tv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		           }
		           catch (Exception e) {
		        	   LogUtils.e(e);
		           }   	   		        	   
		        	   		        	   
		           // Clamps the measured width into [minWidth, maxWidth], truncated to int. For
		           // example, a 500 px view with bounds 100 and 300 gets width 300. A width
		           // already inside the bounds leaves the params untouched.
		           if (tv.getWidth() < minWidth || tv.getWidth() > maxWidth) {
		        	   ViewGroup.LayoutParams params = tv.getLayoutParams();
		        	   if (tv.getWidth() < minWidth) {
		        		   params.width = (int)minWidth; 
		        		   tv.setLayoutParams(params); 
		        	   }
		        	   else if (tv.getWidth() > maxWidth) {
		        		   params.width = (int)maxWidth; 
		        		   tv.setLayoutParams(params); 
		        	   }
	        	   }	        	   
		        }

		    }); 
		}
	}
	
	public static void invokeEmail(final String subject, final String content, final Activity a, final boolean asHtmlContent, final String email) {
		// The same share without attachments.
		invokeEmail(subject, content, a, asHtmlContent, email, null);
	}
	
	public static void invokeEmail(final String subject, final String content, final Activity a, final boolean asHtmlContent, 
			final String email,String[] attachmentContents) {
		// Builds an ACTION_SEND_MULTIPLE intent per mail app. Each carries the subject, body and
		// optional recipient, plus any attachment texts written to files and shared through
		// FileProvider. A chooser limited to those apps is then shown; if none is found, a toast
		// is shown instead.
		ArrayList<File> attachFiles = new ArrayList<File>();

		try {

			final ArrayList<Intent> targetedShareIntents = new ArrayList<Intent>();

			Intent intent = new Intent(Intent.ACTION_SEND);
			// The message/rfc822 type is used only to discover apps that handle email. The intents
			// actually sent use ACTION_SEND_MULTIPLE with a text type.
			intent.setType("message/rfc822");
					
			PackageManager pm = a.getPackageManager();
			List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
			if (!resInfo.isEmpty()) {
				
				Uri[] attachments = null; 
				
				if (attachmentContents != null && attachmentContents.length > 0) {
					attachments = new Uri[attachmentContents.length];
					try {
						String packageName = a.getApplication().getPackageName();
			            
						// Attachments live under the app's internal files dir, in a folder named
						// after the package. The FileProvider authority <package>.provider must
						// cover this folder, or getUriForFile throws.
						final File tempDir = new File(a.getFilesDir() + "/" + packageName + "/");            
			            System.out.println("Files Dir: " + tempDir.getAbsolutePath());
			            tempDir.mkdirs();			            
			            
			            // remove attachments left over from earlier calls
			            File[] oldFiles = tempDir.listFiles();
			            for (File f : oldFiles) {
			            	// Removes attachments written by earlier calls, matched by their file
			            	// name prefix.
			            	if (f.getName().startsWith("newsplus-log-")) {
			            		f.delete();
			            	}
			            }
			            
			            for (int i = 0; i < attachmentContents.length; i++) {
			            	// The index and a date-time string in the name keep each attachment of
			            	// one call distinct.
			            	final File attachment1 = new File(tempDir, "newsplus-log-" + i + "-" + CommonUtils.getDateTimeAsString(null) +  ".txt");
			                attachment1.deleteOnExit();
			                
			                FileUtils.writeToFile(attachmentContents[i].getBytes(), attachment1);
			                
			                attachments[i] = FileProvider.getUriForFile(a, a.getPackageName() + ".provider", attachment1);
			                
			                attachFiles.add(attachment1);
			            }		          
			                    	
					} catch (Exception e) {
						// An attachment failure is logged and the share goes on. Slots not filled
						// by then stay null in attachments.
						Log.e("invokeMaile", e.getMessage(), e);
						e.printStackTrace();
					}
				}
				
			    for (ResolveInfo info : resInfo) {

			        final Intent targetedShareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

			        if(asHtmlContent)
			            targetedShareIntent.setType("text/html");
			        else
			            targetedShareIntent.setType("text/plain");

			        // Only handlers whose package or activity name contains "mail" or "outlook"
			        // are added to the list. Intents for other handlers are built but never sent.
			        if ( info.activityInfo.packageName.toLowerCase().contains("mail") || info.activityInfo.name.toLowerCase().contains("mail") ||
			             info.activityInfo.packageName.toLowerCase().contains("outlook") || info.activityInfo.name.toLowerCase().contains("outlook") ) {
			            	if (email != null ) {
			            		targetedShareIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });			            		
			            	}
			            	
			                targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);  
			                
			                // Html.fromHtml(...).toString() strips the markup, so EXTRA_TEXT holds
			                // plain text even when the type is text/html.
			                targetedShareIntent.putExtra(Intent.EXTRA_TEXT,asHtmlContent ? Html.fromHtml(content).toString() : content);

			                targetedShareIntent.setPackage(info.activityInfo.packageName);
			                targetedShareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_GRANT_READ_URI_PERMISSION + Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			                targetedShareIntents.add(targetedShareIntent);
			            }

			        if ( attachments != null) {
			            targetedShareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(attachments)));	            
			            // The read grant flags let the receiving app open the FileProvider URIs.
			            targetedShareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_GRANT_READ_URI_PERMISSION + Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			        }
			    }

			    if (targetedShareIntents.isEmpty()) {
			    	Toast.makeText(a, R.string.msgNoEmailAppFound, Toast.LENGTH_LONG).show();
			    	return;
			    }
		        // The first targeted intent becomes the chooser's main target, and the rest go in
		        // EXTRA_INITIAL_INTENTS, so each matching mail app is listed once.
		        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0),a.getString(R.string.select));
		        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_GRANT_READ_URI_PERMISSION + Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
		        a.startActivity(chooserIntent);
			}
			else {
				Toast.makeText(a, R.string.msgNoEmailAppFound, Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {
			
		} 
	}
	
	@SuppressWarnings("deprecation")
	public static void runAfterLayout(final View v, final Runnable r) {
		// Runs r once, after the next global layout of v. If the observer is no longer alive,
		// nothing is registered and r never runs.
		ViewTreeObserver vto = v.getViewTreeObserver();
		
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		        public void onGlobalLayout() {	    
		        	
		        	 try {
			        	   v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			           }
			           catch (Exception e) {
			        	   LogUtils.e(e);
			           } 
		           
		        	try {
		        		// Exceptions from r are logged, not passed on. The listener is already
		        		// removed by then, so a failing r does not run again.
		        		r.run();
		        	}
		        	catch (Exception e){
		        		LogUtils.e(e);
		        	}		          
		         
		        }

		    });
		}
	}
	
	public static boolean isBrightColor(int color) {
		// Averages the RGB channels and ignores alpha. For example, 0xFF808080 averages 128 and is
		// not bright, while 0xFF818181 averages 129 and is.
		int r = (color >> 16) & 0xFF;
		int g = (color >> 8) & 0xFF;
		int b = color & 0xFF;
		int brightness = (r + g + b) / 3;
		return brightness > 128;
		 
	}

	
	public static void setSize(View v, int width, int height) {
		// The view must already have layout params; a view that has none set returns null here.
		ViewGroup.LayoutParams params = v.getLayoutParams();
		params.width = width;
		params.height = height;
		v.setLayoutParams(params);
	}
	
	public static long daysToMs(int days) {
		// 24L makes the whole product long. For example, 30 days gives 2,592,000,000 ms, which is
		// beyond int range.
		return days * 24L * 60 * 60 * 1000;
	}
	
	public static void fixHeightSize(TextView tv) {
	}
	
	public static long hoursToMs(float hours) {		
		// Multiplying by 1000 before the cast keeps fractions down to the millisecond scale: 1.5
		// hours becomes 1500, then 5,400,000 ms.
		return ((long)(hours * 1000)) * 60 * 60;
	}
	
	public static boolean isScreen(int configScreenLayout, int size) {
		// Masks out the screen-size bits of Configuration.screenLayout and compares them with one
		// SCREENLAYOUT_SIZE_* constant.
		return ((configScreenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == size);
	}
	
	public static float percent(float val, float percent) {
		// Unlike the int overload, this keeps fractions. For example, percent(7f, 50f) is 3.5.
		return (val / 100f) * percent;
	}
	
	//Calendar.DAY_OF_WEEK -> Monday 0, Tuesday 1 ... Sunday 6
	static int[] daysRemap = new int[] {-1,6,0,1,2,3,4,5};
}
