/*
 * Wraps one process-wide java.util.logging Logger so the app can log through static calls at five
 * severities, with optional output to rotating files. setLogLevel maps the app's LogLevel onto the
 * logger's Level, and every w, i, d and v call is filtered by that level and written to whatever
 * handlers the logger has. The e calls also write to Android's Log, so errors reach logcat
 * whatever the level. setLogFile attaches a rotating FileHandler that formats records with
 * AndroidFormatter, and readLogFile later gathers those rotated files, oldest first, into one
 * string. removeOldLogFiles prunes files by name pattern and age.
 */
package de.zalrevex.inews.util;

import android.graphics.Rect;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * LogUtils is helper circular File/Console logger
 */
public class LogUtils {

    private static final String loggerTag = "NewsPlusLog";
    /**
     * Logger.getLogger returns the same named instance across the process, so the level and
     * handlers set here are shared by every caller that asks for this name.
     */
    private static final Logger logger = Logger.getLogger(loggerTag);
    private LogLevel myLevel = LogLevel.info;

    public static Logger getLogger() {
        return logger;
    }

    private static final String TAG = "LogUtils";

    /**
     * fatal and error both map to SEVERE, debug maps to FINER and verbose to FINEST, so isDebug
     * holds for debug and verbose and isVerbose only for verbose.
     */
    public enum LogLevel {
        fatal, error, warning, info, debug, verbose;
    }

    // one-line formatter for the log file, used instead of the default java SimpleFormatter output
    public static class AndroidFormatter extends SimpleFormatter {
        private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss");

        @Override
        public String format(LogRecord record) {

            // Produces one line per record: timestamp, level name, then the raw message; the
            // message is not passed through formatMessage, so parameter placeholders stay as
            // written.
            String ret = sdf.format(new Date(record.getMillis())) +" "+record.getLevel().getName()+" " + record.getMessage() + "\n";

            if(record.getThrown()!=null) {
                Throwable e = record.getThrown();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(baos);
                // Prints the throwable and then each cause in turn, separated by a "caused by"
                // line, into the buffer that is appended after the message line.
                while( e!=null ) {
                    e.printStackTrace(ps);
                    e = e.getCause();
                    if( e != null)
                        ps.println("caused by");
                }

                ret += new String(baos.toByteArray()) + "\n";
                try {
                    baos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            return ret;
        }
    }

    public static boolean isDebug() {
        // isLoggable compares against the effective level, which is inherited from parent loggers
        // when setLogLevel was never called.
        return logger.isLoggable(Level.FINER);
    }

    public static boolean isVerbose() {
        return logger.isLoggable(Level.FINEST);
    }

    /**
     * A null level throws NullPointerException from the switch.
     */
    public static void setLogLevel(LogLevel level) {
        switch (level) {
            case fatal:
                logger.setLevel(Level.SEVERE);
                break;
            case error:
                logger.setLevel(Level.SEVERE);
                break;
            case warning:
                logger.setLevel(Level.WARNING);
                break;
            case info:
                logger.setLevel(Level.INFO);
                break;
            case debug:
                logger.setLevel(Level.FINER);
                break;
            case verbose:
                logger.setLevel(Level.FINEST);
                break;
            default:
                break;
        }
    }

    public static void removeOldLogFiles(File log_file, String regex) {
        try {
            // delete files that are older than 4 days
            File[] files = log_file.getParentFile().listFiles();
            // Four days is 345,600,000 ms; a file is deleted only when its whole name matches the
            // regex, as String.matches requires, and its modification time lies before this
            // border.
            long borderTime = System.currentTimeMillis() - 4 * 24 * 60 * 60 * 1000L;  //four days
            for (File file : files) {
                if (file.getName().matches(regex)) {
                    if (file.lastModified() < borderTime) {
                        i("File " + file.getPath() + " will be deleted");
                        file.delete();
                    }
                }
            }
        }
        catch (NullPointerException e) {
            // listFiles returns null when the parent is not a readable directory, and
            // getParentFile returns null for a bare name; both cases end here with nothing
            // deleted.
            e.printStackTrace();
        }
    }
    public static String readLogFile(File log_file) {
        String result = "";
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            File[] files = log_file.getParentFile().listFiles();
            // FileHandler patterns hold placeholders such as %g, so the name is cut at the first
            // '%': for news%g.log the prefix news matches news0.log and news1.log, while the .lck
            // lock file that FileHandler keeps is skipped.
            int p = log_file.getName().indexOf('%');
            String log_file_name_no_ext = p >= 0 ? log_file.getName().substring(0, p) : log_file.getName();

            ArrayList<File> available_logs = new ArrayList<>();
            if (files != null) {
                for (File f: files) {
                    if (f.getName().startsWith(log_file_name_no_ext)) {
                        if (!f.getName().endsWith(".lck")) {
                            available_logs.add(f);
                        }
                    }
                }
            }

            // Sorts oldest first by modification time, so after rotation the newest entries end up
            // at the end of the string.
            Collections.sort(available_logs, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2)
                {
                    return Long.compare(f1.lastModified(), f2.lastModified());
                }
            });

            for (File f: available_logs) {
                String header = "\n-------------------- "+ f.getName() + " ------------------------\n\n";
                baos.write(header.getBytes());
                baos.write(FileUtils.readFileInByteArray(f));
            }

            baos.close();
            result = new String(baos.toByteArray());

            // Keeps only the last 2,000,000 characters, the newest text: a 2,500,000-character
            // result drops its first 500,000.
            if (result.length() > 2000000) {
                result = result.substring(result.length() - 2000000);
            }
        }
        catch (Exception e) {
            // Any failure while reading returns an empty string, because result is assigned only
            // after all files have been read.
            Log.e(TAG, "could not read log files", e);
        }
        return result;
    }

    // assigns circular file handler: up to 6 files of 200k each
    private static FileHandler fileHandler = null;
    public static void setLogFile(String filename) throws IOException {
        try {
            // Only the first successful call installs a handler; while fileHandler is set, later
            // calls change nothing, even when they pass another filename.
            if (fileHandler == null) {
                // clear previous file handlers
                for (Handler h : logger.getHandlers()) {
                    if (h instanceof FileHandler) {
                        logger.removeHandler(h);
                    }
                }

                // Rotates over 6 files of at most 200000 bytes each and appends to existing files
                // on restart; if construction throws, the exception is only printed, fileHandler
                // stays null and a later call tries again.
                fileHandler = new FileHandler(filename, 200000, 6, true); // append
                fileHandler.setFormatter(new AndroidFormatter());
                logger.addHandler(fileHandler);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void logCaller(Level level) {
        if (isDebug() || logger.isLoggable(level)) {
            // walks the stack up to the first frame outside LogUtils
            StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
            for (StackTraceElement element : stackTraceElements) {
                if (!element.getClassName().endsWith("LogUtils")) {
                    return;
                }
            }
        }
    }

    public static void e(String message, Throwable throwable) {
        logCaller(Level.SEVERE);
        logger.log(Level.SEVERE, message, throwable);
        // Unlike the other levels, errors also go straight to logcat under the same tag,
        // regardless of the logger's level.
        Log.e(loggerTag, message, throwable);
    }

    public static void e(String message) {
        logCaller(Level.SEVERE);
        logger.log(Level.SEVERE, message);
        Log.e(loggerTag, message);
    }

    public static void e(Throwable throwable) {
        logCaller(Level.SEVERE);
        // The logged message is null when the throwable has none; logcat gets an empty message
        // plus the stack trace.
        logger.log(Level.SEVERE, throwable.getMessage(), throwable);
        Log.e(loggerTag, "", throwable);
    }

    public static void w(String message, Throwable throwable) {
        logCaller(Level.WARNING);
        logger.log(Level.WARNING, message, throwable);
    }

    public static void w(String message) {
        logCaller(Level.WARNING);
        logger.log(Level.WARNING, message);
    }

    public static void i(String message, Throwable throwable) {
        logCaller(Level.INFO);
        logger.log(Level.INFO, message, throwable);
    }

    public static void i(Throwable throwable) {
        logCaller(Level.INFO);
        logger.log(Level.INFO, throwable.getMessage(), throwable);
    }

    public static void i(String message) {
        logCaller(Level.INFO);
        logger.log(Level.INFO, message);
    }
    public static void i(String message, Rect rect) {
        logCaller(Level.INFO);
        if (rect == null) {
            logger.log(Level.INFO,  message+" : rect is null");
        } else {
            // The fields are joined without separators, for example "msg :
            // left=0top=5right=10bottom=20".
            logger.log(Level.INFO,  message+" : left="+rect.left+
                    "top="+rect.top+
                    "right="+rect.right+
                    "bottom="+rect.bottom);
        }
    }

    public static void d(String message, Throwable throwable) {
        logCaller(Level.FINER);
        // Logged at FINER, so these messages appear once setLogLevel(debug) or
        // setLogLevel(verbose) is in effect, the same test that isDebug makes.
        logger.log(Level.FINER, message, throwable);
    }

    public static void d(String message) {
        logCaller(Level.FINER);
        logger.log(Level.FINER, message);
    }

    public static void d(Throwable throwable) {
        logCaller(Level.FINER);
        logger.log(Level.FINER, throwable.getMessage(), throwable);
    }

    public static void v(String message, Throwable throwable) {
        // FINEST, the lowest level, passes after setLogLevel(verbose), when isVerbose is true.
        logCaller(Level.FINEST);
        logger.log(Level.FINEST, message, throwable);
    }

    public static void v(String message) {
        logCaller(Level.FINEST);
        logger.log(Level.FINEST, message);
    }

}
