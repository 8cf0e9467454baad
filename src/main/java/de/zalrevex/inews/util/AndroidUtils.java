package de.zalrevex.inews.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import cz.galrirex.inewshd.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AndroidUtils {

    private static final String TAG = "AndroidUtils";

    public static enum CpuArch {
        ARM, MIPS, X86
    }

    /**
     * Returns the Android version (ordinal value of API version)
     * @return the Android version represented as Integer
     */
    public static int getAndroidVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Returns the Android version in human readable String
     * @return the Android version represented as String (eg. 4.1.2/JOP32B)
     */
    public static String getAndroidVersionString() {
        return android.os.Build.VERSION.RELEASE + "/" + android.os.Build.DISPLAY;
    }

    /**
     * Returns the device code name
     * @return device name (eg. hammerhd)
     */
    public static String getDevice() {
        return android.os.Build.DEVICE;
    }

    /**
     * Returns the device hardware
     * @return device hardware interface (eg. qcom)
     */
    public static String getHardware() {
        return android.os.Build.HARDWARE;
    }

    /**
     * Returns the device model
     * @return model of the device (eg. LG-D802)
     */
    public static String getModel() {
        return android.os.Build.MODEL;
    }

    /**
     * Returns the manufacturer of the device
     * @return manufacturer (eg. LGE)
     */
    public static String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    /**
     * Returns the branding of the device
     * @return branding of the device (eg. google)
     */
    public static String getBranding() {
        return android.os.Build.BRAND;
    }

    /**
     * Returns the network info that can be used to append to the log message
     * @param context the context of the caller
     * @return a string with network info like connected=true,connecting=true,type=WIFI
     */
    public static String getNetworkInfoForLog(Context context) {
        String logRes = "";
        NetworkInfo network_info = getNetworkInfo(context);
        if(network_info != null) {
            logRes = "NetworkInfo: connected=" + network_info.isConnected() + ",connecting=" + network_info.isConnectedOrConnecting() + ", type=" + network_info.getTypeName();
        } else {
            logRes = "NetworkInfo is null";
        }
        return logRes;
    }

    /**
     * Returns the NetworkInfo
     * @param context context of the callee
     * @return NetworkInfo object or null if the context is null
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        if(context == null) {
            LogUtils.e("getNetworkInfo: CONTEXT IS NULL");
            return null;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Also returns null when no network is active.
        return connectivityManager.getActiveNetworkInfo();
    }


    /**
     * Determines CPU architecture.
     * @return one of ARM, MIPS, X86 or null
     */
    public static CpuArch getCpuInfo() {
        String osArch = System.getProperty("os.arch");
        // the content contains os architecture
        // we check the first three characters as the content may differ on various devices
        // ("armv7l" and 64-bit "aarch64" are ARM, "x86_64" and "i686" X86)

        osArch = osArch.substring(0,3).toUpperCase();
        if(osArch.equals("ARM") || osArch.equals("AAR")) {
            return CpuArch.ARM;
        }
        else if(osArch.equals("MIP")) {
            return CpuArch.MIPS;
        }
        else if(osArch.equals("X86") || osArch.matches("I[3-6]8")) {
            return CpuArch.X86;
        }

        return null;
    }

    /**
     * Returns the logcat
     * @return logcat
     */
    public static String readLogCat() {
        try {
            Process process = Runtime.getRuntime().exec(
                    "logcat -d");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            StringBuilder log=new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line+"\n");
            }
            bufferedReader.close();
            process.destroy();
            return log.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads the global developer options flag. A missing setting, a null context or any other
     * exception reports false.
     */
    public static boolean isDevelopmentSettingsEnabled(Context ctx) {
        boolean enabled = false;
        try {
            if (Settings.Global.getInt(
                    ctx.getContentResolver(),
                    Settings.Global.DEVELOPMENT_SETTINGS_ENABLED) == 1) {
                enabled = true;
            }
        } catch (Exception e) {
            enabled = false;
        }
        Log.i(TAG, "developer options: " + enabled);
        return enabled;
    }

    /**
     * A null context or missing service is caught and reported as not connected.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean isConnected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            isConnected = (networkInfo != null && networkInfo.isConnected());
        } catch (Exception e) {
            Log.e(TAG, "isNetworkConnected Error: " + e.getMessage());
        }
        return isConnected;
    }

    public static void showToast(final Activity ctx, final String text, final int duration) {
        // Toasts must be shown on the UI thread. Posting the work there lets callers use this from
        // background threads.
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, text, duration).show();
            }
        });
    }

    public static boolean notification(Context context, int notificationId, String title, String text,
                                int priority, String channel, PendingIntent resultPendingIntent) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // This channel id must match the channel created below on Android 8.0 and later, or the
        // notification is not shown.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(priority);

        if (resultPendingIntent != null) {
            mBuilder.setContentIntent(resultPendingIntent);
        }

        // Android 8.0 support
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channel,
                    channel, NotificationManager.IMPORTANCE_LOW);
            mChannel.setSound(null, null); // Disable sound for the channel
            // A channel's importance and sound cannot be changed once it exists, so it is deleted
            // and re-created on every call to apply these settings. This also discards the user's
            // changes to the channel.
            notificationManager.deleteNotificationChannel(channel);
            notificationManager.createNotificationChannel(mChannel);
        }

        notificationManager.notify(notificationId, mBuilder.build());
        // Always returns true.
        return true;
    }


    public static void makeToastOnUIThread(final Activity ctx, final String message) {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(ctx, message, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }
}
