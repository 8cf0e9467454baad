/*
 * Receives Firebase Cloud Messaging messages and either schedules a background download or posts a
 * notification. A data-only message whose sender contains "newsstand" enqueues a BackgroundJobs
 * request with type "download", a network requirement and exponential backoff from 30 seconds. It
 * also sets an alarm a day later that cancels the request if it is still pending. Every other
 * message becomes a notification that opens MainActivity, titled from the notification or the
 * data's "title", with id, alert and title copied into the intent's extras.
 */
package de.valdezo.firebase;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.galrirex.inewshd.MainActivity;
import cz.galrirex.inewshd.R;
import cz.galrirex.inewshd.ShareManager;

import de.zalrevex.inews.util.LogUtils;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FirebaseMessaging extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {

        try {
            LogUtils.i("Message data from: " + message.getFrom());
            LogUtils.i("Message data id: " + message.getMessageId());

            if (message.getNotification() != null) {
                LogUtils.i("Message data notification body: " + message.getNotification().getBody());
                LogUtils.i("Message data notification title: " + message.getNotification().getTitle());
            }

            // Any sender containing "newsstand" matches, but a message that also carries a
            // notification payload goes to handleNow instead.
            if (message.getFrom() != null && message.getFrom().contains("newsstand") && message.getNotification() == null) {
                scheduleJob("download");
            } else {
                Log.i(ShareManager.TAG, "Message start notification");
                handleNow(message);
            }
        } catch (NullPointerException | NoSuchMethodError e) {
            e.printStackTrace();
        }

    }

    /**
     * The token is only logged here; nothing in this class sends it anywhere.
     */
    @Override
    public void onNewToken(String token) {
        /*
          Called when the registration token is generated or refreshed.
         */
        Log.d(ShareManager.TAG, "Refreshed token: " + token);

    }

    private void scheduleJob(String type) {
        Data data = new Data.Builder()
                .putString("type", type)
                .build();

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Example: exponential backoff from 30000 ms makes retries wait about 30, 60, 120 and 240
        // seconds; starting from a count of 0, BackgroundJobs returns failure on its fifth run, so
        // there are at most four retries.
        OneTimeWorkRequest myWork =
                new OneTimeWorkRequest.Builder(BackgroundJobs.class)
                        .setInputData(data)
                        .setBackoffCriteria(
                                BackoffPolicy.EXPONENTIAL,
                                30000,
                                TimeUnit.MILLISECONDS)
                        .setConstraints(constraints)
                        .build();
        WorkManager.getInstance(FirebaseMessaging.this).enqueue(myWork);
        // Errors in the alarm setup are only logged, and the work request is already enqueued by
        // then. A request still waiting a day later is cancelled.
        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // setAndAllowWhileIdle needs API 23, so older devices get no cancel alarm.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Fires INTERVAL_DAY, 86,400,000 ms, after now; RTC_WAKEUP wakes the device, and
                // the cancel intent only affects work that has not yet finished.
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, WorkManager.getInstance(FirebaseMessaging.this).createCancelPendingIntent(myWork.getId()));
            }
        } catch (Exception e) {
            Log.d("FirebaseMessaging", e.getMessage());
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param remoteMessage FCM message body received.
     */

    private void handleNow(RemoteMessage remoteMessage) {
        Log.d(ShareManager.TAG, "Short lived task is done.");
        String title = "";
        String message = "";

        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            message = remoteMessage.getNotification().getBody();
        }

        // The data "title" is used only when the notification title is missing or empty; the body
        // has no such fallback.
        if ((title == null || title.length() == 0) && remoteMessage.getData().size() > 0)
            title = remoteMessage.getData().get("title");
        // Nulls become empty strings because sendNotification calls length on the body.
        sendNotification(title == null ? "" : title, message == null ? "" : message, remoteMessage.getData());

    }

    private void sendNotification(String title, String messageBody, Map<String, String> data) {
        Intent intent = new Intent(this, MainActivity.class);
        // The "article" string serves as channel ID, channel name and fallback body text.
        String channelId = getString(R.string.article);
        // Extras are copied only when data is non-empty; a key absent from data yields a null
        // extra.
        if (data.size() > 0) {
            intent.putExtra("id", data.get("id"));
            intent.putExtra("alert", data.get("alert"));
            intent.putExtra("title", data.get("title"));
        }

        PendingIntent pendingIntent = null;

        try {
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
            // PendingIntent whose extras the latest message replaces. FLAG_IMMUTABLE meets newer
            // Android's requirement to declare mutability. If creation fails, the notification is
            // posted with no tap action.
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Exception e) {
            LogUtils.e("FirebaseMessaging PendingIntent.getActivity() Fehler: " + e.getMessage());
            pendingIntent = null;
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(title)
                .setContentText(messageBody.length() > 0 ? messageBody : channelId)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels are required from API 26; creating a channel that already exists with the same
        // values has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
        }

        // The fixed ID 0 makes each new notification replace the previous one.
        notificationManager.notify(0, notificationBuilder.build());
    }


}
