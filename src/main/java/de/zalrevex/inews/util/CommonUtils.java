/*
 * Static helpers for empty checks, date ranges and arithmetic, hex and byte conversion, digests,
 * size labels and build time. The shared Calendar and NumberFormat are changed on every use, so
 * each method that uses them holds that object's lock for the whole computation. All methods are
 * static and keep no state between calls.
 */
package de.zalrevex.inews.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CommonUtils {

    private static SimpleDateFormat sdfGetDateTimeAsString = new SimpleDateFormat("yyyyMMdd_HHmmss");
    /**
     * The ZZZZ zone pattern parses offsets such as +0000 but not a bare Z, so getXsdDateTime2Date
     * rewrites a trailing Z first.
     */
    private static final SimpleDateFormat sdfXsdDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");

    /**
     * One instance is reused by getDateForMidnight, addDays and addMonths, each of which locks on
     * it.
     */
    private final static Calendar calcCalendar = Calendar.getInstance();
    private final static NumberFormat nfByteSize = NumberFormat.getNumberInstance();
    public static final long MINUTE_IN_SECONDS = 60;
    public static final long MINUTE_IN_MILLISECONDS = 60 * 1000;
    public static final long HOUR_IN_SECONDS = 60 * 60;
    public static final long HOUR_IN_MILLISECONDS = 60 * MINUTE_IN_MILLISECONDS;
    public static final long DAY_IN_SECONDS = 24 * HOUR_IN_SECONDS;
    public static final long DAY_IN_MILLISECONDS = 24 * HOUR_IN_MILLISECONDS;


    public static boolean isEmpty(String p) {
        return p==null || p.length() == 0;
    }

    public static boolean notEmpty(String p) {
        return !isEmpty(p);
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.size() == 0;
    }

    public static boolean notEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    /**
     * Returns false if the sleep throws, for example when the thread is interrupted; yield is
     * static, so it acts on the current thread either way.
     */
    public static boolean tryToSleep(long millis) {
        try {
            Thread.currentThread().yield();
            Thread.sleep(millis);
            return true;
        } catch(Exception x) {}
        return false;
    }

    /**
     * If current is between o and n, return true, else false
     * @param current
     * @param o
     * @param n
     * @return true if inside the interval <o,n>
     */
    public static boolean isBetween(Date current, Date o, Date n) {
        return isBetween(current, o, n, true);
    }

    /**
     * if current is between o and n, return true, else false
     * @param current
     * @param o start
     * @param n end
     * @param maxInclusive if true then maxDate is within interval <o,n>, otherwise <o,n)
     * @return
     */
    public static boolean isBetween(Date current, Date o, Date n, boolean maxInclusive) {
        // A negative result means current is before the bound, and a positive one means it is
        // after; the start bound is inclusive in both modes.
        int minimalni = current.compareTo(o);
        int maximalni = current.compareTo(n);
        // When current equals n, maximalni is 0. This branch then returns true, while the
        // exclusive branch below returns false because 0 >= 0.
        if (maxInclusive) {
            if (minimalni < 0 ||maximalni > 0) {
                return false;
            }
            return true;
        } else {
            if (minimalni < 0 || maximalni >= 0) {
                return false;
            }
            return true;
        }
    }

    /**
     * Vrati objekt Date vlozeny jako parametr nastaveny na pulnoc
     * @param next Vstupni dat - muze byt null, pak se pouzije aktualni cas
     * @return Vraci datum ds pulnocni casem
     */
    public static Date getDateForMidnight(Date next) {
        // A null input means the current time; hours, minutes, seconds and milliseconds are
        // cleared in the default time zone.
        synchronized(calcCalendar) {
            if (next == null) {
                next = new Date();
            }
            calcCalendar.setTime(next);
            calcCalendar.set(Calendar.HOUR_OF_DAY, 0);
            calcCalendar.set(Calendar.MINUTE, 0);
            calcCalendar.set(Calendar.SECOND, 0);
            calcCalendar.set(Calendar.MILLISECOND, 0);
            return calcCalendar.getTime();
        }
    }

    public static String getDateTimeAsString(Date next) {
        if (next == null) {
            next = new Date();
        }
        return sdfGetDateTimeAsString.format(next);
    }

    public static String getDateAsString(Date outDay, SimpleDateFormat sdf) {
        if (outDay == null) {
            outDay = new Date();
        }
        return sdf.format(outDay);
    }

    public static Date getDateFromString(String date, SimpleDateFormat sdf) {
        try {
            return sdf.parse(date);
        } catch (Exception x) {
            LogUtils.e("could not parse date " + date, x);
        }
        return null;
    }

    public static Date getXsdDateTime2Date(String configDate) {
        // Only a Z at the very end is replaced, so "...T10:00:00Z" becomes "...T10:00:00+0000". A
        // null input throws NullPointerException, and text that fails to parse returns null.
        configDate = configDate.replaceAll("Z$", "+0000");
        try {
            return sdfXsdDateTime.parse(configDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }


    public static long getTimeDiffInSeconds(long time1, long time2) {
        // Integer division truncates before abs is applied, so a gap of 1999 ms gives 1, and the
        // order of the two arguments does not matter.
        return Math.abs((time1 - time2)/1000);
    }

    public static long getTimeDiffInMinutes(long time1, long time2) {
        // Truncates again, so 119 seconds count as 1 minute.
        return getTimeDiffInSeconds(time1, time2) / MINUTE_IN_SECONDS;
    }

    public static Date addDays(Date date, int days) {
        synchronized(calcCalendar) {
            calcCalendar.setTime(date);
            // Calendar.add carries into months and years, so adding 1 day to the last day of a
            // month gives the first day of the next.
            calcCalendar.add(Calendar.DAY_OF_MONTH, days);
            return calcCalendar.getTime();
        }
    }

    public static Date addMonths(Date date, int months) {
        synchronized(calcCalendar) {
            calcCalendar.setTime(date);
            calcCalendar.add(Calendar.MONTH, months);
            return calcCalendar.getTime();
        }
    }

    /**
     * vstupni pole bytu prevede na HEX string
     * @param data Pole bytu
     * @return HEX string z bytu
     */
    public static String bytesToString(byte[] data) {
        // Each byte becomes two lowercase hex digits: -1 is shifted by 256 to 255 and gives "ff",
        // and 10 gives "a", which is padded to "0a". The buffer capacity is only a starting size.
        final StringBuffer sb = new StringBuffer(data.length);
        String hex;
        int l;
        for (int i = 0; i < data.length; i++) {
            hex = Integer.toHexString(data[i]);
            l = data[i];
            if (l < 0) {l = l + 256;}
            hex = Integer.toHexString(l);
            if (hex.length() == 8) {hex = hex.substring(6, 8);}
            if (hex.length() != 2) {hex = "0" + hex;}
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Reads two characters per byte, so "0aff" gives {10, -1}. An odd length makes substring
     * throw, and a non-hex pair throws NumberFormatException.
     */
    public static byte[] stringToBytes(String s) {
        ByteArrayOutputStream oos = new ByteArrayOutputStream();
        for(int i=0; i<s.length();) {
            // i is advanced inside the substring call, so the start index is read before the += 2
            // takes effect.
            oos.write(Integer.parseInt(s.substring(i,i+=2), 16));
        }
        return oos.toByteArray();
    }

    public static byte[] encryptString(String s, String algorithmName) throws NoSuchAlgorithmException {
        // The name is upper-cased before lookup, so "sha-256" works as well as "SHA-256"; an
        // unknown algorithm throws NoSuchAlgorithmException.
        MessageDigest algorithm = MessageDigest.getInstance(algorithmName.toUpperCase());
        try {
            return algorithm.digest(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] getUTF8Bytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // An empty array, not null, is returned if UTF-8 cannot be used.
        return new byte[0];
    }

    /**
     * Vraci data ze size upravena s pripojenymi jednotkami B, kB, MB
     * @param size data
     * @return data s pripojenymi jednotkami
     */
    public static String getDataSize(long size) {
        // Uses decimal units: 1500 gives "1.5kB" and 2500000 gives "2.5MB", with the locale's
        // decimal separator. Sizes of 1000000000 and above fall back to a plain byte count.
        synchronized(nfByteSize) {
            nfByteSize.setMaximumFractionDigits(2);
            if (size < 1000) {
                return "" + size + "B";
            } else if (size < 1000 * 1000) {
                return nfByteSize.format(size/1000d) + "kB";
            } else if (size < 1000 * 1000 * 1000) {
                return nfByteSize.format(size/1000d/1000d) + "MB";
            } else {
                return size + "B";
            }
        }
    }

    public static Date getApplBuildTime(Context appContext) {
        try {
            ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), 0);
            // The build time is read from the stored timestamp of the classes.dex entry in the
            // installed APK. Any failure, including a missing entry, is caught and returns null.
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            zf.close();
            long time = ze.getTime();
            Date dateBuild = new Date(time);
            SimpleDateFormat.getInstance().format(dateBuild);
            return dateBuild;
        } catch (Exception x) {}
        return null;
    }

    public static String getApplBuildTimeAsString(Context appContext) {
        try {
            Date dateBuild = getApplBuildTime(appContext);
            // A null date from getApplBuildTime makes format throw, which is caught and returns
            // null.
            return sdfGetDateTimeAsString.format(dateBuild);
        } catch (Exception x) {}
        return null;
    }

    public static String rotateString(String stringToRotate, boolean rotate, int rotateOffset) {
        try {
            // Each byte is shifted by rotateOffset with byte wraparound, so 'A' (65) + 1 gives 'B'
            // and 255 + 1 gives 0. A later call with the negated offset restores the text, as long
            // as it is Latin-1.
            byte[] vals = stringToRotate.getBytes("ISO-8859-1");
            for (int i = 0; i < vals.length; i++) {
                vals[i] += rotateOffset;
            }
            stringToRotate = new String(vals,"ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return stringToRotate;
    }

}
