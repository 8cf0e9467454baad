/*
 * Feeds FCM intents straight to the FirebaseMessaging service and checks what follows:
 * notifications and their tap intents, token logging, and BackgroundJobs or FirebaseJobs work run
 * by WorkManager to a downloaded edition on external storage. newsstandOn fakes a validated Wi-Fi
 * network and switches automatic download on. bought records a purchase, and deliverDueAlarms
 * fires due alarms and runs the services they start. pushed sends one newsstand message and waits
 * until its new work has either finished or been retried, so state in shared preferences such as
 * the push try count can be checked across several pushes.
 */
package de.valdezo.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.SystemClock;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import cz.galrirex.inewshd.AppHost;
import cz.galrirex.inewshd.DataSource;
import cz.galrirex.inewshd.MainActivity;
import cz.galrirex.inewshd.ShareManager;

import de.zalrevex.inews.util.GlobalPurchaseUtil;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Notifications, WorkManager, shared preferences and external files all hang off this one
	 * application context.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** J13: each notification message replaces the one shown; its tap opens MainActivity with that message's id, alert and title. */
	@Test
	public void notificationMessageOpensMainActivityWithItsExtras() throws Exception {
		AppHost.launchMain();
		FirebaseMessaging service = Robolectric.buildService(FirebaseMessaging.class).create().get();
		// A title in fcm adds a notification part, so this message is shown rather than handled as
		// data.
		service.handleIntent(fcm("/topics/news", "m1", "Eilmeldung", "Erster Text", "id", "art-1", "alert", "Erste", "title", "Eins"));
		// A newsstand message with a notification part is shown, not downloaded.
		service.handleIntent(fcm("/topics/newsstand", "m2", "Neue Ausgabe", "Zweiter Text", "id", "art-2", "alert", "Zweite", "title", "Zwei"));

		// Both messages use notification id 0, so the second replaces the first and only it is
		// checked.
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
		assertEquals("Neue Ausgabe", shadowOf(n).getContentTitle());
		assertEquals("Zweiter Text", shadowOf(n).getContentText());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("art-2", tap.getStringExtra("id"));
		assertEquals("Zweite", tap.getStringExtra("alert"));
		assertEquals("Zwei", tap.getStringExtra("title"));
		// No BackgroundJobs work was enqueued, because the newsstand message had a notification
		// part.
		assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(BackgroundJobs.class.getName()).get().isEmpty());
	}

	/** Issue 25.27: a message arriving while no MainActivity is alive is still shown; its tap opens MainActivity. */
	@Test
	public void notificationShownWithoutMainActivity() {
		MainActivity.instance = null; // only the service runs (an earlier test's activity may be left)
		// With no notification title, the notification's title comes from the message's "title"
		// data entry.
		Robolectric.buildService(FirebaseMessaging.class).create().get().handleIntent(fcm("/topics/news", "m3", null, null, "id", "art-3", "title", "Drei"));
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
		assertEquals("Drei", shadowOf(n).getContentTitle());
		assertEquals("art-3", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("id"));
	}

	/** J14: a new registration token, as FCM hands it to the service, is only logged. */
	@Test
	public void newTokenIsLogged() {
		Robolectric.buildService(FirebaseMessaging.class).create().get()
				.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-1"));
		assertTrue(ShadowLog.getLogsForTag(ShareManager.TAG).stream().anyMatch(l -> l.msg.equals("Refreshed token: tok-1")));
	}

	/** J13/J15: a newsstand data message enqueues BackgroundJobs, which WorkManager runs to the download; its cancel alarm is not due yet. */
	@Test
	public void newsstandDataMessageDownloadsNewestEdition() throws Exception {
		newsstandOn();
		bought();
		AppHost.serve();
		AppHost.startLibraries();
		Robolectric.buildService(FirebaseMessaging.class).create().get().handleIntent(fcm("/topics/newsstand", "n1", null, null));
		// Fires only the alarms already due, so the cancel alarm scheduled for the work stays
		// pending.
		deliverDueAlarms();

		WorkManager wm = WorkManager.getInstance(app);
		List<WorkInfo> works = wm.getWorkInfosByTag(BackgroundJobs.class.getName()).get();
		// Exactly one BackgroundJobs work item came from the message.
		assertEquals(1, works.size());
		UUID id = works.get(0).getId();
		assertTrue(waitLong(() -> state(wm, id).isFinished()));
		assertEquals(WorkInfo.State.SUCCEEDED, state(wm, id));
		// The "downloaded" marker file appears in the edition's directory once the download is
		// complete.
		assertTrue(editionFile("downloaded").exists());
		assertTrue(editionFile("p_001.pdf").length() > 0);
	}

	/** J16: with automatic download on, MainActivity enqueues FirebaseJobs as unique work "download"; it downloads the newest edition. */
	@Test
	public void downloadWorkOfMainActivityFetchesNewestEdition() throws Exception {
		newsstandOn();
		bought();
		AppHost.launchMain();
		// Unique work named "download", tagged with FirebaseJobs' class name.
		List<WorkInfo> works = WorkManager.getInstance(app).getWorkInfosForUniqueWork("download").get();
		assertEquals(1, works.size());
		assertTrue(works.get(0).getTags().contains(FirebaseJobs.class.getName()));
		assertTrue(waitLong(() -> editionFile("downloaded").exists()));
		assertTrue(editionFile("a.art-1.xml").exists());
	}

	/** Issue 25.15/25.20: a download that worked starts the count of tries anew, so pushes after five downloads still download. */
	@Test
	public void successfulDownloadsDoNotUseUpPushTries() throws Exception {
		newsstandOn();
		bought();
		SharedPreferences prefs = app.getSharedPreferences("", Context.MODE_PRIVATE);
		// The try count is preset to 4, as if four downloads had happened already.
		prefs.edit().putInt("pushTries", 4).apply(); // four downloads before
		AppHost.launchMain(); // the automatic download is the fifth
		assertTrue(waitLong(() -> editionFile("downloaded").exists()));
		// n-6 still downloads, so the fifth download's success reset the count.
		assertEquals(WorkInfo.State.SUCCEEDED, pushed("n-6").getState());
		// Presetting 4 again and pushing twice more shows that each success resets the count.
		prefs.edit().putInt("pushTries", 4).apply();
		assertEquals(WorkInfo.State.SUCCEEDED, pushed("n-5").getState());
		assertEquals(WorkInfo.State.SUCCEEDED, pushed("n-6b").getState());
	}

	/** Issue 19.4: a newsstand push leaves the newest edition, sold by a store item and not bought, and downloads a free one. */
	@Test
	public void newsstandPushDownloadsFreeEditionButNotUnpaidOne() throws Exception {
		newsstandOn();
		AppHost.launchMain(); // running: the purchase server and billing are asked too
		// Without a purchase the work has run but stays ENQUEUED for a retry, and no page is
		// downloaded.
		assertEquals("to be retried", WorkInfo.State.ENQUEUED, pushed("n-paid").getState());
		assertFalse(editionFile("p_001.pdf").exists());

		GlobalPurchaseUtil.NewsstandConfig ns = GlobalPurchaseUtil.getNewsstandConfig(app);
		// A preferred edition no store item sells counts as free and is downloaded without a
		// purchase.
		ns.preferedEditionName = "beilage"; // no store item sells it
		GlobalPurchaseUtil.setNewsstandConfig(app, ns);
		assertEquals(WorkInfo.State.SUCCEEDED, pushed("n-free").getState());
		assertTrue(new File(app.getExternalFilesDir(null), "publications/demo/20240301/beilage/downloaded").exists());
	}

	/** Hands a newsstand data message to the service; returns the BackgroundJobs work it enqueued once that has run. */
	private WorkInfo pushed(String messageId) throws Exception {
		// Snapshot taken before the push, so the new work can be found by id afterwards.
		List<WorkInfo> before = works();
		Robolectric.buildService(FirebaseMessaging.class).create().get().handleIntent(fcm("/topics/newsstand", messageId, null, null));
		// && binds tighter than ||, so a work item counts as settled when it is finished, or when
		// it is ENQUEUED after at least one run, meaning it is waiting for a retry.
		assertTrue(waitLong(() -> works().size() > before.size() && works().stream()
				.allMatch(w -> w.getState().isFinished() || w.getState() == WorkInfo.State.ENQUEUED && w.getRunAttemptCount() > 0)));
		// The work item whose id is not in the snapshot is the one this push enqueued.
		return works().stream().filter(w -> before.stream().noneMatch(b -> b.getId().equals(w.getId()))).findFirst().get();
	}

	private List<WorkInfo> works() {
		try {
			return WorkManager.getInstance(app).getWorkInfosByTag(BackgroundJobs.class.getName()).get();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The test's own purchase of the newest edition, as the store records it. */
	private void bought() {
		new DataSource(app).markEditionAsPurchased("main", "2024-03-02");
	}

	/** A message as FCM hands it to the service; a title makes it a notification message. */
	private static Intent fcm(String from, String messageId, String title, String body, String... data) {
		// "gcm.n.e" set to 1 marks a notification message. The data entries are key and value
		// pairs, so an odd count would index past the end of the array.
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", from).putExtra("google.message_id", messageId);
		if (title != null)
			i.putExtra("gcm.n.e", "1").putExtra("gcm.n.title", title).putExtra("gcm.n.body", body);
		for (int k = 0; k < data.length; k += 2)
			i.putExtra(data[k], data[k + 1]);
		return i;
	}

	/** Automatic download on; online over Wi-Fi (validated, as WorkManager's network constraint asks). */
	private void newsstandOn() {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// Connected over Wi-Fi, with INTERNET and VALIDATED capabilities so that WorkManager's
		// network constraint is met.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
		GlobalPurchaseUtil.NewsstandConfig ns = GlobalPurchaseUtil.getNewsstandConfig(app);
		// Both flags are needed: newsstand download active, and only over Wi-Fi.
		ns.active = ns.wifi = true;
		GlobalPurchaseUtil.setNewsstandConfig(app, ns);
	}

	/** As Android does with due alarms: sends their PendingIntent, starting the service it names. */
	@SuppressWarnings("unchecked")
	private void deliverDueAlarms() throws Exception {
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			// RTC alarms are compared with wall-clock time; the other types are compared with
			// elapsedRealtime.
			boolean rtc = a.getType() == AlarmManager.RTC || a.getType() == AlarmManager.RTC_WAKEUP;
			if (a.getTriggerAtMs() <= (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime()))
				alarms.fireAlarm(a);
		}
		// Drains the started-service queue, building each service from its component class and
		// running create, then startCommand with flags 0 and start id 1.
		for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; )
			Robolectric.buildService((Class<? extends Service>) Class.forName(s.getComponent().getClassName()), s).create().startCommand(0, 1);
	}

	private static WorkInfo.State state(WorkManager wm, UUID id) {
		try {
			return wm.getWorkInfoById(id).get().getState();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static boolean waitLong(BooleanSupplier c) throws InterruptedException {
		// Gives the condition two full AppHost.waitFor windows; the second wait runs only if the
		// first one timed out.
		return AppHost.waitFor(c) || AppHost.waitFor(c);
	}

	private File editionFile(String name) {
		// Files of the "main" edition that bought() marks as purchased, inside publication "demo".
		return new File(app.getExternalFilesDir(null), "publications/demo/20240302/main/" + name);
	}
}
