/*
 * Runs the app's main screen and is the hub that other screens reach through the static instance
 * and the static helpers. onCreate builds the views and adapters, then starts a background setup
 * task that loads the config, purchases, tickers and supplements; onDataReady then builds the
 * bottom bar, picks the first screen and handles any waiting notification. The home list, the
 * edition/supplement tile grid and the page reader are three views of which showContent makes at
 * most one visible, each fed by an adapter over a row list kept here. Background work goes through
 * runWorkerThread, where a newer task of the same context cancels the older one's UI step, and
 * purchase checks run one at a time on a single-thread executor whose results are cached per
 * edition id. Tile state during downloads is kept current by a self-rescheduling one-second
 * refresher.
 */
package cz.galrirex.inewshd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.android.billingclient.api.BillingClient;
import com.artifex.mupdf.ImageViewWithPosition;
import com.artifex.mupdf.ImageWithOverlays;

import cz.galrirex.inewshd.calendar.CalendarActivity;

import de.valdezo.advertising.MillennialMedia;
import de.valdezo.firebase.FirebaseJobs;
import de.zalrevex.inews.util.CommonUtils;
import de.zalrevex.inews.util.GlobalPurchaseUtil;
import de.zalrevex.inews.util.GoogleAnalyticsUtils;
import de.zalrevex.inews.util.GoogleBillingApi3Util;
import de.zalrevex.inews.util.LogUtils;
import de.zalrevex.inews.util.MeteredPaywallUtil;
import de.zalrevex.inews.util.NewsstandUtils;
import de.zalrevex.inews.util.skuListener;
import de.zalrevex.inews.util.Supplement;
import de.zalrevex.inews.util.SupplementUtil;

import inews.IBuildInfo;
import inews.build.BuildInfo;
import inews.model.AppConfig;
import inews.model.BarInfo;
import inews.model.Box;
import inews.model.Interstitial;
import inews.model.Item;
import inews.model.NewsSite;
import inews.model.PDFTitle;
import inews.model.PDFTitle.PublicationDate;
import inews.model.PDFTitle.PublicationDate.PDFEdition;
import inews.model.PDFTitle.PublicationDate.PDFEdition.PDFPage;
import inews.model.Page;
import inews.model.QueryData;
import inews.model.SavedArticleInfo;
import inews.model.tickers.ParseWeather;
import inews.model.tickers.TickerEntry;
import inews.model.tickers.WeatherInfo;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The launcher. It creates the data source, the PDF manager, billing and the paywall, builds the
 * bottom bar from the config and shows the two content screens: home (the site's boxes) and
 * iPaper (edition tiles, and the pages of an opened edition).
 */
public class MainActivity extends Activity implements Constants, IDebug, IActionDelegate {

	public enum ABuild { HST }

	/**
	 * Calendar dot of a publication date: readable = downloaded, download = accessible but not
	 * downloaded, available = exists but must be bought.
	 */
	public enum PUBL_DATE_STATE { download, readable, available }

	/**
	 * The running main activity; null means "app not running". Read from worker threads.
	 */
	public static volatile MainActivity instance;
	public static DataSource dataSource;
	public static IBuildInfo buildInfo;
	/**
	 * Set in onCreate: true when the smallest screen width is under 600 dp or the build forces it.
	 * It picks the box arrays, the bar info and the interstitial motifs.
	 */
	public static boolean PHONE_LAYOUT;
	public static float pixelDensity = 1f;
	public static boolean deviceIsKindle;
	public static String TOC_LABEL_STR;
	public static boolean tocSearch = true;
	/**
	 * The edition whose pages the reader shows. It is set before the pages load, so a late load
	 * for another edition is dropped. Back and a failed load set it to null, which also empties
	 * the pages adapter.
	 */
	public static PDFEdition pdfEditionDisplayed;
	/**
	 * Pages pending per edition id; written by download threads, read on the UI thread.
	 */
	public static final Map<String, Integer> pageNumberDownloadIndication = new ConcurrentHashMap<>();
	public static boolean show_readmark_on_bottom = true;
	public static int ipaper_readResId = R.drawable.ipaper_read;
	public static int ipaper_read2ResId = R.drawable.ipaper_read2;
	public static int ipaper_downloadResId = R.drawable.ipaper_download;
	public static int ipaper_buyResId = R.drawable.ipaper_buy;
	public static boolean editionEditMode;
	public static boolean jsFakeData;
	public static String fakeDate = "";
	public static Date lastDate;

	/**
	 * Filled in onCreate from DeviceUuidFactory. If that throws, it keeps its previous value.
	 */
	private static volatile String deviceID = "";
	/**
	 * Bound to the main looper and static, so worker threads and the static helpers (sendMsg,
	 * WorkerThread) can post UI work without an activity reference.
	 */
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * One running WorkerThread per task context. A new task replaces and cancels the mapped one,
	 * and a thread removes its entry only while it is still the mapped thread.
	 */
	private static final Map<Integer, WorkerThread> workers = new ConcurrentHashMap<>();

	private static final int REQ_TOC = 1, REQ_CALENDAR = 2;
	/** The most the image cache on disk keeps; the oldest images go first. */
	private static final int IMAGE_CACHE_BYTES = 20 << 20;
	/**
	 * The three content views: home list, tile grid and page reader. showContent hides all of them
	 * before showing one.
	 */
	private static final int[] CONTENT_VIEWS = { R.id.main_list, R.id.main_grid, R.id.main_pages };
	/**
	 * Tasks of the same context cancel each other. Setup and reload share TASKCONTEXT_SETUP, so a
	 * reload started during setup drops setup's runPostUI.
	 */
	private static final int TASKCONTEXT_SETUP = 1, TASKCONTEXT_EDITION = 2;
	private static final int TASKCONTEXT_ACCOUNT = 3;

	public DisplayMetrics displayMetrics;
	public boolean offlineMode;
	public GoogleBillingApi3Util mGoogleBillingServiceConnection;
	/** BookmarksActivity's live adapter while it is open. */
	public ArrayAdapter<SavedArticleInfo> favoritesAdapter;

	PDFManager pdfManager;
	Helper helper;

	/**
	 * Volatile because download threads read it through getActivePage. Every change goes through
	 * setScreen so the bar selection follows.
	 */
	private volatile int activePage = SCREEN_MAIN;
	/**
	 * Set once onDataReady finds a config. Until then refreshUI does nothing and notification
	 * intents wait in pendingIntent.
	 */
	private boolean dataReady;
	/** The log file (rotated by LogUtils), sent from the info dialog. */
	private File logFile;
	private Intent pendingIntent;
	private BarInfo barInfo;
	/**
	 * Count of running tasks that show the work indicator. It is changed only on the UI thread by
	 * showBusy and never goes below 0.
	 */
	private int busy;
	private ArrayList<TickerEntry> ticker;
	private ParseWeather weather;

	/**
	 * Page headers and box rows in display order. homeRow tells them apart by type.
	 */
	private final List<Object> homeRows = new ArrayList<>();
	/**
	 * The page each home box row came from, so articleClicked can check the page's paid state and
	 * build the swipe list from its boxes.
	 */
	private final Map<Box, Page> homeBoxPage = new HashMap<>();
	/**
	 * Banner views kept per ad box, so a row scrolled back into view does not request a new
	 * banner. showHome prunes boxes that are no longer listed.
	 */
	private final Map<Box, View> adRows = new HashMap<>();
	private final List<PDFEdition> shownEditions = new ArrayList<>();
	/** The current supplements of the shown editions, tiles after theirs. */
	private final List<Supplement> shownSupplements = new ArrayList<>();
	/** The open edition: its pages, each followed by its interstitials. */
	private final List<Object> readerRows = new ArrayList<>();
	/** Tile refreshes left for a tapped download PDFManager marks running only after its page list. */
	private int tileWaits;
	private PublicationDate shownDate;
	private Date archiveDay;
	/**
	 * Purchase-check results per edition id. An absent key means not checked yet. Reload and
	 * purchase changes clear the map so every edition is checked again.
	 */
	private final Map<String, Boolean> paidEditions = new ConcurrentHashMap<>();
	/**
	 * Ids whose purchase check is queued or running, so repeated taps or redraws do not queue
	 * duplicates.
	 */
	private final Set<String> paidChecks = ConcurrentHashMap.newKeySet();
	/**
	 * A single thread, so purchase and subscription checks run one after another in submission
	 * order. It is shut down in onDestroy.
	 */
	private final ExecutorService paidChecker = Executors.newSingleThreadExecutor();
	/** A valid subscription for today, as checkSubscription last found it. */
	private volatile boolean subscribed;

	/**
	 * The convert view is ignored: headers and box rows are built anew, and ad rows come from
	 * adRows.
	 */
	private final BaseAdapter homeAdapter = new PositionAdapter() {
		@Override public int getCount() { return homeRows.size(); }
		@Override public Object getItem(int i) { return homeRows.get(i); }
		@Override public View getView(int i, View v, ViewGroup parent) { return homeRow(i, parent); }
	};
	/**
	 * Editions come first, then supplements. With 3 editions and 2 supplements, position 4 is
	 * supplement index 1. Two view types keep an edition tile from being recycled into a
	 * supplement tile and the other way round.
	 */
	private final BaseAdapter tileAdapter = new PositionAdapter() {
		@Override public int getCount() { return shownEditions.size() + shownSupplements.size(); }
		@Override public Object getItem(int i) { return i < shownEditions.size() ? shownEditions.get(i) : shownSupplements.get(i - shownEditions.size()); }
		@Override public int getViewTypeCount() { return 2; }
		@Override public int getItemViewType(int i) { return i < shownEditions.size() ? 0 : 1; }
		@Override public View getView(int i, View v, ViewGroup parent) {
			return i < shownEditions.size() ? editionTile(shownEditions.get(i), v, parent) : supplementTile((Supplement) getItem(i), v, parent);
		}
	};
	private final BaseAdapter pagesAdapter = new PositionAdapter() {
		// Empty while no edition is displayed, even if readerRows still holds the last edition's
		// rows.
		@Override public int getCount() { return pdfEditionDisplayed != null ? readerRows.size() : 0; }
		@Override public Object getItem(int i) { return readerRows.get(i); }
		@Override public int getViewTypeCount() { return 2; }
		@Override public int getItemViewType(int i) { return readerRows.get(i) instanceof PDFPage ? 0 : 1; }
		@Override public View getView(int i, View v, ViewGroup parent) {
			return readerRows.get(i) instanceof PDFPage ? pageView((PDFPage) readerRows.get(i), v, parent) : interstitialView((Interstitial) readerRows.get(i), v);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, so static helpers and worker threads that read instance find this activity as
		// soon as setup starts.
		instance = this;
		logFile = new File(getFilesDir(), "newsplus.log");
		try {
			LogUtils.setLogFile(logFile.getPath());
		} catch (IOException e) {
			LogUtils.e(e);
		}

		displayMetrics = getResources().getDisplayMetrics();
		pixelDensity = displayMetrics.density;
		Configuration conf = getResources().getConfiguration();
		PHONE_LAYOUT = force_PHONE_LAYOUT || conf.smallestScreenWidthDp < 600;
		boolean isLargeScreen = Tools.isScreen(conf.screenLayout, Configuration.SCREENLAYOUT_SIZE_LARGE)
				|| Tools.isScreen(conf.screenLayout, Configuration.SCREENLAYOUT_SIZE_XLARGE);
		deviceIsKindle = "Amazon".equalsIgnoreCase(Build.MANUFACTURER);

		buildInfo = new BuildInfo();
		buildInfo.initialize(displayMetrics, this, PHONE_LAYOUT, isLargeScreen);
		setContentView(R.layout.activity_main);
		buildInfo.hookInfoBanners();

		dataSource = new DataSource(this);
		CacheHelper.mainact = this;
		CacheHelper.ds = dataSource;
		pdfManager = new PDFManager(this, dataSource.DATADIR_PUBLICATIONS);
		helper = new Helper(this);
		try {
			// A failed UUID lookup is only logged; setup still runs with the previous deviceID.
			deviceID = new DeviceUuidFactory(this).getDeviceUuid().toString();
		} catch (Exception e) {
			LogUtils.e(e);
		}
		mGoogleBillingServiceConnection = new GoogleBillingApi3Util(this);

		ListView list = findViewById(R.id.main_list);
		list.setAdapter(homeAdapter);
		// Only box rows with article data open an article. Page headers and ad rows ignore taps.
		list.setOnItemClickListener((p, v, pos, id) -> {
			if (homeRows.get(pos) instanceof Box && ((Box) homeRows.get(pos)).boxData != null) {
				Box b = (Box) homeRows.get(pos);
				articleClicked(b, null, b.boxData);
			}
		});
		GridView grid = findViewById(R.id.main_grid);
		grid.setAdapter(tileAdapter);
		grid.setOnItemClickListener((p, v, pos, id) -> {
			if (pos < shownEditions.size())
				editionTileClicked(v, shownEditions.get(pos));
			else
				supplementClicked(shownSupplements.get(pos - shownEditions.size()));
		});
		// Returns false when the config has no edit mode, so the long press falls through to
		// normal handling. Otherwise the global flag flips and every tile is redrawn.
		grid.setOnItemLongClickListener((p, v, pos, id) -> {
			// Edit mode shows the close marks of downloaded editions.
			if (getAppConf() == null || !getAppConf().epaperShowEditMode) return false;
			editionEditMode = !editionEditMode;
			tileAdapter.notifyDataSetChanged();
			return true;
		});
		((ListView) findViewById(R.id.main_pages)).setAdapter(pagesAdapter);

		// The launch intent is kept until onDataReady, because opening a notification's article
		// needs the data source ready. showContent(null) leaves only the empty text or progress
		// visible.
		pendingIntent = getIntent();
		showContent(null);
		// The steps the background jobs take, off the UI thread.
		runWorkerThread(new BgRunnable("setup", true) {
			@Override
			public void doWork() throws Throwable {
				// The config is loaded only if the data source does not have one yet. The later
				// steps rely on it.
				if (dataSource.getConfig() == null)
					dataSource.init(MainActivity.this);
				dataSource.initParse(getResources().getColor(R.color.bg_site_bg), false, true);
				dataSource.initPurchases(MainActivity.this, deviceID, true);
				pdfManager.corecctPdfDirectories("");
				pdfManager.clearOldPartiallyDownloadedEditions(2);
				helper.applyCacheSize(ImageLoadingTask.diskDir(MainActivity.this), IMAGE_CACHE_BYTES);
				loadTickers();
				loadSupplements();
			}

			@Override
			public void runPostUI() {
				onDataReady();
			}

			@Override
			public void runPostUIOnFail(Throwable t) {
				// If the config loaded before the failure, the screens are still built from it;
				// otherwise only the empty state shows.
				super.runPostUIOnFail(t);
				if (getAppConf() != null) onDataReady();
				else showContent(null);
			}
		}, TASKCONTEXT_SETUP);
	}

	/**
	 * Runs on the UI thread after setup or reload-free start. Without a config nothing is built
	 * and dataReady stays false.
	 */
	private void onDataReady() {
		AppConfig cfg = getAppConf();
		if (cfg == null) {
			showContent(null);
			return;
		}
		dataReady = true;
		// GlobalPurchaseUtil.initSubscriptions(cfg) ran in dataSource.initPurchases (worker).
		MeteredPaywallUtil.init(this, cfg.meteredPaywall);
		// Asynchronous: subscribed may change after the first screen is drawn, and
		// isDynamicContentAvailable reads whatever was last found.
		checkSubscription();
		// getArchiveLife also sets config.epaperArchiveMinDate, which CalendarActivity reads.
		pdfManager.getArchiveLife();
		pdfManager.applyArchiveLife(true);
		scheduleNewsstandDownload();

		barInfo = cfg.getBarInfo(PHONE_LAYOUT);
		buildBottomBar();
		showTickers();
		// Home comes first whenever the config shows dynamic content or hides the e-paper; only an
		// e-paper-only bar opens on the iPaper screen.
		if (barInfo.isDynamicContentShown || !barInfo.isEpaperShown)
			showHome();
		else
			showIPaper();
		// Handled once and then dropped, so a later onDataReady call does not open it again.
		handleNotification(pendingIntent);
		pendingIntent = null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// Before the data is ready, a newer intent replaces the waiting one, so only the last
		// notification is handled.
		if (dataReady)
			handleNotification(intent);
		else
			pendingIntent = intent;
	}

	/**
	 * A tapped notification (FirebaseMessaging) carries "id", "alert" and "title": an id opens
	 * that article, an alert alone is shown.
	 */
	private void handleNotification(Intent intent) {
		// Intents without "id" or "alert" pass through untouched. The extras are removed after
		// reading, so handling the same intent again does nothing.
		if (intent == null || !(intent.hasExtra("id") || intent.hasExtra("alert")))
			return;
		String id = intent.getStringExtra("id"), alert = intent.getStringExtra("alert"), title = intent.getStringExtra("title");
		intent.removeExtra("id");
		intent.removeExtra("alert");
		// An id takes precedence: the article opens and the alert text is not shown.
		if (CommonUtils.notEmpty(id)) {
			startActivity(new Intent(this, ArticleViewActivity.class)
					.putExtra(ArticleViewActivity.EXTRA_URL, storyUrl(id)).putExtra(ArticleViewActivity.EXTRA_ART_ID, id));
		} else if (CommonUtils.notEmpty(alert)) {
			new AlertDialog.Builder(this).setTitle(title).setMessage(alert).setPositiveButton(R.string.main_ok, null).show();
		}
	}

	/**
	 * The story URL of an article id, built as FileUtils builds those of edition articles.
	 */
	private String storyUrl(String articleId) {
		String template = getString(R.string.article_query_template);
		// Every "%%UUID%%" in the template becomes the id; for id "42" a template ending in
		// "id=%%UUID%%" ends in "id=42". The result then goes through getCorrectedStoryUrl.
		return dataSource.getCorrectedStoryUrl(template.replace("%%UUID%%", articleId));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled results and results without data are ignored for both request codes.
		if (resultCode != RESULT_OK || data == null)
			return;
		// The TOC screen's result extras are passed as they are to the article screen. The
		// calendar's SELECTED_DATE is in milliseconds and defaults to now.
		if (requestCode == REQ_TOC)
			startActivity(new Intent(this, ArticleViewActivity.class).putExtras(data));
		else if (requestCode == REQ_CALENDAR)
			showArchiveDate(new Date(data.getLongExtra("SELECTED_DATE", System.currentTimeMillis())));
	}

	@Override
	public void onBackPressed() {
		// Back steps outward: from the reader to the tiles, from one date's editions to the dates,
		// from another screen to home when home exists, and otherwise to the exit confirmation.
		if (findViewById(R.id.main_pages).getVisibility() == View.VISIBLE) {
			pdfEditionDisplayed = null;
			refreshUI();
		} else if (activePage == SCREEN_IPAPER_EDITIONS && shownDate != null && getAppConf().epaperViewActive) {
			showIPaper();
		} else if (activePage != SCREEN_MAIN && barInfo != null && barInfo.isDynamicContentShown) {
			showHome();
		} else {
			Tools.createExitAppConfirmation(this);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		refreshUI(); // with android:configChanges the activity (and its DataSource) stays
	}

	@Override
	protected void onDestroy() {
		// shutdownNow interrupts a running check, and checkPaid and checkSubscription skip
		// submitting once the executor is shut down.
		paidChecker.shutdownNow();
		if (mGoogleBillingServiceConnection != null)
			mGoogleBillingServiceConnection.stopService();
		// A newer MainActivity may already have replaced instance; clearing it unconditionally
		// would hide that one from the static helpers.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	// ---------------------------------------------------------------- bottom bar

	private void buildBottomBar() {
		LinearLayout bar = findViewById(R.id.main_bottombar);
		// Cleared first, so a rebuild does not add the items a second time.
		bar.removeAllViews();
		// A background colour takes precedence over a background image.
		if (barInfo.useBgColor) {
			findViewById(R.id.main_bottombar_frame).setBackgroundColor(barInfo.bgColor);
		} else if (barInfo.useBgImage) {
			ImageView bg = findViewById(R.id.main_bottombar_bg);
			String key = AppConfig.getImageCacheID("BAR_", BARBG_IMG_NAME);
			Bitmap cached = getCachedImage(key);
			if (cached != null) {
				bg.setImageBitmap(cached);
			} else {
				// saveImageName stores the loaded image under the cache key, so the next build
				// finds it through getCachedImage.
				ImageLoadingTask task = new ImageLoadingTask(bg, true, 0);
				task.saveImageName = key;
				task.executeNowOrLater(PDFTitle.resolveUrl(dataSource, barInfo.bgImageURL));
			}
		}
		for (BarInfo.BarItem item : barInfo.items) {
			if (!item.show)
				continue;
			View v = getLayoutInflater().inflate(R.layout.main_bar_item, bar, false);
			// A positive width is a fixed pixel width; otherwise the inflated layout's own params
			// stay.
			if (item.width > 0)
				v.setLayoutParams(new LinearLayout.LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
			ImageView icon = v.findViewById(R.id.main_bar_icon);
			// ensureImage may load the icon later into the view; an image already loaded is set
			// right away.
			item.ensureImage(getAppConf(), true, icon);
			if (item.imageLoaded != null)
				icon.setImageBitmap(item.imageLoaded);
			TextView label = v.findViewById(R.id.main_bar_label);
			label.setText(item.label != null ? item.label : item.name);
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, buildInfo.getNavbarTextSize());
			// The tag carries the item to the click handler and to updateBarSelection, which
			// expects it on every bar child.
			v.setTag(item);
			v.setOnClickListener(x -> barItemPressed((BarInfo.BarItem) x.getTag()));
			bar.addView(v);
		}
		updateBarSelection();
	}

	private void updateBarSelection() {
		LinearLayout bar = findViewById(R.id.main_bottombar);
		for (int i = 0; i < bar.getChildCount(); i++) {
			String name = ((BarInfo.BarItem) bar.getChildAt(i).getTag()).name;
			// Every screen numbered up to SCREEN_FOLLOW2 counts as home; the dates and editions
			// screens both select iPaper.
			boolean selected = (BarInfo.BarItem.IC_home.equals(name) && activePage <= SCREEN_FOLLOW2)
					|| (BarInfo.BarItem.IC_iPaper.equals(name) && (activePage == SCREEN_IPAPER_DATES || activePage == SCREEN_IPAPER_EDITIONS))
					|| (BarInfo.BarItem.IC_archive.equals(name) && activePage == SCREEN_ARCHIVE);
			((TextView) bar.getChildAt(i).findViewById(R.id.main_bar_label))
					.setTextColor(buildInfo.getColor(selected ? IBuildInfo.COLOR_NAV_TEXT_SELECTED : IBuildInfo.COLOR_NAV_TEXT));
		}
	}

	private void barItemPressed(BarInfo.BarItem item) {
		// An item with a URL is always a link, opened in the in-app web view or outside the app,
		// and its name is never used.
		if (CommonUtils.notEmpty(item.url)) {
			if (item.internView) {
				Intent i = new Intent(this, WebViewIPaperSelectActivity.class).setAction(item.url)
						.putExtra(WebViewIPaperSelectActivity.EXTRA_BOOL_DIRECT, true);
				if (item.navigation)
					i.putExtra(WebViewIPaperSelectActivity.EXTRA_BOOL_NAVIGATION, true);
				startActivity(i);
			} else {
				openExternalWebView(item.url);
			}
			return;
		}
		switch (item.name) {
			case BarInfo.BarItem.IC_home: showHome(); break;
			case BarInfo.BarItem.IC_iPaper: showIPaper(); break;
			case BarInfo.BarItem.IC_search: startActivityForResult(new Intent(this, TOCActivity.class), REQ_TOC); break;
			case BarInfo.BarItem.IC_archive:
				pdfManager.getArchiveLife();
				startActivityForResult(new Intent(this, CalendarActivity.class), REQ_CALENDAR);
				break;
			case BarInfo.BarItem.IC_bookmarks: startActivity(new Intent(this, BookmarksActivity.class)); break;
			case BarInfo.BarItem.IC_settings: showSettings(); break;
			case BarInfo.BarItem.IC_reload: reloadContent(); break;
			case BarInfo.BarItem.IC_info:
				// The info dialog's neutral button mails the version text with the current log
				// file contents attached as text.
				final String version = getString(R.string.main_info, buildInfo.getString(this, IBuildInfo.APPCONFIG_VERS_NAME));
				new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(version)
						.setNeutralButton(R.string.main_send_log, (d, w) -> Tools.invokeEmail(getString(R.string.app_name) + ": "
								+ getString(R.string.main_send_log), version, this, false, null, new String[] { LogUtils.readLogFile(logFile) }))
						.setPositiveButton(R.string.main_ok, null).show();
				break;
			default: LogUtils.w("bar item without action: " + item.name);
		}
	}

	private void showSettings() {
		View v = getLayoutInflater().inflate(R.layout.main_settings, null);
		final EditText life = v.findViewById(R.id.main_set_archive);
		final CheckBox auto = v.findViewById(R.id.main_set_auto), mobile = v.findViewById(R.id.main_set_mobile);
		final GlobalPurchaseUtil.NewsstandConfig ns = GlobalPurchaseUtil.getNewsstandConfig(this);
		life.setText(String.valueOf(pdfManager.getArchiveLife()));
		auto.setChecked(ns.active);
		mobile.setChecked(ns.mobile);
		final EditText email = v.findViewById(R.id.main_set_email), password = v.findViewById(R.id.main_set_password);
		v.findViewById(R.id.main_set_login).setOnClickListener(b -> signIn(email, password, false));
		v.findViewById(R.id.main_set_register).setOnClickListener(b -> signIn(email, password, true));
		v.findViewById(R.id.main_set_restore).setOnClickListener(b -> {
			// When billing is not connected the user is told, and restoreAllPurchases is called
			// either way.
			if (!billingConnected())
				helper.notifyBillingNotSupported();
			mGoogleBillingServiceConnection.restoreAllPurchases();
		});
		new AlertDialog.Builder(this).setTitle(R.string.main_settings).setView(v)
				.setPositiveButton(R.string.main_ok, (d, w) -> {
					try {
						// Text that is not a number is logged and the old archive life stays; the
						// newsstand settings are saved regardless.
						pdfManager.setArchiveLife(Integer.parseInt(life.getText().toString().trim()));
						pdfManager.applyArchiveLife(true);
					} catch (NumberFormatException e) {
						LogUtils.w("archive life not a number");
					}
					ns.active = auto.isChecked();
					ns.mobile = mobile.isChecked();
					GlobalPurchaseUtil.setNewsstandConfig(this, ns);
					// changed = true replaces the queued work so the new network rule applies.
					scheduleNewsstandDownload(true);
				})
				.setNegativeButton(R.string.main_cancel, null).show();
	}

	/**
	 * Signs in at the purchase server off the UI thread (GlobalPurchaseUtil.userLogin), then
	 * reloads the subscriptions; register first creates the account unless the name is taken.
	 */
	private void signIn(EditText emailField, EditText passwordField, final boolean register) {
		// The email is trimmed and the password is taken as typed; either one empty stops before
		// any network call.
		final String email = emailField.getText().toString().trim(), password = passwordField.getText().toString();
		if (email.isEmpty() || password.isEmpty()) {
			notifyUser(R.string.login_empty);
			return;
		}
		runWorkerThread(new BgRunnable("login", true) {
			private int answer;

			@Override
			public void doWork() {
				// Registering stops with a message when the name exists or creation returns null.
				// A successful registration falls through to a login with the same credentials.
				if (register && GlobalPurchaseUtil.checkUserNameExists(email))
					answer = R.string.login_name_taken;
				else if (register && GlobalPurchaseUtil.registerUser(email, password) == null)
					answer = R.string.login_register_failed;
				else
					answer = GlobalPurchaseUtil.userLogin(email, password) ? R.string.login_done : R.string.login_failed;
			}

			@Override
			public void runPostUI() {
				notifyUser(answer);
				// Only a successful login reloads the subscriptions and redraws.
				if (answer == R.string.login_done)
					notifyAboLoginFinished(true);
			}
		}, TASKCONTEXT_ACCOUNT);
	}

	private void scheduleNewsstandDownload() {
		scheduleNewsstandDownload(false);
	}

	/**
	 * Automatic downloads (FirebaseJobs) run as unique work "download" while the newsstand
	 * settings ask for them; PDFManager cancels it before its own downloads. A settings change
	 * replaces the queued work, which would otherwise keep its old network rule.
	 */
	private void scheduleNewsstandDownload(boolean changed) {
		try {
			GlobalPurchaseUtil.NewsstandConfig ns = GlobalPurchaseUtil.getNewsstandConfig(this);
			WorkManager wm = WorkManager.getInstance(this);
			if (!ns.active) {
				wm.cancelUniqueWork("download");
				return;
			}
			// Mobile data off means unmetered networks only. Mobile on with roaming allowed
			// accepts any connection; mobile on without roaming excludes roaming.
			NetworkType net = !ns.mobile ? NetworkType.UNMETERED : ns.roaming ? NetworkType.CONNECTED : NetworkType.NOT_ROAMING;
			// The worker repeats every 6 hours under that network constraint; its input marks the
			// run as a download.
			PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(FirebaseJobs.class, 6, TimeUnit.HOURS)
					.setConstraints(new Constraints.Builder().setRequiredNetworkType(net).build())
					.setInputData(new Data.Builder().putString("download", "download").build()).build();
			// KEEP on ordinary starts leaves a queued period alone instead of restarting it each
			// time the app opens.
			wm.enqueueUniquePeriodicWork("download", changed ? ExistingPeriodicWorkPolicy.REPLACE : ExistingPeriodicWorkPolicy.KEEP, req);
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	private void reloadContent() {
		runWorkerThread(new BgRunnable("reload", true) {
			@Override
			public void doWork() throws Throwable {
				// Shares the setup context, so a reload cancels a running setup's UI step and the
				// other way round.
				dataSource.initParse(getResources().getColor(R.color.bg_site_bg), false, true);
				loadTickers();
			}

			@Override
			public void runPostUI() {
				showTickers();
				// Purchases may have changed on the server, so every edition is checked again when
				// its tile is drawn.
				paidEditions.clear();
				refreshUI();
			}
		}, TASKCONTEXT_SETUP);
	}

	/** Worker thread: the ticker and weather the config names. */
	private void loadTickers() {
		// Runs on the worker thread. ticker and weather are read by showTickers on the UI thread
		// after runPostUI is posted.
		AppConfig cfg = dataSource.getConfig();
		if (cfg == null)
			return;
		if (CommonUtils.notEmpty(cfg.tickerUrl))
			ticker = TickerEntry.parse(cfg.tickerUrl, null, dataSource);
		if (CommonUtils.notEmpty(cfg.weatherUrl)) {
			try {
				ParseWeather w = new ParseWeather(cfg.weatherUrl);
				w.parse(dataSource);
				// Assigned only after a successful parse, so a failure keeps the previously shown
				// weather.
				weather = w;
			} catch (Exception e) {
				LogUtils.e(e);
			}
		}
	}

	/** Worker thread: the supplements feed of today's publication day, kept by SupplementUtil for the e-paper screen. */
	private void loadSupplements() {
		AppConfig cfg = dataSource.getConfig();
		// Today's date is passed as yyyy-MM-dd in the US locale, for example 2-digit month and
		// day, independent of the device language.
		if (cfg != null && CommonUtils.notEmpty(cfg.supplementsUrl))
			new SupplementUtil().parseSupplementXml(this, cfg.supplementsUrl, cfg.supplementsNewFormat, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
	}

	private void showTickers() {
		TextView tv = findViewById(R.id.main_ticker);
		if (ticker != null && !ticker.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (TickerEntry te : ticker)
				sb.append(sb.length() > 0 ? "  +++  " : "").append(te.title);
			tv.setText(sb);
			tv.setVisibility(View.VISIBLE);
			// A TextView marquee scrolls only while the view is selected. Nothing here hides the
			// ticker or the weather again once they are shown.
			tv.setSelected(true);
		}
		if (weather != null && !weather.isEmpty()) {
			((TextView) findViewById(R.id.main_weather_place)).setText(weather.location != null ? weather.location : "");
			ImageView[] icons = { findViewById(R.id.main_weather_icon1), findViewById(R.id.main_weather_icon2), findViewById(R.id.main_weather_icon3) };
			TextView[] days = { findViewById(R.id.main_weather_day1), findViewById(R.id.main_weather_day2), findViewById(R.id.main_weather_day3) };
			// Three day slots: a day the forecast does not have gets blank text and a hidden icon.
			for (int i = 0; i < 3; i++) {
				WeatherInfo d = weather.getWeatherDay(i);
				days[i].setText(d != null ? d.weekdayForPresentation + " " + d.minTemp + "/" + d.maxTemp + "°" : "");
				icons[i].setVisibility(d != null ? View.VISIBLE : View.GONE);
			}
			// The icons come from the config's weather icon base URL, cached or loaded now.
			weather.ensureAll(getAppConf(), true, icons);
			findViewById(R.id.main_weather).setVisibility(View.VISIBLE);
		}
	}

	// ---------------------------------------------------------------- screens

	private void setScreen(int screen) {
		activePage = screen;
		buildInfo.updateUI(screen);
		if (barInfo != null)
			updateBarSelection();
	}

	/** Shows one of the content views (null: only the empty text). */
	private void showContent(View view) {
		for (int id : CONTENT_VIEWS)
			findViewById(id).setVisibility(View.GONE);
		if (view != null)
			view.setVisibility(View.VISIBLE);
		showEmptyText();
	}

	/** The "no content" text: when no work runs and no content view shows. */
	private void showEmptyText() {
		// The work indicator counts as content, so the empty text stays hidden while a task runs.
		boolean shown = busy > 0;
		for (int id : CONTENT_VIEWS)
			shown |= findViewById(id).getVisibility() == View.VISIBLE;
		findViewById(R.id.main_empty).setVisibility(shown ? View.GONE : View.VISIBLE);
	}

	/** Home: the site's pages (with their follow pages) as one list of their boxes. */
	private void showHome() {
		setScreen(SCREEN_MAIN);
		homeRows.clear();
		homeBoxPage.clear();
		NewsSite site = dataSource.getSite();
		Set<String> names = new HashSet<>();
		if (site != null) {
			for (Page p : site.pages) {
				// Follow pages are skipped, and so are pages whose name was already listed; only
				// the first page of a name is kept.
				if (p.followPageIndex != 0 || !names.add(p.name))
					continue;
				homeRows.add(p);
				for (Box b : Helper.getBoxArrayForPage(dataSource, p, PHONE_LAYOUT))
					if ((b.boxData != null && b.boxData.getArticleID() != null) || (b.item != null && b.item.type == Item.ItemType.adtech)) {
						homeRows.add(b);
						homeBoxPage.put(b, p);
					}
			}
		}
		// Drops banners of boxes that are no longer listed; banners of boxes still shown are
		// reused.
		adRows.keySet().retainAll(homeRows);
		homeAdapter.notifyDataSetChanged();
		// With no rows only the empty text shows.
		showContent(homeRows.isEmpty() ? null : findViewById(R.id.main_list));
	}

	private View homeRow(int i, ViewGroup parent) {
		Object o = homeRows.get(i);
		if (o instanceof Page) {
			TextView tv = new TextView(this);
			tv.setText(((Page) o).name);
			tv.setPadding(20, 12, 20, 12);
			tv.setAllCaps(true);
			tv.setBackgroundColor(getResources().getColor(R.color.main_section_bg));
			return tv;
		}
		Box box = (Box) o;
		if (box.boxData == null) // an ad item: its banner (requested once), which stays empty without an ad
			return adRows.computeIfAbsent(box, b -> new MillennialMedia(getAppConf()).getBanner(this, b.item.placementID, b.item.refreshRate));
		View v = getLayoutInflater().inflate(R.layout.main_box_row, parent, false);
		QueryData qd = box.boxData;
		((TextView) v.findViewById(R.id.main_row_title)).setText(qd.title != null ? Html.fromHtml(qd.title) : "");
		((TextView) v.findViewById(R.id.main_row_summary)).setText(qd.summary != null ? Html.fromHtml(qd.summary) : "");
		return v;
	}

	/** iPaper: publication dates (config.epaperViewActive) or editions. */
	private void showIPaper() {
		// Clearing it makes back from the editions screen leave iPaper instead of returning to a
		// date.
		shownDate = null;
		List<PDFEdition> eds = new ArrayList<>();
		// In dates mode each publication date becomes one tile from its first edition, and dates
		// without editions are left out. Otherwise every edition of every date becomes a tile.
		boolean dates = getAppConf().epaperViewActive;
		for (PDFTitle t : pdfTitles())
			for (PublicationDate d : t.dates)
				if (dates && !d.editions.isEmpty())
					eds.add(d.editions.get(0));
				else if (!dates)
					eds.addAll(d.editions);
		showEditions(dates ? SCREEN_IPAPER_DATES : SCREEN_IPAPER_EDITIONS, eds);
	}

	private List<PDFTitle> pdfTitles() {
		List<PDFTitle> t = dataSource.getPDFTitles();
		return t != null ? t : new ArrayList<>();
	}

	/** The archive: the editions of the day chosen in the calendar, loaded or downloaded. */
	private void showArchiveDate(Date day) {
		archiveDay = day;
		// Dates are compared as yyyyMMdd strings, so any time of day on the chosen day matches.
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		String key = f.format(day);
		List<PDFEdition> eds = new ArrayList<>();
		Set<String> ids = new HashSet<>();
		for (PDFTitle t : pdfTitles())
			for (PublicationDate d : t.dates)
				if (d.date != null && key.equals(f.format(d.date)))
					for (PDFEdition e : d.editions)
						if (ids.add(e.id))
							eds.add(e);
		// Downloaded editions of that day not already listed by id are added after the title
		// list's ones; the ids set keeps each edition once.
		for (PDFEdition e : dataSource.getDownloadedPDFEditions(-1))
			if (e.getOwner().date != null && key.equals(f.format(e.getOwner().date)) && ids.add(e.id))
				eds.add(e);
		showEditions(SCREEN_ARCHIVE, eds);
	}

	private void showEditions(int screen, List<PDFEdition> eds) {
		setScreen(screen);
		shownEditions.clear();
		shownEditions.addAll(eds);
		shownSupplements.clear();
		// The archive shows no supplements.
		if (screen != SCREEN_ARCHIVE)
			shownSupplements.addAll(currentSupplements(eds));
		tileAdapter.notifyDataSetChanged();
		showContent(eds.isEmpty() ? null : findViewById(R.id.main_grid));
		// Restarts the refresher one second after a redraw so only one chain runs.
		uiHandler.removeCallbacks(tileRefresher);
		uiHandler.postDelayed(tileRefresher, 1000);
	}

	/** Keeps the tiles current while downloads run. */
	private final Runnable tileRefresher = new Runnable() {
		@Override
		public void run() {
			// The chain stops while the grid is hidden; the next showEditions starts it again.
			if (findViewById(R.id.main_grid).getVisibility() != View.VISIBLE)
				return;
			tileAdapter.notifyDataSetChanged();
			// With tileWaits at 30 the chain keeps going for 30 more ticks, then stops unless a
			// shown edition is downloading. The counter goes below 0 afterwards, which still reads
			// as no wait.
			boolean running = tileWaits-- > 0;
			for (PDFEdition e : shownEditions)
				running |= e.downloading;
			if (running)
				uiHandler.postDelayed(this, 1000);
		}
	};

	/** DownloadWorker, UI thread: a download ended, the shown tiles show its state. */
	public void downloadEnded() {
		// Stops any remaining waits and redraws at once; run() reschedules itself only if a shown
		// edition is still downloading.
		tileWaits = 0;
		uiHandler.removeCallbacks(tileRefresher);
		tileRefresher.run();
	}

	/**
	 * The current supplements of the editions, each once: SUPPLEMENTS rows of the new feed format,
	 * else the legacy feed's list.
	 */
	private List<Supplement> currentSupplements(List<PDFEdition> eds) {
		Set<String> names = new HashSet<>();
		Map<String, Supplement> found = new LinkedHashMap<>();
		// Each edition name is looked up once. Supplements are keyed by content URL, the first one
		// found wins, and the LinkedHashMap keeps the order found.
		for (PDFEdition e : eds)
			if (names.add(e.name))
				for (Supplement s : getAppConf().supplementsNewFormat ? SupplementUtil.getSupplements(this, e.name, System.currentTimeMillis())
						: SupplementUtil.getSupplements(e.name, new Date()))
					found.putIfAbsent(s.contentUrl, s);
		return new ArrayList<>(found.values());
	}

	/** A supplement tile: its preview and name. */
	private View supplementTile(Supplement s, View tile, ViewGroup parent) {
		if (tile == null) {
			tile = getLayoutInflater().inflate(R.layout.edition_tile, parent, false);
			// Only new tiles need this, because view type 1 recycles supplement tiles only.
			tile.findViewById(R.id.read_mark).setVisibility(View.GONE);
		}
		fitPreview(tile, parent);
		((TextView) tile.findViewById(R.id.tvEditionHeadline)).setText(s.name);
		showImage((ImageView) tile.findViewById(R.id.image), s.previewUrl);
		tile.setTag(s);
		return tile;
	}

	private void supplementClicked(Supplement s) {
		GoogleAnalyticsUtils.sendOpen(this, "Beilagen", s.name, s.uuid);
		openExternalWebView(s.contentUrl);
	}

	/** The image at url on the view: from the image cache, else loaded into it. */
	private static void showImage(ImageView iv, String url) {
		Bitmap cached = getCachedImage(url);
		// A null cached image clears a recycled view's old picture before a load starts.
		iv.setImageBitmap(cached);
		if (cached != null || CommonUtils.isEmpty(url))
			return;
		ImageLoadingTask task = new ImageLoadingTask(iv, false, 0);
		task.fadeIn = false;
		task.executeNowOrLater(url, url);
	}

	/** A tile's preview takes the page's aspect in the grid's column (not known before the grid's first layout). */
	private void fitPreview(View tile, ViewGroup grid) {
		// Before the grid's first layout its width is 0 and the tile keeps its inflated size until
		// the next redraw.
		if (grid.getWidth() > 0)
			helper.fixIPaperPageLayout(tile.findViewById(R.id.image), true, getWindowManager().getDefaultDisplay(), displayMetrics, grid);
	}

	private View editionTile(final PDFEdition e, View tile, ViewGroup parent) {
		if (tile == null)
			tile = getLayoutInflater().inflate(R.layout.edition_tile, parent, false);
		fitPreview(tile, parent);
		// A tile that already shows this edition keeps its headline and preview, so the
		// refresher's redraws every second do not reload images.
		if (tile.getTag() != e) {
			// A recycled tile: PDFManager sets the headline only while it is empty.
			((TextView) tile.findViewById(R.id.tvEditionHeadline)).setText("");
			setPreview((ImageView) tile.findViewById(R.id.image), tile, e);
		}
		// Hidden by default: only the dates branch below shows it. The listener deletes the
		// edition, then rebuilds the archive day or redraws the tiles.
		tile.findViewById(R.id.close_mark).setVisibility(View.GONE);
		tile.findViewById(R.id.close_mark).setOnClickListener(v -> {
			pdfManager.deleteArchivedEdition(e, false, true);
			if (activePage == SCREEN_ARCHIVE)
				showArchiveDate(archiveDay);
			else
				tileAdapter.notifyDataSetChanged();
		});
		if (activePage == SCREEN_IPAPER_DATES) {
			pdfManager.updateEditionUIState_forDatessPage(tile, e);
			// It leaves the close mark alone; shown as on the editions page: downloaded, in edit mode.
			if (pdfManager.isEditionDownloaded(e) && (!getAppConf().epaperShowEditMode || editionEditMode))
				tile.findViewById(R.id.close_mark).setVisibility(View.VISIBLE);
		}
		else if (activePage == SCREEN_ARCHIVE && pdfManager.isEditionDownloaded(e)) {
			// The editions page made the label one line; the archive's has two: name and date.
			((TextView) tile.findViewById(R.id.date)).setSingleLine(false);
			pdfManager.updateEditionUIState_archive(tile, e);
		}
		else
			pdfManager.updateEditionUIState_forEditionsPage(tile, e);
		tile.setTag(e);
		return tile;
	}

	/**
	 * The title page preview: cached (the archive screen through the archive cache), the downloaded
	 * first page, or the edition's preview URL.
	 */
	private void setPreview(final ImageView iv, final View tile, final PDFEdition e) {
		// Captured once, so a load that ends after a screen change still caches into the cache it
		// started for.
		final boolean archive = activePage == SCREEN_ARCHIVE;
		Bitmap bmp = archive ? pdfManager.getEditionTitlePageCachedImage4Archive(e, PDFManager.SIZE_SMALL)
				: pdfManager.getEditionTitlePageCachedImage(e, PDFManager.SIZE_SMALL, true);
		// The edition's first page image. pageView names page images the same way, for example
		// index 7 gives "i.007".
		File first = new File(pdfManager.getEditionDir(e), "i.001");
		if (bmp == null && first.exists())
			bmp = BitmapFactory.decodeFile(first.getPath());
		iv.setImageBitmap(bmp);
		// A cached or downloaded image ends the lookup; with no preview URL the tile stays empty.
		if (bmp != null || CommonUtils.isEmpty(e.previewSmall))
			return;
		ImageLoadingTask task = new ImageLoadingTask(iv, false, 0);
		// Calls with last false store the image in the title-page cache. The call with last true
		// sets it only if the tile still shows this edition and was not recycled meanwhile.
		task.onResultCall = new ImageLoadingTask.ResultCall2() {
			@Override
			public void imageDownloaded(Bitmap b, byte[] data, boolean last) {
				if (!last)
					pdfManager.cacheEditionTitlePageImage(e, b, data, PDFManager.SIZE_SMALL, archive);
				else if (tile.getTag() == e)
					iv.setImageBitmap(b);
			}
		};
		task.onPostResultCall = task.onResultCall;
		task.executeNowOrLater(PDFTitle.resolveUrl(dataSource, e.previewSmall));
	}

	private void editionTileClicked(View tile, PDFEdition e) {
		// On the dates screen a date with several editions first opens its editions. A single
		// edition is handled directly below.
		if (activePage == SCREEN_IPAPER_DATES && e.getOwner().editions.size() > 1) {
			shownDate = e.getOwner();
			showEditions(SCREEN_IPAPER_EDITIONS, new ArrayList<>(shownDate.editions));
			return;
		}
		// The order matters: a running download and a downloaded edition come before any purchase
		// question.
		if (e.downloading) {
			notifyUser(getString(R.string.main_download_running));
		} else if (pdfManager.isEditionDownloaded(e)) {
			openEdition(e);
		} else if (!isEditionFree(e) && !paidEditions.containsKey(e.id)) {
			checkPaid(e); // the purchase check is still running; the tile updates when it ends
		} else if (isEditionPaid(e)) {
			pdfManager.startEditionDownload(e, false, (ProgressBar) tile.findViewById(R.id.progressBar), tile, false);
			// PDFManager marks the download as running only later, so 30 refresher ticks, the
			// first after 500 ms, keep the tile updating until the flag appears.
			tileWaits = 30;
			uiHandler.removeCallbacks(tileRefresher);
			uiHandler.postDelayed(tileRefresher, 500);
		} else if (isEditionBuyable(e)) {
			chooseStoreItem(e);
		} else {
			askPaidContent();
		}
	}

	/**
	 * A downloaded edition: its pages (from the database, else the server) and interstitials, then
	 * the reader.
	 */
	private void openEdition(final PDFEdition e) {
		// Set before loading, so runPostUI can tell whether back or another edition replaced it
		// meanwhile.
		pdfEditionDisplayed = e;
		GoogleAnalyticsUtils.sendOpen(this, "edition", e.name, e.getOwner().name);
		// Built on the worker thread and handed to readerRows only on the UI thread, so the
		// adapter never sees a list being filled.
		final List<Object> rows = new ArrayList<>();
		runWorkerThread(new BgRunnable("open_edition", true) {
			@Override
			public void doWork() throws Throwable {
				dataSource.loadPageBoxes(e);
				// Pages missing from the database are fetched from the server (new or legacy mode
				// by config), and their boxes are loaded again.
				if (e.pages.isEmpty()) {
					if (getAppConf().retrieveTitlesNewMode)
						e.getOwner().getOwner().loadEditionPages(dataSource, e);
					else
						e.fetchPagesFromServer(dataSource);
					dataSource.loadPageBoxes(e);
				}
				List<Interstitial> ads = dataSource.getInterstitials(e);
				for (PDFPage p : e.pages) {
					rows.add(p);
					// Each interstitial goes after the page whose index equals its page number;
					// one whose page is not in the edition is not shown.
					for (Interstitial ad : ads)
						if (ad.page == p.index)
							rows.add(ad);
				}
			}

			@Override
			public void runPostUI() {
				if (pdfEditionDisplayed != e)
					return;
				readerRows.clear();
				readerRows.addAll(rows);
				pagesAdapter.notifyDataSetChanged();
				showContent(findViewById(R.id.main_pages));
			}

			@Override
			public void runPostUIOnFail(Throwable t) {
				super.runPostUIOnFail(t);
				// Clearing the edition leaves the tiles on screen, because the reader view was
				// never shown.
				pdfEditionDisplayed = null;
				notifyUser(R.string.ns_msg_load_error);
			}
		}, TASKCONTEXT_EDITION);
	}

	/**
	 * One page: the preview (standing in for the MuPDF rendering) in the ImageWithOverlays' image
	 * view, each article box a layer at its scaled place.
	 */
	private View pageView(PDFPage p, View v, ViewGroup parent) {
		// New views override onLayout so the box layers are placed each time the page is laid out;
		// recycled ones already have that override.
		ImageWithOverlays page = v != null ? (ImageWithOverlays) v : new ImageWithOverlays(this) {
			@Override
			protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
				super.onLayout(changed, left, top, right, bottom);
				customLayout();
			}
		};
		// A recycled page drops the previous page's box layers before new ones are added.
		page.clearLayer();
		page.forPage = p.index2;
		File f = new File(pdfManager.getEditionDir(pdfEditionDisplayed), String.format(Locale.getDefault(), "i.%03d", p.index2));
		// Before the list's first layout its width is 0, so the screen width is used instead.
		int width = parent.getWidth() > 0 ? parent.getWidth() : displayMetrics.widthPixels;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		o.inJustDecodeBounds = false;
		// The bounds-only decode gives the file width for the sample size: a 2400 px page in a
		// 1080 px list gives 2400 / 1080 = 2, so it decodes at half size. The result is never
		// below 1.
		o.inSampleSize = Math.max(1, o.outWidth / Math.max(1, width));
		Bitmap bmp = f.exists() ? BitmapFactory.decodeFile(f.getPath(), o) : null;
		// The height follows the decoded image's aspect, else the page's dimensions, else 4:3. A
		// 1080 px width with a 1200 × 1600 image gives 1080 × 1600 / 1200 = 1440.
		int height = bmp != null ? width * bmp.getHeight() / bmp.getWidth() : p.pageW > 0 ? width * p.pageH / p.pageW : width * 4 / 3;
		page.setLayoutParams(new AbsListView.LayoutParams(width, height));
		page.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		page.imageView.setBackgroundColor(getResources().getColor(R.color.main_preview_bg));
		page.imageView.setImageBitmap(bmp);
		if (p.boxes != null && p.pageW > 0 && p.pageH > 0) {
			for (final Box b : p.boxes) {
				ImageViewWithPosition layer = new ImageViewWithPosition(this);
				// Box coordinates in page units are scaled to view pixels on both axes: with pageW
				// 1000 and width 1080, x 500 becomes 540.
				layer.x = b.x * width / p.pageW;
				layer.y = b.y * height / p.pageH;
				layer.x2 = (b.x + b.w) * width / p.pageW;
				layer.y2 = (b.y + b.h) * height / p.pageH;
				layer.setBackgroundColor(getResources().getColor(R.color.main_box_frame));
				// A box with article data opens the article; any other box opens its media.
				layer.setOnClickListener(x -> {
					if (b.boxData != null)
						pdfBoxClicked(b, null);
					else
						openBoxMedia(b);
				});
				page.addLayerView(layer);
			}
		}
		return page;
	}

	/** An interstitial: its motif for this device's layout; a tap opens its landing page. */
	private View interstitialView(final Interstitial ad, View v) {
		ImageView iv = v != null ? (ImageView) v : new ImageView(this);
		iv.setAdjustViewBounds(true);
		iv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The motif is chosen by layout and orientation; a missing one leaves the view empty.
		showImage(iv, PHONE_LAYOUT ? (isLandscape() ? ad.smartphoneLandscape : ad.smartphonePortrait)
				: (isLandscape() ? ad.tabletLandscape : ad.tabletPortrait));
		iv.setOnClickListener(x -> openExternalWebView(ad.landing));
		return iv;
	}

	private void openBoxMedia(Box b) {
		try {
			if (b.media == null)
				return;
			QueryData qd = new QueryData();
			// Only the first parsed medium opens; parse errors are logged and nothing opens.
			qd.mediasFromJSON(b.media);
			if (qd.hasMedia())
				handleOpenMedia(qd.medias.get(0));
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	// ---------------------------------------------------------------- IActionDelegate

	/** A box of the site: paid pages ask the paywall first, then the article opens. */
	@Override
	public void articleClicked(Box box, Item item, QueryData qd) {
		Page page = homeBoxPage.get(box);
		// Only home boxes on a paid page are checked. Boxes not found in homeBoxPage open without
		// a check.
		if (page != null && page.mPaidContent != Page.PaidConentType._false) {
			MeteredPaywallUtil.DynamicContentAccess access = isDynamicContentAvailable(true, qd);
			if (access == MeteredPaywallUtil.DynamicContentAccess.no) {
				askPaidContent();
				return;
			} else if (access == MeteredPaywallUtil.DynamicContentAccess.register) {
				return; // isDynamicContentAvailable opened the registration form
			}
		}
		Intent i = new Intent(this, ArticleViewActivity.class)
				.putExtra(ArticleViewActivity.EXTRA_URL, qd.storyURL)
				.putExtra(ArticleViewActivity.EXTRA_ART_ID, qd.getArticleID());
		// The page's boxes become the article screen's swipe list; without a page the list is
		// empty.
		Helper.setNavArr(i, page != null ? Helper.getBoxArrayForPage(dataSource, page, PHONE_LAYOUT) : new ArrayList<Box>());
		// As TOCActivity sends it: with the metered model on, the article screen checks every article it shows.
		if (!MeteredPaywallUtil.meteredPaywallConfigData.metered_paywall_model)
			i.putExtra(ArticleViewActivity.EXTRA_Payment_Checked, true);
		startActivity(i);
	}

	/**
	 * An article box of the open edition: ArticleViewActivity in PDF mode, reading the edition's
	 * article files, with the edition's other articles to swipe to.
	 */
	@Override
	public void pdfBoxClicked(Box box, Item item) {
		if (box.boxData == null || pdfEditionDisplayed == null)
			return;
		Intent i = new Intent(this, ArticleViewActivity.class).putExtra(ArticleViewActivity.EXTRA_fromPDF, true);
		List<Box> articles = new ArrayList<>();
		// Every article box of the edition goes into the swipe list. Missing story URLs are filled
		// from the article id, and each box's media travels under EXTRA_MEDIA + "_" + its id.
		for (PDFPage p : pdfEditionDisplayed.pages) {
			if (p.boxes == null)
				continue;
			for (Box b : p.boxes) {
				if (b.boxData == null)
					continue;
				if (b.boxData.storyURL == null)
					b.boxData.storyURL = storyUrl(b.boxData.getArticleID());
				if (b.media != null)
					i.putExtra(ArticleViewActivity.EXTRA_MEDIA + "_" + b.boxData.getArticleID(), b.media);
				articles.add(b);
			}
		}
		// AVA reads "ai" only together with "u"; online it loads the article from that URL.
		i.putExtra(ArticleViewActivity.EXTRA_URL, storyUrl(box.boxData.getArticleID()));
		i.putExtra(ArticleViewActivity.EXTRA_ART_ID, box.boxData.getArticleID());
		if (box.media != null)
			i.putExtra(ArticleViewActivity.EXTRA_MEDIA, box.media);
		Helper.setNavArr(i, articles);
		startActivity(i);
	}

	@Override
	public int getContextID() {
		// The current screen serves as the delegate's context id.
		return activePage;
	}

	// ---------------------------------------------------------------- members other classes call

	public DataSource getDataSource() {
		return dataSource;
	}

	public AppConfig getAppConf() {
		return dataSource != null ? dataSource.getConfig() : null;
	}

	public void notifyUser(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	public void notifyUser(int resId) {
		notifyUser(getString(resId));
	}

	public boolean isLandscape() {
		return displayMetrics.widthPixels > displayMetrics.heightPixels;
	}

	/** The screen shown (Constants.SCREEN_*); read from download threads. */
	public int getActivePage() {
		return activePage;
	}

	/** Redraws the screen shown. */
	public void refreshUI() {
		if (!dataReady)
			return;
		// The reader is only redrawn and not rebuilt. Otherwise the screen is rebuilt from current
		// data in the same order as onBackPressed checks it.
		if (pdfEditionDisplayed != null && findViewById(R.id.main_pages).getVisibility() == View.VISIBLE)
			pagesAdapter.notifyDataSetChanged();
		else if (activePage <= SCREEN_FOLLOW2)
			showHome();
		else if (activePage == SCREEN_ARCHIVE && archiveDay != null)
			showArchiveDate(archiveDay);
		else if (shownDate != null)
			showEditions(activePage, new ArrayList<>(shownDate.editions));
		else
			showIPaper();
	}

	public void notifyArchivedEditionCleared() {
		LogUtils.i("archive life applied");
	}

	/**
	 * Metered paywall: with b the article is counted (consumeArticle), else only checked
	 * (isArticleReadable). With the metered model off the user's rights decide: a valid
	 * subscription for today (checkSubscription) reads all; without one, only the article screen's
	 * check (not b) of an article of a free page (QueryData.readable) says yes, and asking for paid
	 * content (b: articleClicked, TOCActivity) says no. "register" opens the registration form here,
	 * as the callers (TOCActivity, ArticleViewActivity) only close.
	 */
	public MeteredPaywallUtil.DynamicContentAccess isDynamicContentAvailable(boolean b, QueryData qd) {
		if (qd == null)
			return MeteredPaywallUtil.DynamicContentAccess.yes;
		// With the metered model off, the access always comes out yes or no and never register.
		if (!MeteredPaywallUtil.meteredPaywallConfigData.metered_paywall_model)
			return subscribed || (!b && qd.readable) ? MeteredPaywallUtil.DynamicContentAccess.yes : MeteredPaywallUtil.DynamicContentAccess.no;
		if (qd.storyCategory == null)
			qd.storyCategory = ""; // no category: only the article's right decides
		// Counting happens only for the b case, so the article screen's own check does not consume
		// a second view.
		MeteredPaywallUtil.DynamicContentAccess access = b ? MeteredPaywallUtil.consumeArticle(this, qd) : MeteredPaywallUtil.isArticleReadable(qd);
		if (access == MeteredPaywallUtil.DynamicContentAccess.register)
			openRegistrationForm();
		return access;
	}

	/** The purchase form (the config's abo service, else the registration form). */
	public void askPaidContent() {
		AppConfig cfg = getAppConf();
		// The config's abo service URL is preferred; otherwise the registration form is used. With
		// neither set the user only gets a message.
		String url = cfg != null && CommonUtils.notEmpty(cfg.globalPurchase_aboServiceUrl) ? cfg.globalPurchase_aboServiceUrl
				: MeteredPaywallUtil.meteredPaywallConfigData.registrationform;
		if (CommonUtils.isEmpty(url)) {
			notifyUser(R.string.purchases_no_avail);
			return;
		}
		openWebForm(url, WebViewIPaperSelectActivity.EXTRA_EXTERN_PURCHASE_FORM);
	}

	private void openRegistrationForm() {
		String url = MeteredPaywallUtil.meteredPaywallConfigData.registrationform;
		// With no registration form the purchase form is tried instead; if that is missing too,
		// the user gets the message.
		if (CommonUtils.isEmpty(url)) {
			askPaidContent();
			return;
		}
		openWebForm(url, WebViewIPaperSelectActivity.EXTRA_PURCHASE_FORM);
	}

	/** The form at url in the web view; formExtra says which kind of form it is. */
	private void openWebForm(String url, String formExtra) {
		startActivity(new Intent(this, WebViewIPaperSelectActivity.class).setAction(url)
				.putExtra(WebViewIPaperSelectActivity.EXTRA_BOOL_DIRECT, true)
				.putExtra(formExtra, true));
	}

	public void notifyAboLoginFinished(boolean success) {
		LogUtils.i("abo login finished: " + success);
		if (success) {
			// A failed login changes nothing.
			GlobalPurchaseUtil.reloadSubscriptions();
			purchasesChanged();
		}
	}

	/** The web shop reported "state=ok": the trial counts as registered. */
	public void registerForTrialPeriod() {
		MeteredPaywallUtil.setRegistered(this, true);
		GlobalPurchaseUtil.reloadSubscriptions();
		purchasesChanged();
	}

	private void purchasesChanged() {
		// Cached purchase results are dropped, so redrawn tiles check again. The subscription
		// check runs in the background and may finish after the redraw.
		paidEditions.clear();
		checkSubscription();
		refreshUI();
	}

	/**
	 * Works out off the UI thread, as checkPaid does for editions (billing may wait), whether the
	 * user holds a valid subscription for today; isDynamicContentAvailable answers from it.
	 */
	private void checkSubscription() {
		// After onDestroy no checks start, and subscribed keeps its last value.
		if (paidChecker.isShutdown())
			return;
		paidChecker.execute(() -> {
			boolean valid = false;
			try {
				valid = GlobalPurchaseUtil.hasValidSubscription(new Date());
			} catch (Exception ex) {
				LogUtils.e(ex);
			}
			// Any exception counts as no subscription.
			subscribed = valid;
		});
	}

	public int getShareChannelsCount() {
		return ShareManager.getShareChannelsCount(this);
	}

	public void sharePressed(QueryData article, Activity from) {
		ShareManager.shareArticle(from, article);
	}

	public void addArticleToFavorites(QueryData article) {
		dataSource.saveArticle(article);
		// Keeps the bookmarks list current when it is open while an article is saved or removed.
		if (favoritesAdapter != null)
			favoritesAdapter.notifyDataSetChanged();
	}

	public void removeArticleFromFavorites(QueryData article) {
		dataSource.removeFromSaved(article.getArticleID());
		if (favoritesAdapter != null)
			favoritesAdapter.notifyDataSetChanged();
	}

	/** Runs a loader off the UI thread; the flag makes it a daemon thread. */
	public void runTask(Runnable r, boolean daemon) {
		Thread t = new Thread(r, "task");
		t.setDaemon(daemon);
		t.start();
	}

	// ---------------------------------------------------------------- editions: paid, buyable

	/** The config's store items that sell the edition: single issue and subscriptions. */
	private List<AppConfig.StoreItem> storeItemsFor(PDFEdition e) {
		List<AppConfig.StoreItem> items = new ArrayList<>();
		AppConfig cfg = getAppConf();
		// Store items match by edition name, ignoring case; storeItemFor takes the first match.
		if (cfg != null)
			for (AppConfig.StoreItem s : cfg.storeItems)
				if (s.editionName.equalsIgnoreCase(e.name))
					items.add(s);
		return items;
	}

	private AppConfig.StoreItem storeItemFor(PDFEdition e) {
		List<AppConfig.StoreItem> items = storeItemsFor(e);
		return items.isEmpty() ? null : items.get(0);
	}

	/**
	 * Lists the active store items that sell e by their config titles, each with its price once
	 * Google Play reports it (skuListener); the chosen one is bought.
	 */
	private void chooseStoreItem(final PDFEdition e) {
		final List<AppConfig.StoreItem> items = new ArrayList<>();
		final List<String> texts = new ArrayList<>();
		final ArrayAdapter<String> labels = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, texts);
		for (final AppConfig.StoreItem s : storeItemsFor(e)) {
			if (!s.active)
				continue;
			// The row index is captured so each price callback updates its own line. Callbacks are
			// sent to the UI thread before they change the adapter.
			final int pos = items.size();
			items.add(s);
			texts.add(s.title);
			skuListener price = label -> runOnUiThread(() -> {
				// An empty price leaves the title alone.
				if (CommonUtils.notEmpty(label)) {
					texts.set(pos, s.title + "\n" + label);
					labels.notifyDataSetChanged();
				}
			});
			// Items lasting more than a day are listed as subscriptions, the others as single
			// purchases.
			if (s.getDurationInDays() > 1)
				mGoogleBillingServiceConnection.updateSubscriptionLists(price, s.id, getString(R.string.store_subscription_postfix));
			else
				mGoogleBillingServiceConnection.updateConsumableLists(price, s.id);
		}
		new AlertDialog.Builder(this).setTitle(R.string.store_choose)
				.setAdapter(labels, (d, w) -> buyStoreItem(e, items.get(w)))
				.setNegativeButton(R.string.main_cancel, null).show();
	}

	/** Billing not connected: the user is told (Helper), and purchaseStoreItem connects again before it buys. */
	private void buyStoreItem(PDFEdition e, AppConfig.StoreItem item) {
		if (!billingConnected())
			helper.notifyBillingNotSupported();
		mGoogleBillingServiceConnection.purchaseStoreItem(e, item, item.getDurationInDays() > 1);
	}

	/** As GoogleBillingApi3Util decides before each call whether it must connect first. */
	private boolean billingConnected() {
		GoogleBillingApi3Util b = mGoogleBillingServiceConnection;
		// Connected only when both the util's flag and the billing client's state say so.
		return b.isConnected && b.mBillingClient.getConnectionState() != BillingClient.ConnectionState.DISCONNECTED;
	}

	/** Free: the build says so (BuildInfo.isFreeEdition), or no store item sells the edition. */
	private boolean isEditionFree(PDFEdition e) {
		return NewsstandUtils.isEditionFree(dataSource, getAppConf(), e);
	}

	/**
	 * Called on the UI thread: answers from the last purchase check and starts one in the
	 * background when there is none (GlobalPurchaseUtil.checkPurchase may wait for billing).
	 */
	public boolean isEditionPaid(PDFEdition e) {
		if (isEditionFree(e))
			return true;
		// An unknown result counts as not paid for now and starts a check; checkPaid redraws the
		// tiles when it ends.
		Boolean paid = paidEditions.get(e.id);
		if (paid == null)
			checkPaid(e);
		return paid != null && paid;
	}

	public boolean isEditionBuyable(PDFEdition e) {
		AppConfig.StoreItem item = storeItemFor(e);
		// Buyable only once a check has reported not paid. Unchecked (null) or paid (TRUE)
		// editions are not offered.
		if (item == null || !Boolean.FALSE.equals(paidEditions.get(e.id)))
			return false;
		try {
			// The edition's publication date serves as both ends of the range asked about.
			return GlobalPurchaseUtil.isEditonToBuy(item.id, e.name, e.getOwner().date, e.getOwner().date);
		} catch (Exception ex) {
			LogUtils.e(ex);
			return false;
		}
	}

	private void checkPaid(final PDFEdition e) {
		// add returns false when a check for the id is already queued or running, so each id has
		// at most one pending check.
		if (!paidChecks.add(e.id) || paidChecker.isShutdown())
			return;
		paidChecker.execute(() -> {
			boolean paid = false;
			try {
				// Any exception counts as not paid, and that result is cached until the next
				// purchase change.
				paid = NewsstandUtils.isEditionPurchased(dataSource, getAppConf(), e);
			} catch (Exception ex) {
				LogUtils.e(ex);
			}
			// The result is stored before the id is released, so a redraw in between finds a
			// result and does not queue another check.
			paidEditions.put(e.id, paid);
			paidChecks.remove(e.id);
			uiHandler.post(() -> tileAdapter.notifyDataSetChanged());
		});
	}

	// ---------------------------------------------------------------- statics other classes call

	public static boolean isGATrackingActive() {
		return true;
	}

	public static String getDeviceID() {
		return deviceID;
	}

	public static List<String> getStoreSubscriptionsIds() {
		return storeIds(true);
	}

	public static List<String> getStoreConsumablesIds() {
		return storeIds(false);
	}

	/** Store SKUs: subscriptions last longer than a day, single issues one day. */
	private static List<String> storeIds(boolean subscriptions) {
		List<String> ids = new ArrayList<>();
		AppConfig cfg = dataSource != null ? dataSource.getConfig() : null;
		if (cfg != null)
			for (AppConfig.StoreItem s : cfg.storeItems) {
				// Ids are lowercased in the US locale and kept once each: "ABC" and "abc" give one
				// entry.
				String id = s.id.toLowerCase(Locale.US);
				if ((s.getDurationInDays() > 1) == subscriptions && !ids.contains(id))
					ids.add(id);
			}
		return ids;
	}

	/** Purchases were restored or reloaded (what = 1): purchase states are checked again. */
	public static void sendMsg(final int what) {
		// Posted to the UI thread; it does nothing when no main activity is running.
		uiHandler.post(() -> {
			if (instance != null)
				instance.purchasesChanged();
		});
	}

	public static void openExternalWebView(String url) {
		// A local copy, because instance is volatile and can become null between the check and the
		// call.
		MainActivity a = instance;
		if (a == null || CommonUtils.isEmpty(url))
			return;
		try {
			a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			LogUtils.e(e);
		}
	}

	public static boolean imgCached(String key) {
		return ImageLoadingTask.isCached(key);
	}

	public static Bitmap getCachedImage(String key) {
		return ImageLoadingTask.getCached(key);
	}

	/** All media of an article together: its gallery (or its image). */
	public static void handleOpenMedia(Activity a, QueryData article) {
		// medias must not be null for createGallery, so an article without media gets an empty
		// list first.
		if (article.medias == null)
			article.medias = new ArrayList<>();
		openMedia(a, article.createGallery(), null, article.imageSubtitle);
	}

	public static void handleOpenMedia(PDFTitle.MediaNode node) {
		openMedia(instance, node, null, null);
	}

	public static void handleOpenMedia(PDFTitle.MediaNode node, Bitmap leadImage, String imageSubtitle) {
		openMedia(instance, node, leadImage, imageSubtitle);
	}

	/** Images and galleries open in the image viewer, other media outside. */
	private static void openMedia(Activity a, PDFTitle.MediaNode node, Bitmap lead, String subtitle) {
		if (a == null || node == null)
			return;
		// A gallery with inner images opens the gallery viewer with URLs and subtitles in the same
		// order. A gallery without them opens like a single image, and every other type opens in a
		// browser.
		if (node.type == PDFTitle.MediaType.gallery && node.innerImages != null && !node.innerImages.isEmpty()) {
			ArrayList<String> urls = new ArrayList<>(), subtitles = new ArrayList<>();
			for (PDFTitle.MediaNode n : node.innerImages) {
				urls.add(n.url);
				subtitles.add(n.subtitle);
			}
			ImageViewActivity.openGallery(a, urls, subtitles);
		} else if (node.type == PDFTitle.MediaType.image || node.type == PDFTitle.MediaType.gallery) {
			try {
				// The node's own subtitle is preferred over the one passed in.
				ImageViewActivity.openForSingleImg(a, lead, node.subtitle != null ? node.subtitle : subtitle, node.url);
			} catch (Exception e) {
				LogUtils.e(e);
			}
		} else {
			openExternalWebView(node.url);
		}
	}

	// ---------------------------------------------------------------- worker threads

	/**
	 * Runs a BgRunnable on a WorkerThread; a newer task of the same context cancels the older one.
	 */
	public WorkerThread runWorkerThread(BgRunnable task, int taskContext) {
		WorkerThread w = new WorkerThread(task, taskContext);
		// The old thread is only flagged: its doWork still finishes, but its runPostUI is skipped.
		WorkerThread old = workers.put(taskContext, w);
		if (old != null)
			old.cancel();
		// The indicator is posted before start, so the decrement the thread posts on exit always
		// follows it.
		if (task.workIndicator())
			runOnUiThread(() -> showBusy(true));
		w.start();
		return w;
	}

	private void showBusy(boolean on) {
		// Clamped at 0, so an extra decrement cannot make the counter negative.
		busy = Math.max(0, busy + (on ? 1 : -1));
		findViewById(R.id.main_progress).setVisibility(busy > 0 ? View.VISIBLE : View.GONE);
		showEmptyText(); // the last task may have ended with nothing to show
	}

	/**
	 * The thread a BgRunnable's doWork() runs on (BgRunnable.isCancelled casts to it). Pre- and
	 * post-UI steps run on the UI thread.
	 */
	static class WorkerThread extends Thread {
		private final BgRunnable task;
		private final int taskContext;
		private volatile boolean canceled;

		WorkerThread(BgRunnable task, int taskContext) {
			super(task.getTaskName());
			this.task = task;
			this.taskContext = taskContext;
			setDaemon(task.isDaemon());
		}

		boolean isCanceled() {
			return canceled;
		}

		void cancel() {
			canceled = true;
		}

		@Override
		public void run() {
			try {
				if (task.sleepBefore() > 0)
					Thread.sleep(task.sleepBefore());
				// runPreUI is posted to the UI thread and the worker waits on the latch, so doWork
				// always starts after the pre-UI step has finished.
				if (task.doPreUI()) {
					CountDownLatch done = new CountDownLatch(1);
					uiHandler.post(() -> {
						task.runPreUI();
						done.countDown();
					});
					done.await();
				}
				task.doWork();
				// A cancelled task skips runPostUI, so a superseded load cannot overwrite a newer
				// result.
				if (task.doPostUI() && !canceled)
					uiHandler.post(task::runPostUI);
			} catch (final Throwable t) {
				// Failures reach runPostUIOnFail even after a cancel.
				uiHandler.post(() -> task.runPostUIOnFail(t));
			} finally {
				// Removes the entry only if it still maps to this thread, so a newer task's entry
				// stays.
				workers.remove(taskContext, this);
				uiHandler.post(() -> {
					if (task.workIndicator() && instance != null)
						instance.showBusy(false);
				});
				// Runs on the worker thread, after the indicator decrement has been posted.
				task.onFinished();
			}
		}
	}

	// ---------------------------------------------------------------- gestures

	/** Swipe callbacks: dX is the positive distance in px. */
	public static abstract class IGestureListener {
		abstract void swypeLeft(int dX);

		abstract void swypeRight(int dX);
	}

	/**
	 * Reports horizontal swipes between ACTION_DOWN and ACTION_UP: a finger moving left is
	 * swypeRight (next), moving right is swypeLeft (previous). The view may be null.
	 */
	public static class MyGestureDetector implements View.OnTouchListener {
		private final IGestureListener listener;
		private float downX, downY;

		public MyGestureDetector(IGestureListener listener) {
			this.listener = listener;
		}

		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				downX = ev.getX();
				downY = ev.getY();
			} else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
				int dX = (int) (ev.getX() - downX), dY = (int) (ev.getY() - downY);
				// Only gestures that move more sideways than up or down count. Down at x 300 and
				// up at x 100 with dY 20 gives dX −200, so swypeRight(200). A dX of 0 reports
				// nothing.
				if (Math.abs(dX) > Math.abs(dY)) {
					if (dX < 0)
						listener.swypeRight(-dX);
					else if (dX > 0)
						listener.swypeLeft(dX);
				}
			}
			// Returns false so the view still gets the touch and handles it as usual.
			return false;
		}
	}

	/** BaseAdapter with item ids = positions. */
	private abstract static class PositionAdapter extends BaseAdapter {
		@Override
		public long getItemId(int i) {
			return i;
		}
	}
}
