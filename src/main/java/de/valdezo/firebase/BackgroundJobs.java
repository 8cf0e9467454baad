/*
 * A WorkManager worker that, for input type "download", initializes the data source, parsing and
 * purchases, then fetches newsstand content. A retry count in shared preferences caps attempts at
 * five: each run raises it and a successful load resets it. The run that reaches five returns
 * failure instead of retry. Any other type, and any exception, ends in failure. FirebaseMessaging
 * enqueues this worker with exponential backoff.
 */
package de.valdezo.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cz.galrirex.inewshd.DataSource;
import cz.galrirex.inewshd.DeviceUuidFactory;
import cz.galrirex.inewshd.R;
import cz.galrirex.inewshd.ShareManager;

import de.zalrevex.inews.util.AndroidUtils;
import de.zalrevex.inews.util.CommonUtils;
import de.zalrevex.inews.util.GoogleAnalyticsUtils;
import de.zalrevex.inews.util.LogUtils;
import de.zalrevex.inews.util.NetUtil;
import de.zalrevex.inews.util.NewsstandUtils;

import java.util.Arrays;

public class BackgroundJobs extends Worker {
    public BackgroundJobs(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {

        String type = getInputData().getString("type");

        Log.i(ShareManager.TAG, "Message start schedule");

        boolean result = false;

        if (type.equals("download")) {
            try {
                LogUtils.i(AndroidUtils.getNetworkInfoForLog(getApplicationContext()));
                CommonUtils.tryToSleep(5000);

                DataSource dataSource = new DataSource(getApplicationContext());

                SharedPreferences prefs = getApplicationContext().getSharedPreferences("", Context.MODE_PRIVATE);
                // Example: a run that reads 4 stores 5 and, if the load fails, returns failure;
                // the next run then reads 5, resets the count to 0 and fails at once without
                // loading.
                int pushtries = prefs.getInt("pushTries", 0);
                if (pushtries == 5) {
                    LogUtils.i("Load Edition via push abort with max retry");
                    prefs.edit().putInt("pushTries", 0).apply();
                    return Result.failure();
                }
                prefs.edit().putInt("pushTries", pushtries + 1).apply();

                // Configuration is loaded only when the data source has none yet; the server
                // config version is just logged.
                if (dataSource.getConfig() == null) {
                    dataSource.init(getApplicationContext());
                    LogUtils.i("dataSource init finished.");
                    LogUtils.i("server config version = " + Arrays.toString(NetUtil.getUrlData(dataSource.getAPPCONFIG_URL_ver())));
                }

                dataSource.initParse(getApplicationContext().getResources().getColor(R.color.bg_site_bg), false, true);

                // The device UUID serves as the identity for purchase initialization.
                String mDeviceUdid = new DeviceUuidFactory(getApplicationContext()).getDeviceUuid().toString();
                dataSource.initPurchases(getApplicationContext(), mDeviceUdid, true);

                long now = System.currentTimeMillis();
                result = NewsstandUtils.getNewsStandContent(getApplicationContext(), dataSource);
                // now is always positive here, so result alone decides; the elapsed load time is
                // sent as a timing event.
                if (now > 0 && result) {
                    LogUtils.i("Google Analytics event on thread");
                    GoogleAnalyticsUtils.sendTiming(getApplicationContext(), System.currentTimeMillis() - now, "newsstand", "", "newsstand_duration");
                    // A download that worked starts the count of tries anew.
                    prefs.edit().putInt("pushTries", 0).apply();
                    return Result.success();
                } else {
                    // Retry is returned until this run's count reaches 5; WorkManager then reruns
                    // the worker after the backoff set by whoever enqueued it.
                    if (pushtries + 1 == 5)
                        return Worker.Result.failure();
                    else
                        return Worker.Result.retry();
                }

            } catch (Exception e) {
                // An exception returns failure without resetting the count, so the attempt still
                // counts toward the limit.
                LogUtils.e(e);
                LogUtils.i("Load Edition via push abort");
            }
            return Worker.Result.failure();

        }
        // Types other than "download" do no work.
        return Result.failure();
    }
}
