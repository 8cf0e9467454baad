package cz.galrirex.inewshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import cz.galrirex.inewshd.calendar.CalendarActivity;

import de.zalrevex.inews.util.GlobalPurchaseUtil;
import de.zalrevex.inews.util.LogUtils;
import de.zalrevex.inews.util.GoogleBillingApi3Util;

import inews.model.BarInfo;
import inews.model.NewsSite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * MainActivity started as Android would against the content stand-in on port 8765: the main
 * screen, each bottom bar item, and the intents of tapped notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The README's start: launches the app and saves its window as target/screens/main.png. Native
	 * graphics run in a sandbox of their own, which stops the stand-in it may have started.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void startShowsBottomBarAndHomeList() throws Exception {
		try {
			start();
		} finally {
			AppHost.stopServing();
		}
	}

	/**
	 * The whole start sequence lives here so the test's finally wraps every step, including
	 * failing assertions.
	 */
	private static void start() throws Exception {
		ActivityController<MainActivity> controller = AppHost.launchMain();
		MainActivity activity = controller.get();
		// MainActivity.instance is a static that must point at the activity just created, not at
		// one from an earlier start.
		assertSame(activity, MainActivity.instance);
		assertNotNull(MainActivity.buildInfo);

		LinearLayout bar = activity.findViewById(R.id.main_bottombar);
		ListView list = activity.findViewById(R.id.main_list);
		// The list turns visible only once the asynchronous data set-up is done; waitFor returns
		// false if that never happens, and the assertion then fails with this message.
		assertTrue("data set-up did not finish", AppHost.waitFor(() -> list.getVisibility() == View.VISIBLE));
		assertTrue(list.getAdapter().getCount() > 0);
		assertEquals(Constants.SCREEN_MAIN, activity.getActivePage());
		// BuildInfo fills the date banner (phones keep it hidden).
		assertFalse(((TextView) activity.findViewById(R.id.hst_banner_date)).getText().toString().isEmpty());

		// The weather line's icons, loaded from the config's icon base URL.
		ImageView icon = activity.findViewById(R.id.main_weather_icon3);
		// Weather icons arrive asynchronously, so the screenshot waits for the third one; drawing
		// earlier would capture an empty slot.
		assertTrue(AppHost.waitFor(() -> icon.getDrawable() != null));
		Bitmap shot = screenshot(activity, "main");
		assertTrue(new File("target/screens/main.png").length() > 0);
		// Pixel (2, height - 2) lies two pixels inside the window's bottom-left corner, which is
		// where the bottom bar is drawn.
		assertEquals("bottom bar in the config's colour", 0xff1f3a5f, shot.getPixel(2, shot.getHeight() - 2));
		assertTrue("home list takes the screen's middle", list.getHeight() > shot.getHeight() / 2);

		// The iPaper item shows the edition tiles.
		item(bar, BarInfo.BarItem.IC_iPaper).performClick();
		GridView grid = activity.findViewById(R.id.main_grid);
		assertTrue(AppHost.waitFor(() -> grid.getVisibility() == View.VISIBLE));
		assertTrue(grid.getAdapter().getCount() > 0);
		// Runs the remaining lifecycle steps in the order Android uses, so the activity does not
		// stay alive after the test.
		controller.pause().stop().destroy();
	}

	/** The tablet bar of the stand-in config has every kind of item. */
	@Test
	@Config(qualifiers = "w800dp-h1280dp")
	public void eachBarItemOpensItsScreen() throws Exception {
		// The w800dp-h1280dp qualifier gives a tablet-sized screen, so PHONE_LAYOUT is false and
		// the day name banner is shown.
		MainActivity main = AppHost.launchMain().get();
		ShadowActivity shadow = shadowOf(main);
		assertFalse(MainActivity.PHONE_LAYOUT);
		TextView day = main.findViewById(R.id.hst_banner_dayname);
		assertEquals(View.VISIBLE, day.getVisibility());
		assertFalse(day.getText().toString().isEmpty());
		LinearLayout bar = main.findViewById(R.id.main_bottombar);

		item(bar, BarInfo.BarItem.IC_search).performClick();
		// Search and archive are started for a result, bookmarks and info with a plain start, so
		// each is read with the matching shadow getter; the other getter would return null.
		assertStarted(TOCActivity.class, shadow.getNextStartedActivityForResult().intent);

		item(bar, BarInfo.BarItem.IC_archive).performClick();
		ShadowActivity.IntentForResult calendar = shadow.getNextStartedActivityForResult();
		assertStarted(CalendarActivity.class, calendar.intent);
		// Building the calendar from the very intent MainActivity sent shows that those extras are
		// enough for it to stay open.
		assertFalse(Robolectric.buildActivity(CalendarActivity.class, calendar.intent).setup().get().isFinishing());
		// GregorianCalendar months count from zero, so 2 is March: 2 March 2024 at local midnight.
		long day2 = new GregorianCalendar(2024, 2, 2).getTimeInMillis(); // as CalendarActivity returns a day
		// Hands the result back as if the calendar had returned it; main then switches to the
		// archive screen and its grid lists one edition for that day.
		shadow.receiveResult(calendar.intent, Activity.RESULT_OK, new Intent().putExtra("SELECTED_DATE", day2));
		assertEquals(Constants.SCREEN_ARCHIVE, main.getActivePage());
		assertEquals(1, ((GridView) main.findViewById(R.id.main_grid)).getAdapter().getCount());

		item(bar, BarInfo.BarItem.IC_bookmarks).performClick();
		assertStarted(BookmarksActivity.class, shadow.getNextStartedActivity());

		item(bar, BarInfo.BarItem.IC_info).performClick();
		Intent info = shadow.getNextStartedActivity();
		assertStarted(WebViewIPaperSelectActivity.class, info);
		// The info page's URL travels as the intent's action, built on the server's base address.
		assertEquals("http://127.0.0.1:8765/content/info.html", info.getAction());
		assertTrue(info.hasExtra(WebViewIPaperSelectActivity.EXTRA_BOOL_NAVIGATION));

		// The site is compared by identity: reload counts as done once dataSource holds a
		// different NewsSite object.
		NewsSite site = MainActivity.dataSource.getSite();
		item(bar, BarInfo.BarItem.IC_reload).performClick();
		assertTrue("reload", AppHost.waitFor(() -> MainActivity.dataSource.getSite() != site));

		// Archive of 7 days, automatic download on, mobile data off.
		settings(main, bar, "7", true, false);
		assertEquals(7, main.pdfManager.getArchiveLife());
		assertTrue(GlobalPurchaseUtil.getNewsstandConfig(main).active);
		// Turning automatic download on enqueues the unique "download" work; its first entry is
		// the one checked.
		assertEquals(WorkInfo.State.ENQUEUED, downloadWork(main).get(0).getState());
		assertEquals("Wi-Fi only", NetworkType.UNMETERED, downloadNetwork(main));
		// Same settings with mobile data allowed: the stored work's network constraint changes
		// from UNMETERED to NOT_ROAMING.
		settings(main, bar, "7", true, true);
		assertEquals("mobile downloads turned on later", NetworkType.NOT_ROAMING, downloadNetwork(main));
		// Turning automatic download off leaves the work in the CANCELLED state, not removed.
		settings(main, bar, "7", false, false);
		assertEquals(WorkInfo.State.CANCELLED, downloadWork(main).get(0).getState());
	}

	/** The settings dialog's restore asks Play for the purchases; without billing the user is told. */
	@Test
	@Config(qualifiers = "w800dp-h1280dp")
	public void settingsRestorePurchases() throws Exception {
		MainActivity main = AppHost.launchMain().get();
		List<String> calls = new ArrayList<>();
		// The subclass records the call and then delegates, so the test sees that restore was
		// asked for and still gets the real outcome, a purchases_no_avail toast.
		main.mGoogleBillingServiceConnection = new GoogleBillingApi3Util(main) {
			@Override
			public void restoreAllPurchases() {
				calls.add("restore");
				super.restoreAllPurchases();
			}
		};
		item(main.findViewById(R.id.main_bottombar), BarInfo.BarItem.IC_settings).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.main_set_restore).performClick();
		assertEquals(List.of("restore"), calls);
		assertEquals(main.getString(R.string.purchases_no_avail), ShadowToast.getTextOfLatestToast());
	}

	/** Intents as FirebaseMessaging builds them: an id opens the article, an alert alone is shown. */
	@Test
	public void notificationOpensArticleOrShowsAlert() throws Exception {
		// This test builds the activity from its own intent instead of launchMain, so it starts
		// the server and the libraries itself.
		AppHost.serve();
		AppHost.startLibraries();
		Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("id", "1002").putExtra("alert", "Derby gewonnen").putExtra("title", "Sport");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, push).setup();
		MainActivity main = controller.get();
		// The article opens only after the data has loaded; peekNextStartedActivity polls without
		// consuming, and getNextStartedActivity then takes the intent.
		assertTrue(AppHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
		Intent article = shadowOf(main).getNextStartedActivity();
		assertStarted(ArticleViewActivity.class, article);
		assertEquals("1002", article.getStringExtra(ArticleViewActivity.EXTRA_ART_ID));
		// The article URL is derived from the id: base address plus /content/stories/ plus id plus
		// .xml, so "1002" gives stories/1002.xml.
		assertEquals("http://127.0.0.1:8765/content/stories/1002.xml", article.getStringExtra(ArticleViewActivity.EXTRA_URL));

		// newIntent delivers to the running activity; with a null id, only the alert text is shown
		// in a dialog and no activity is started.
		controller.newIntent(new Intent(main, MainActivity.class)
				.putExtra("id", (String) null).putExtra("alert", "Neue Ausgabe").putExtra("title", "E-Paper"));
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Neue Ausgabe", shadowOf(shown).getMessage().toString());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/**
	 * The info dialog mails the log file that the start set in the app's files folder: offered to
	 * mail apps only, attached through the FileProvider; without a mail app a toast says so.
	 */
	@Test
	public void infoDialogMailsTheLog() throws Exception {
		MainActivity main = AppHost.launchMain().get();
		// A known log line is written first so the attachment can be searched for it.
		LogUtils.i("Ausgabe demo-20240302-main geladen");
		sendLog(main);
		// No activity resolves the message/rfc822 send type yet, so the first attempt must end in
		// a toast.
		assertEquals(main.getString(R.string.msgNoEmailAppFound), ShadowToast.getTextOfLatestToast());
		// Two resolvers are registered for the same send type; the assertions below expect the
		// chooser's main intent to target com.example.mail and no extra initial intents.
		for (String app : new String[] { "org.example.notes", "com.example.mail" }) {
			ResolveInfo ri = new ResolveInfo();
			ri.activityInfo = new ActivityInfo();
			ri.activityInfo.packageName = app;
			ri.activityInfo.name = app + ".Compose";
			shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), ri);
		}
		sendLog(main);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.example.mail", mail.getPackage());
		List<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals("de.bravodex.newsplus.provider", files.get(0).getAuthority());
		// The Uri's last path segment names the shared file inside a folder of the app's files
		// directory, so the test reads it back from disk.
		File shared = new File(main.getFilesDir(), "de.bravodex.newsplus/" + files.get(0).getLastPathSegment());
		String log = new String(Files.readAllBytes(shared.toPath()), StandardCharsets.UTF_8);
		// The attachment holds a header line naming each log file, followed by its lines with
		// their level.
		assertTrue(log.contains("-- newsplus.log.0 --"));
		assertTrue(log.contains("INFO Ausgabe demo-20240302-main geladen"));
	}

	/**
	 * Opens the info dialog, presses its neutral button, then idles the main looper so the toast
	 * or chooser start posted by that click has run before the caller asserts.
	 */
	private static void sendLog(MainActivity main) {
		item(main.findViewById(R.id.main_bottombar), BarInfo.BarItem.IC_info).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** With no config from the server and none cached, the start ends on the "no content" text, not a blank screen. */
	@Test
	public void startWithoutConfigShowsNoContentText() throws Exception {
		AppHost.serve();
		AppHost.startLibraries();
		Application app = RuntimeEnvironment.getApplication();
		// Points APPCONFIG_URL in the app's metadata at a path the server lacks, so the config
		// fetch fails; with nothing cached, the progress view goes and main_empty shows.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString("APPCONFIG_URL", "http://127.0.0.1:8765/content/missing.xml");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View progress = main.findViewById(R.id.main_progress);
		assertTrue(AppHost.waitFor(() -> progress.getVisibility() == View.GONE));
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_empty).getVisibility());
	}

	/** The set-up keeps the image cache to its size: the oldest images go first. */
	@Test
	public void setUpKeepsImageCacheToItsSize() throws Exception {
		// Storage is reported mounted so the set-up works on the cache as on a device with
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "images");
		dir.mkdirs();
		File old = new File(dir, "old"), recent = new File(dir, "recent");
		try (RandomAccessFile f = new RandomAccessFile(old, "rw"); RandomAccessFile g = new RandomAccessFile(recent, "rw")) {
			// 15 << 20 is 15 MiB and 10 << 20 is 10 MiB; setLength gives the files those sizes
			// without writing any content.
			f.setLength(15 << 20);
			g.setLength(10 << 20);
		}
		// Dates old a day back, making it the older file; the trim is expected to delete it and
		// keep recent.
		old.setLastModified(System.currentTimeMillis() - 24 * 3600 * 1000L);
		AppHost.launchMain();
		assertFalse(old.exists());
		assertTrue(recent.exists());
	}

	/**
	 * Each bar child carries its BarItem as the view tag; the first child whose name matches is
	 * returned.
	 */
	private static View item(LinearLayout bar, String name) {
		for (int i = 0; i < bar.getChildCount(); i++)
			if (name.equals(((BarInfo.BarItem) bar.getChildAt(i).getTag()).name))
				return bar.getChildAt(i);
		throw new AssertionError("no bar item " + name);
	}

	/**
	 * Only the target class name is compared, so extras and flags do not affect the check.
	 */
	private static void assertStarted(Class<?> screen, Intent intent) {
		assertNotNull(intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	/**
	 * Reopens the dialog each time, because pressing the positive button closes it. The looper is
	 * idled afterwards so the saving and the work changes have run before the caller reads them.
	 */
	private static void settings(MainActivity main, LinearLayout bar, String archiveDays, boolean auto, boolean mobile) {
		item(bar, BarInfo.BarItem.IC_settings).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.main_set_archive)).setText(archiveDays);
		((CheckBox) d.findViewById(R.id.main_set_auto)).setChecked(auto);
		((CheckBox) d.findViewById(R.id.main_set_mobile)).setChecked(mobile);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<WorkInfo> downloadWork(MainActivity main) throws Exception {
		// get blocks until WorkManager answers; the callers expect exactly one entry under the
		// unique name.
		return WorkManager.getInstance(main).getWorkInfosForUniqueWork("download").get();
	}

	private static NetworkType downloadNetwork(MainActivity main) throws Exception {
		// The work's id string is the key of its WorkSpec row, which holds the stored constraints.
		String id = downloadWork(main).get(0).getId().toString();
		return Executors.newSingleThreadExecutor().submit(() -> // Room refuses the main thread
				WorkManagerImpl.getInstance(main).getWorkDatabase().workSpecDao().getWorkSpec(id).constraints.getRequiredNetworkType()).get();
	}

	/** Draws the activity's window and saves it as target/screens/<name>.png. */
	static Bitmap screenshot(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		// createBitmap fails on a zero width or height, so this works only once the window has
		// been laid out.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File png = new File("target/screens", name + ".png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return bmp;
	}
}
