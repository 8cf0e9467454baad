/*
 * A WorkManager worker that, when the input value for "download" is "download", takes a 20-minute
 * partial wake lock and starts a low-priority thread. That thread performs the same newsstand load
 * as BackgroundJobs and shares its "pushTries" count in the same preferences file. doWork returns
 * success with result=true right after starting the thread, so WorkManager never learns the load's
 * outcome and never retries it. The thread releases the wake lock in its finally block.
 */
package de.valdezo.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cz.galrirex.inewshd.DataSource;
import cz.galrirex.inewshd.DeviceUuidFactory;
import cz.galrirex.inewshd.R;

import de.zalrevex.inews.util.AndroidUtils;
import de.zalrevex.inews.util.CommonUtils;
import de.zalrevex.inews.util.GoogleAnalyticsUtils;
import de.zalrevex.inews.util.LogUtils;
import de.zalrevex.inews.util.NetUtil;
import de.zalrevex.inews.util.NewsstandUtils;

import java.util.Arrays;

public class FirebaseJobs extends Worker {

    /**
     * Both fields are written by the download thread after doWork has returned; only that thread
     * reads them.
     */
    private long now = 0;
    private boolean result = false;
    private static final String TAG = "MyJobService";

    public FirebaseJobs(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }


    /**
     * Does nothing, so a stopped worker leaves the thread and wake lock running until the thread
     * ends or the lock times out.
     */
    @Override
    public void onStopped() {

    }

    @Override
    public Result doWork() {
        LogUtils.i("FirebaseJobs Google Analytics event");
        Data jobParameters = getInputData();
        Log.d(TAG, "FirebaseJobs doWork: receive data" + jobParameters);
        LogUtils.i("FirebaseJobs jobParameters: " + jobParameters);

        // Only the value "download" starts the thread; any other value goes straight to the
        // success result.
        if (jobParameters.getString("download").equals("download")) {

            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            String tag = getApplicationContext().getApplicationInfo().name + "WAKE_LOCK_FOR_NEWSSTAND";
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
            // Timed partial wake lock: 20 × 60 × 1000 = 1,200,000 ms. The download thread releases
            // it when it ends, and the timeout caps it.
            wakeLock.acquire(20 * 60 * 1000 /*20 minutes*/);

            // Runs after doWork has returned. Each exit path, including the early return at the
            // limit and any exception, passes through finally.
            Runnable newsStandRunnable = () -> {

                LogUtils.d("FirebaseJobs Thread() Google Analytics event -> download");

                try {
                    LogUtils.i(AndroidUtils.getNetworkInfoForLog(getApplicationContext()));
                    CommonUtils.tryToSleep(5000);

                    DataSource dataSource = new DataSource(getApplicationContext());

                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("", Context.MODE_PRIVATE);
                    int pushtries = prefs.getInt("pushTries", 0);
                    if (pushtries == 5) {
                        LogUtils.i("FirebaseJobs Load Edition via push abort with max retry");
                        prefs.edit().putInt("pushTries", 0).apply();
                        // Reaching 5 resets the count and ends the thread without loading
                        // anything.
                        Worker.Result.failure();
                        return;
                    }
                    // Only a successful load resets the count, so after five failed pushes in a
                    // row the sixth resets it and skips loading.
                    prefs.edit().putInt("pushTries", pushtries + 1).apply();

                    if (dataSource.getConfig() == null) {
                        dataSource.init(getApplicationContext());
                        LogUtils.i("FirebaseJobs dataSource init finished.");
                        LogUtils.i("FirebaseJobs server config version = " + Arrays.toString(NetUtil.getUrlData(dataSource.getAPPCONFIG_URL_ver())));
                    }

                    dataSource.initParse(getApplicationContext().getResources().getColor(R.color.bg_site_bg), false, true);

                    String mDeviceUdid = new DeviceUuidFactory(getApplicationContext()).getDeviceUuid().toString();
                    dataSource.initPurchases(getApplicationContext(), mDeviceUdid, true);

                    // now is always positive, so the timing event and the count reset depend only
                    // on result.
                    now = System.currentTimeMillis();
                    result = NewsstandUtils.getNewsStandContent(getApplicationContext(), dataSource);
                    if (now > 0 && result) {
                        LogUtils.i("FirebaseJobs Google Analytics event on thread");
                        GoogleAnalyticsUtils.sendTiming(getApplicationContext(), System.currentTimeMillis() - now, "newsstand", "", "newsstand_duration");
                        prefs.edit().putInt("pushTries", 0).apply();
                    }

                    LogUtils.i("FirebaseJobs Load Edition via push result: " + result);

                } catch (Exception e) {
                    LogUtils.e(e);
                    LogUtils.i("FirebaseJobs Load Edition via push abort");
                } finally {
                    // isHeld guards the release because the 20-minute timeout may already have
                    // released the lock.
                    if (wakeLock.isHeld())
                        wakeLock.release();
                }
            };

            Thread t = new Thread(newsStandRunnable);
            // Minimum priority keeps the download thread behind the app's other threads.
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }

        // Returned immediately, independent of the download's result.
        return Result.success(new Data.Builder().putBoolean("result", true).build());
    }

}
