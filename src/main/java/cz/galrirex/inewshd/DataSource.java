/*
 * init loads the AppConfig through httpReq, which downloads a URL and falls back to the NetCache
 * copy; initParse then builds the NewsSite and the e-paper tree. init must come first, because
 * initParse throws without a config and getCorrectedStoryUrl resolves relative URLs only through
 * it. parseSite fills queryCache and articlePages, which parseStory, getNavArrFor and
 * accumulateTOCData read later. saveEdition, loadPages, deletePageBoxes and loadPageBoxes record
 * each PDFPage's edition id in pageEditionIds, so savePageBoxes can key its rows without a link
 * from page to edition. Bookmarks, settings, downloads and purchases are plain row reads and
 * writes on the shared connection.
 */
package cz.galrirex.inewshd;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;

import de.zalrevex.inews.util.CommonUtils;
import de.zalrevex.inews.util.GlobalPurchaseUtil;
import de.zalrevex.inews.util.LogUtils;
import de.zalrevex.inews.util.MeteredPaywallUtil;
import de.zalrevex.inews.util.OrderedPurchase;

import inews.IBuildInfo;
import inews.XmlUtils;
import inews.build.BuildInfo;
import inews.model.AppConfig;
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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The data layer: app config, the network cache (NetCache), saved articles (ARTICLES), settings
 * (DATA), the news site and its TOC, the e-paper tree (PDF_* tables, PDFINF) and purchases
 * (PURCHASES1, PURCHASES2, ALL_PURCHASES). It needs no MainActivity, so the WorkManager jobs can
 * create their own. All database work goes through one DatabaseHelper connection and is
 * synchronized on this object, so the UI, worker and AsyncTask threads may call in; network
 * reads run outside that lock. PDFManager.loadInterstitials writes through getDb outside it.
 */
public class DataSource implements IDebug, Constants {

	/**
	 * While true, cached bar and weather icons are skipped and downloaded again. init sets it when
	 * the loaded app config differs from the cached copy; initParse(.., true, ..) forces it.
	 */
	public static boolean RELOAD_UI = false;

	/**
	 * NetCache tiers: the config survives clearNetCache(false), the other tiers expire. 1 is
	 * PDFTitle.TIER_LISTS; TickerEntry and ParseWeather pass 2 and 3.
	 */
	public static final int TIER_CONFIG = 0;
	/**
	 * Tier values are stored in each NetCache row; clearNetCache treats only TIER_CONFIG
	 * specially, so every other tier expires the same way.
	 */
	public static final int TIER_SITE = 4;
	public static final int TIER_STORY = 5;

	/**
	 * clearNetCache(false) removes non-config rows older than this many days.
	 */
	static final int NETCACHE_KEEP_DAYS = 7;
	/**
	 * Both timeouts are in milliseconds, as URLConnection expects: 10 s to connect and 20 s for
	 * each read.
	 */
	static final int CONNECT_TIMEOUT = 10000;
	static final int READ_TIMEOUT = 20000;

	/** The app's data root; ends with a file separator. */
	public final String DATA_DIR;
	/** Root of the PDF tree root/title/date/edition (no trailing separator). */
	public final String DATADIR_PUBLICATIONS;
	/** The loaded app config, the same object getConfig() returns; null until init. */
	public volatile AppConfig config;

	/**
	 * Kept as passed, which may be an activity; it supplies the orientation and the
	 * APPCONFIG_URL_ver lookup, while the helper and directories use the application context.
	 */
	private final Context usedContext;
	private final DatabaseHelper dbHelper;
	/**
	 * Opened lazily by getDb and reopened there if it was closed.
	 */
	private SQLiteDatabase db;
	/**
	 * Fallback for getBuildInfo when MainActivity.buildInfo is null; created once per DataSource.
	 */
	private IBuildInfo buildInfo;

	/**
	 * Replaced as a whole by parseSite, so readers see either the previous site or the new one,
	 * never a half-built one.
	 */
	private volatile NewsSite site;
	/**
	 * Identity keys: only the QueryData objects that parseSite created are found here, not equal
	 * copies.
	 */
	private volatile Map<QueryData, Page> articlePages = new IdentityHashMap<>();
	/**
	 * Concurrent because parseStory writes it from network threads outside the lock;
	 * ConcurrentHashMap rejects null keys, so callers check for null first.
	 */
	private final Map<String, QueryData> queryCache = new ConcurrentHashMap<>();
	/**
	 * Set by each accumulateTOCData call and reset to null by every call that is not a search.
	 */
	private volatile List<Box> lastTocSearchResult;
	/**
	 * Replaced only after the whole title tree has been stored, so a failed load keeps the
	 * previous list.
	 */
	private volatile ArrayList<PDFTitle> pdfTitles = new ArrayList<>();
	/** Pages have no owner link, so the edition id of each page seen is kept here (weak keys, identity). */
	private final Map<PDFPage, String> pageEditionIds = Collections.synchronizedMap(new WeakHashMap<PDFPage, String>());
	/**
	 * Used by accumulateTOCData when it is passed 0 as the colour; initParse overwrites it.
	 */
	private int siteBgColor = Color.WHITE;

	/** story, subtitle, title and publication-date sizes in dp; null while none is stored. */
	private float[] fontSizes;
	/**
	 * Loaded stays true after the first attempt even when nothing or a malformed value is stored,
	 * so the DATA row is read at most once; dirty is set by setFontSize and cleared by
	 * saveSettings.
	 */
	private boolean fontSizesLoaded, fontSizesDirty;

	public DataSource(Context context) {
		usedContext = context;
		// Falls back to the given context when no application context is available.
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		dbHelper = new DatabaseHelper(app);

		File root = null;
		try {
			// getExternalFilesDir may return null when the storage is not available, and it may
			// throw; both cases end up in the internal files dir below.
			root = app.getExternalFilesDir(null);
		} catch (Exception e) {
			LogUtils.w("DataSource: no external files dir", e);
		}
		// The external dir is used only if it exists or can be created; otherwise data goes to
		// internal storage.
		if (root == null || !(root.isDirectory() || root.mkdirs()))
			root = app.getFilesDir();
		// The trailing separator lets callers append file names directly.
		DATA_DIR = root.getAbsolutePath() + File.separator;
		DATADIR_PUBLICATIONS = DATA_DIR + "publications";
		// The mkdirs result is ignored; the directory may already exist.
		new File(DATADIR_PUBLICATIONS).mkdirs();

		// Static hand-off: the most recently constructed DataSource replaces any earlier one
		// there.
		CacheHelper.ds = this;
	}

	public Context getUsedContext() {
		return usedContext;
	}

	/**
	 * Opens the database once and brings its columns and tables up to date (updateTables adds
	 * PDFINF.downloadDate, ARTICLES.html/articleDate, PURCHASES2 and others that onCreate lacks).
	 */
	synchronized SQLiteDatabase getDb() {
		// updateTables runs each time the connection is (re)opened, so columns added after install
		// exist before any query runs.
		if (db == null || !db.isOpen()) {
			db = dbHelper.getWritableDatabase();
			dbHelper.updateTables(db);
		}
		return db;
	}

	// ------------------------------------------------------------------ config

	public AppConfig getConfig() {
		return config;
	}

	public IBuildInfo getBuildInfo() {
		// Prefers the running activity's instance; a worker without MainActivity gets a lazily
		// created BuildInfo of its own.
		if (MainActivity.buildInfo != null)
			return MainActivity.buildInfo;
		if (buildInfo == null)
			buildInfo = new BuildInfo();
		return buildInfo;
	}

	/**
	 * Loads the app config from the manifest meta-data APPCONFIG_URL. Offline, the copy in NetCache
	 * is used; with neither, this throws and getConfig() stays as it was.
	 */
	public void init(Context ctx) throws Exception {
		String url = getBuildInfo().getString(ctx, IBuildInfo.APPCONFIG_URL);
		if (CommonUtils.isEmpty(url))
			throw new IOException("no APPCONFIG_URL meta-data in the manifest");

		// Read before httpReq, because httpReq overwrites the NetCache row with the new bytes;
		// read afterwards, the two copies would always be equal.
		byte[] cached = getNetCacheData(url);
		// When offline, httpReq returns this same cached copy, so RELOAD_UI ends up false.
		byte[] data = httpReq(url, TIER_CONFIG);
		// Parsed before config or RELOAD_UI change, so an unreadable config leaves both as they
		// were.
		AppConfig c = AppConfig.parse(new ByteArrayInputStream(data));
		// Also clears a flag forced earlier: on a first run (nothing cached) or an unchanged
		// config it becomes false, and only different bytes set it true.
		RELOAD_UI = cached != null && !Arrays.equals(cached, data);
		if (RELOAD_UI)
			LogUtils.i("DataSource: app config changed, UI images are reloaded");
		config = c;
	}

	public String getAPPCONFIG_URL_ver() {
		return getBuildInfo().getString(usedContext, IBuildInfo.APPCONFIG_URL_ver);
	}

	/**
	 * Builds the news site named by config.siteUrl and, with loadPdfTitles, loads the e-paper
	 * title tree (config.pdfTitlesUrl) and stores it in the PDF tree tables. bgColor is the site
	 * background, used for TOC rows; reloadUI forces icons to be downloaded again. A failure of
	 * the part the call is about (the titles with loadPdfTitles, otherwise the site) is rethrown.
	 */
	public void initParse(int bgColor, boolean reloadUI, boolean loadPdfTitles) throws Exception {
		// Snapshot of the volatile field, so the whole call works with one config even if init
		// runs meanwhile.
		AppConfig cfg = config;
		if (cfg == null)
			throw new IllegalStateException("initParse() before init()");
		siteBgColor = bgColor;
		if (reloadUI)
			RELOAD_UI = true;

		// A site failure is only remembered here: it is rethrown only when no title tree is loaded
		// in this call.
		Exception siteError = null;
		if (CommonUtils.notEmpty(cfg.siteUrl)) {
			try {
				parseSite(getCorrectedStoryUrl(cfg.siteUrl));
			} catch (Exception e) {
				LogUtils.e("DataSource: site " + cfg.siteUrl, e);
				siteError = e;
			}
		}
		if (loadPdfTitles && CommonUtils.notEmpty(cfg.pdfTitlesUrl)) {
			// Exceptions from the title tree are not caught and leave the call at once, skipping
			// the assignment to pdfTitles.
			ArrayList<PDFTitle> titles = PDFTitle.loadTitleTree(this, getCorrectedStoryUrl(cfg.pdfTitlesUrl));
			// Each publication date is saved in its own transaction, so a failure part way keeps
			// the dates already stored.
			for (PDFTitle t : titles)
				for (PublicationDate d : t.dates)
					savePDFInfoTree(d);
			pdfTitles = titles;
		} else if (siteError != null) {
			throw siteError;
		}
	}

	/** The e-paper titles (with dates and editions) loaded by the last initParse; never null. */
	public ArrayList<PDFTitle> getPDFTitles() {
		return pdfTitles;
	}

	/**
	 * Logs the device id and, when the app is running, (re)loads the global-purchase
	 * subscriptions with the current config (GlobalPurchaseUtil keeps its data in MainActivity's
	 * preferences, so a job without MainActivity skips that part).
	 */
	public void initPurchases(Context ctx, String deviceUdid, boolean reloadSubscriptions) {
		// countRows runs two COUNT queries just for this log line.
		LogUtils.i("DataSource initPurchases device " + deviceUdid + ", purchased issues: " + countRows("PURCHASES1")
				+ ", pending orders: " + countRows("PURCHASES2"));
		// Needs both a config and a running MainActivity; otherwise only the log is written.
		if (reloadSubscriptions && config != null && MainActivity.instance != null)
			GlobalPurchaseUtil.initSubscriptions(config);
	}

	private synchronized int countRows(String table) {
		// The table name is concatenated, so only fixed table names are passed here.
		Cursor c = getDb().rawQuery("SELECT COUNT(*) FROM " + table, null);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	// ------------------------------------------------------------------ network

	/**
	 * GET of url; the answer is stored in NetCache (by url, with the time and tier). When the
	 * server can't be reached or answers with an error, the cached copy is returned; without one
	 * the IOException is thrown.
	 */
	public InputStream httpReqIS(String url, int tier) throws IOException {
		return new ByteArrayInputStream(httpReq(url, tier));
	}

	byte[] httpReq(String url, int tier) throws IOException {
		try {
			// Any IOException, including the non-200 status that download throws, moves to the
			// cache path below.
			byte[] data = download(url);
			// Stored before returning, so the next offline call gets this copy; cas is refreshed,
			// so its age counts from the last successful fetch.
			putNetCache(url, tier, data);
			return data;
		} catch (IOException e) {
			// The cached copy is returned whatever its age; only clearNetCache limits how old it
			// can be.
			byte[] cached = getNetCacheData(url);
			if (cached == null)
				throw e;
			LogUtils.w("DataSource: " + url + " answered from NetCache (" + e + ")");
			return cached;
		}
	}

	private static byte[] download(String url) throws IOException {
		URLConnection con = new URL(url).openConnection();
		con.setConnectTimeout(CONNECT_TIMEOUT);
		con.setReadTimeout(READ_TIMEOUT);
		con.setRequestProperty("User-Agent", "Android");
		try {
			// Connections that are not HTTP (for example file: URLs) skip the status check and are
			// read as they are.
			if (con instanceof HttpURLConnection) {
				int code = ((HttpURLConnection) con).getResponseCode();
				// Only 200 counts as success; any other final status, such as 204 or 404, throws
				// and lets httpReq use the cache.
				if (code != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + code + " for " + url);
			}
			InputStream in = con.getInputStream();
			try {
				return Tools.readStream(in, 16384);
			} finally {
				in.close();
			}
		} finally {
			// Disconnects in the outer finally, so the connection is also released when the status
			// check throws.
			if (con instanceof HttpURLConnection)
				((HttpURLConnection) con).disconnect();
		}
	}

	private synchronized void putNetCache(String url, int tier, byte[] data) {
		ContentValues cv = new ContentValues();
		cv.put("url", url);
		cv.put("cas", System.currentTimeMillis());
		cv.put("tier", tier);
		cv.put("data", data);
		// REPLACE overwrites a conflicting row with the new copy, time and tier.
		getDb().insertWithOnConflict("NetCache", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private synchronized byte[] getNetCacheData(String url) {
		Cursor c = getDb().rawQuery("SELECT data FROM NetCache WHERE url=?", new String[] { url });
		try {
			// Null when the URL was never fetched; httpReq then rethrows the network error.
			return c.moveToFirst() ? c.getBlob(0) : null;
		} finally {
			c.close();
		}
	}

	/** all: empties NetCache; otherwise drops copies older than NETCACHE_KEEP_DAYS, except the config tier. */
	public synchronized void clearNetCache(boolean all) {
		int n;
		if (all)
			n = getDb().delete("NetCache", null, null);
		else
			n = getDb().delete("NetCache", "tier<>? AND cas<?", new String[] { "" + TIER_CONFIG,
					"" + (System.currentTimeMillis() - Tools.daysToMs(NETCACHE_KEEP_DAYS)) });
		LogUtils.i("DataSource: " + n + " NetCache rows removed");
	}

	/**
	 * A full URL stays as it is; "//host/.." gets http:, "/path" config.baseURL and any other
	 * relative path config.defaultURL. Entities and spaces left from XML are fixed.
	 */
	public String getCorrectedStoryUrl(String url) {
		if (url == null)
			return null;
		url = url.trim().replace("&amp;", "&").replace(" ", "%20");
		// "://" anywhere counts as a full URL, so a relative path carrying such a query parameter
		// is returned unresolved too.
		if (url.isEmpty() || url.contains("://"))
			return url;
		if (url.startsWith("//"))
			return "http:" + url;
		AppConfig cfg = config;
		// Before init, relative URLs come back cleaned but unresolved.
		if (cfg == null)
			return url;
		return cfg.resolve(url);
	}

	// ------------------------------------------------------------------ articles

	/** An article of the site or one loaded before, by its id; null when unknown. */
	public QueryData getCachedQueryData(String articleID) {
		// The null check is needed because ConcurrentHashMap.get throws on a null key.
		return articleID == null ? null : queryCache.get(articleID);
	}

	/** Loads and parses the story at the URL (through NetCache); null on failure. */
	public QueryData getStoryData(String storyURL, boolean asHtml) {
		if (CommonUtils.isEmpty(storyURL))
			return null;
		String url = getCorrectedStoryUrl(storyURL);
		try {
			// Stories go through NetCache tier TIER_STORY, so a story read once can be opened
			// offline.
			QueryData qd = parseStory(XmlUtils.parseXml(httpReqIS(url, TIER_STORY)), asHtml);
			// Keeps the URL as given, not the corrected one, so it matches the form the caller
			// holds.
			qd.storyURL = storyURL;
			return qd;
		} catch (Exception e) {
			LogUtils.e("DataSource getStoryData " + url, e);
			return null;
		}
	}

	/** Parses a story file of an edition (a.&lt;id&gt;.xml or h.&lt;id&gt;.xml); null on failure. */
	public QueryData getStoryData(File articleXml, boolean asHtml) {
		try {
			return parseStory(XmlUtils.parseXml(articleXml), asHtml);
		} catch (Exception e) {
			LogUtils.e("DataSource getStoryData " + articleXml, e);
			return null;
		}
	}

	/**
	 * Story XML: root (story/article) with attribute id, children title, summary (lead),
	 * publicationDate (or attribute date), image url/subtitle, text (blank lines separate
	 * paragraphs), html and media elements. summary gets the lead and the text, as the article
	 * screen shows only summary; html is filled when asHtml (built from the text when absent).
	 * The text escapes only &amp;, &lt; and &gt;: read-aloud speaks summary as it is, and bookmark
	 * rows unescape only &amp;amp;.
	 */
	QueryData parseStory(Document doc, boolean asHtml) {
		Element root = doc.getDocumentElement();
		QueryData qd = new QueryData();
		// Keyed by tag name, so when a child tag repeats only the text of its last occurrence is
		// kept.
		for (Element e : XmlUtils.getChildElements(root))
			qd.elementValues.put(e.getNodeName(), e.getTextContent());

		qd.nodeXmlId = attr(root, "id");
		qd.storyCategory = attr(root, "category");
		qd.title = qd.elementValues.get("title");
		qd.trimTitle();
		// A publicationDate element wins even when it is empty: its blank text gives null and the
		// date attribute is not consulted.
		qd.publicationDate = parseDate(qd.elementValues.containsKey("publicationDate")
				? qd.elementValues.get("publicationDate") : attr(root, "date"));

		// Example: lead "Lead" and text "A & B\n\nC" give "Lead<br/><br/>A &amp; B<br/><br/>C";
		// only the paragraphs are escaped, the lead is kept as written.
		String lead = trimmed(qd.elementValues.get("summary"));
		String text = trimmed(qd.elementValues.get("text"));
		StringBuilder body = new StringBuilder();
		if (lead != null)
			body.append(lead);
		if (text != null)
			for (String par : text.split("\\n\\s*\\n"))
				body.append(body.length() > 0 ? "<br/><br/>" : "").append(par.trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		qd.summary = body.toString();

		// Only a single image child is read; its URL is resolved like the story URLs.
		Element img = XmlUtils.getSingleChildElement(root, "image");
		if (img != null) {
			qd.imageURL = getCorrectedStoryUrl(attr(img, "url"));
			qd.imageSubtitle = attr(img, "subtitle");
		}
		for (Element m : XmlUtils.getElementByTagName(root, "media")) {
			PDFTitle.MediaNode node = PDFTitle.MediaNode.fromXml(m);
			// Resolves the media URL and, recursively, those of its inner images.
			resolveMedia(node);
			qd.addMedia(node);
		}
		if (asHtml) {
			qd.html = trimmed(qd.elementValues.get("html"));
			// The title is HTML-encoded, while summary goes in as it is, because it already holds
			// markup.
			if (qd.html == null)
				qd.html = "<html><head><meta charset=\"utf-8\"/></head><body><h1>"
						+ TextUtils.htmlEncode(qd.title == null ? "" : qd.title) + "</h1><p>" + qd.summary + "</p></body></html>";
		}
		qd.storyFullMarkup = root;
		qd.readable = true;
		// Looked up before the put below, which replaces the site's entry with this story object;
		// the site's boxes still reference their own QueryData.
		QueryData box = qd.nodeXmlId != null ? queryCache.get(qd.nodeXmlId) : null;
		if (box != null) { // the paywall right of the site's box stays with its article
			qd.rightType = box.rightType;
			qd.freeOfCharge = box.freeOfCharge;
		}
		if (qd.nodeXmlId != null)
			queryCache.put(qd.nodeXmlId, qd);
		return qd;
	}

	private void resolveMedia(PDFTitle.MediaNode node) {
		node.url = getCorrectedStoryUrl(node.url);
		if (node.innerImages != null)
			for (PDFTitle.MediaNode n : node.innerImages)
				resolveMedia(n);
	}

	private static String attr(Element e, String name) {
		return XmlUtils.getAttributeOpt(e, name, null);
	}

	private static String trimmed(String s) {
		return s == null || s.trim().isEmpty() ? null : s.trim();
	}

	private static final String[] DATE_FORMATS = { "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd", "yyyyMMdd" };

	/** The story date formats, or epoch ms; null when absent or unreadable. */
	static Date parseDate(String s) {
		// Whitespace is trimmed first; blank text gives null.
		s = trimmed(s);
		if (s == null)
			return null;
		// Nine or more digits are read as epoch milliseconds; eight digits fall through to
		// "yyyyMMdd".
		if (s.length() > 8 && s.matches("\\d+"))
			return new Date(Long.parseLong(s));
		for (String f : DATE_FORMATS) {
			try {
				// A new formatter for each attempt, as SimpleDateFormat is not thread-safe and
				// this static method is called from several threads.
				SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.US);
				// Non-lenient parsing rejects out-of-range fields instead of rolling them over
				// into the next month or day.
				sdf.setLenient(false);
				// parse(String) accepts a prefix and ignores trailing text, so the longer formats
				// must come first; otherwise "yyyy-MM-dd" would match a full timestamp and drop
				// the time.
				return sdf.parse(s);
			} catch (ParseException e) {
				// next format
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ bookmarks (ARTICLES)

	/** Stores the article as a bookmark (replacing an older copy); synchronous. */
	public synchronized void saveArticle(QueryData qd) {
		// Without an article id the story URL is the key; with neither nothing is stored.
		String id = qd.getArticleID() != null ? qd.getArticleID() : qd.storyURL;
		if (id == null)
			return;
		ContentValues cv = new ContentValues();
		cv.put("articleID", id);
		cv.put("title", qd.title);
		cv.put("imgtitle", qd.imageSubtitle);
		// Bookmark rows show data as plain text: paragraph breaks are kept as new lines.
		cv.put("data", qd.summary == null ? null : qd.summary.replace("<br/>", "\n"));
		cv.put("imageurl", qd.imageURL);
		// Drives the newest-first order of getSavedArticleList.
		cv.put("added", System.currentTimeMillis());
		try {
			// A media serialisation failure is logged and the article is still saved, without
			// media.
			cv.put("media", qd.hasMedia() ? qd.getMediaJSON() : null);
		} catch (Exception e) {
			LogUtils.e("DataSource saveArticle media", e);
		}
		cv.put("html", qd.html);
		// Without a date the column stays NULL, which getSavedArticleData turns back into a null
		// date.
		if (qd.publicationDate != null)
			cv.put("articleDate", qd.publicationDate.getTime());
		// REPLACE turns saving the same article again into an update with a fresh added time.
		getDb().insertWithOnConflict("ARTICLES", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public synchronized boolean isArticleSaved(String articleID) {
		if (articleID == null)
			return false;
		Cursor c = getDb().rawQuery("SELECT 1 FROM ARTICLES WHERE articleID=?", new String[] { articleID });
		try {
			// True as soon as one row exists; nothing is read from it.
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	public synchronized void removeFromSaved(String articleID) {
		if (articleID != null)
			getDb().delete("ARTICLES", "articleID=?", new String[] { articleID });
	}

	/**
	 * readSavedArticle and getSavedArticleData read by position, so the indexes there must follow
	 * this column order.
	 */
	private static final String ARTICLE_COLS = "articleID, title, data, imageurl, imgtitle, articleDate, added, media, html";

	/** All bookmarks, newest first; an empty mutable list when there are none. */
	public synchronized List<SavedArticleInfo> getSavedArticleList() {
		ArrayList<SavedArticleInfo> list = new ArrayList<>();
		Cursor c = getDb().rawQuery("SELECT " + ARTICLE_COLS + " FROM ARTICLES ORDER BY added DESC", null);
		try {
			// Reads every row; an empty table gives the empty list.
			while (c.moveToNext())
				list.add(readSavedArticle(c));
		} finally {
			c.close();
		}
		return list;
	}

	/** The bookmarked article as QueryData, or null when it is not saved. */
	public synchronized QueryData getSavedArticleData(String articleID) {
		if (articleID == null)
			return null;
		Cursor c = getDb().rawQuery("SELECT " + ARTICLE_COLS + " FROM ARTICLES WHERE articleID=?", new String[] { articleID });
		try {
			if (!c.moveToFirst())
				return null;
			SavedArticleInfo info = readSavedArticle(c);
			QueryData qd = new QueryData();
			qd.nodeXmlId = info.articleID;
			qd.title = info.title;
			qd.trimTitle();
			// Reverses saveArticle's conversion, so "<br/><br/>" round-trips through "\n\n"; plain
			// new lines already in the text come back as <br/> too.
			qd.summary = info.perex == null ? null : info.perex.replace("\n", "<br/>");
			qd.imageURL = info.imageurl;
			qd.imageSubtitle = info.imgtitle;
			// Checked on the cursor because getLong gives 0 for NULL, which would otherwise become
			// an epoch date.
			qd.publicationDate = c.isNull(5) ? null : new Date(info.articleDate);
			qd.medias = info.medias;
			// Column 8 (html) is not read by readSavedArticle, so it is taken straight from the
			// cursor.
			qd.html = c.getString(8);
			qd.savedArticle = info;
			// Full data prefers the stored HTML and falls back to the plain text.
			qd.savedArticleFullData = qd.html != null ? qd.html : info.perex;
			qd.readable = true;
			return qd;
		} finally {
			c.close();
		}
	}

	private static SavedArticleInfo readSavedArticle(Cursor c) {
		SavedArticleInfo info = new SavedArticleInfo();
		info.articleID = c.getString(0);
		info.title = c.getString(1);
		info.perex = c.getString(2);
		info.imageurl = c.getString(3);
		info.imgtitle = c.getString(4);
		// A NULL articleDate reads as 0 here; getSavedArticleData checks for NULL itself.
		info.articleDate = c.getLong(5);
		info.added = c.getLong(6);
		if (!c.isNull(7)) {
			try {
				QueryData tmp = new QueryData();
				// mediasFromJSON is reached through a throwaway QueryData; a parse failure leaves
				// info.medias unset and the bookmark still loads.
				tmp.mediasFromJSON(c.getString(7));
				info.medias = tmp.medias;
			} catch (Exception e) {
				LogUtils.e("DataSource: media of saved article " + info.articleID, e);
			}
		}
		return info;
	}

	// ------------------------------------------------------------------ settings (DATA)

	private synchronized void loadFontSizes() {
		if (fontSizesLoaded)
			return;
		// Set before the read, so a malformed value is logged once instead of on every call.
		fontSizesLoaded = true;
		String v = getData("settings", "fontSizes");
		if (v == null)
			return;
		try {
			// Expects four ';'-separated floats, e.g. "18.0;14.0;22.0;12.0"; fewer parts or bad
			// numbers throw, are caught, and fontSizes stays null.
			String[] p = v.split(";");
			float[] f = new float[4];
			for (int i = 0; i < 4; i++)
				f[i] = Float.parseFloat(p[i]);
			fontSizes = f;
		} catch (Exception e) {
			LogUtils.e("DataSource: stored font sizes " + v, e);
		}
	}

	public synchronized boolean isFontSizeSet() {
		loadFontSizes();
		return fontSizes != null;
	}

	/** The stored story text size in dp (0 when none is set). */
	public synchronized float getFontSize() {
		loadFontSizes();
		return fontSizes == null ? 0f : fontSizes[0];
	}

	/** Keeps the sizes for the next article; saveSettings stores them. */
	public synchronized void setFontSize(float story, float subtitle, float title, float pubDate) {
		// Loading first matters: without it, a later lazy load could overwrite the new values with
		// the stored ones.
		loadFontSizes();
		fontSizes = new float[] { story, subtitle, title, pubDate };
		fontSizesDirty = true;
	}

	/** Writes changed settings to the DATA table. */
	public synchronized void saveSettings() {
		if (fontSizesDirty && fontSizes != null) {
			// Written in the same ';' format that loadFontSizes parses.
			putData("settings", "fontSizes", fontSizes[0] + ";" + fontSizes[1] + ";" + fontSizes[2] + ";" + fontSizes[3]);
			fontSizesDirty = false;
		}
	}

	/** subkey2 is stored as "": NULLs never collide in the unique index, so REPLACE would add rows. */
	private synchronized void putData(String key, String subkey, String data) {
		ContentValues cv = new ContentValues();
		cv.put("key", key);
		cv.put("subkey", subkey);
		cv.put("subkey2", "");
		cv.put("data", data);
		getDb().insertWithOnConflict("DATA", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private synchronized String getData(String key, String subkey) {
		// Matches the "" that putData stores in subkey2.
		Cursor c = getDb().rawQuery("SELECT data FROM DATA WHERE key=? AND subkey=? AND subkey2=''", new String[] { key, subkey });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	// ------------------------------------------------------------------ site and TOC

	public NewsSite getSite() {
		return site;
	}

	/**
	 * Site XML: &lt;site&gt; with &lt;page name paid landscape follow&gt; children, each holding
	 * &lt;box id url title summary image subtitle category date right free&gt; article teasers
	 * (right: the name of a metered paywall right; free="yes": free of charge), or
	 * &lt;box type placementID refresh&gt; layout items (ads). Boxes with the same id share one
	 * QueryData, which is also put into the article cache.
	 */
	private void parseSite(String url) throws Exception {
		// The whole document is parsed before site and articlePages change, so a failure keeps the
		// previous site.
		Element root = XmlUtils.parseXml(httpReqIS(url, TIER_SITE)).getDocumentElement();
		NewsSite s = new NewsSite();
		// Insertion order gives each article's index: the position of its first box in the
		// document.
		Map<String, QueryData> articles = new LinkedHashMap<>();
		Map<QueryData, Page> pagesOf = new IdentityHashMap<>();
		Map<String, Integer> pageIndexes = new HashMap<>();

		for (Element pe : XmlUtils.getElementByTagName(root, "page")) {
			Page p = new Page();
			p.name = attr(pe, "name");
			p.landscape = Tools.parseBool(attr(pe, "landscape"));
			p.followPageIndex = XmlUtils.getAttributeInt(pe, "follow", 0);
			p.mPaidContent = Tools.parseBool(attr(pe, "paid")) ? Page.PaidConentType._true : Page.PaidConentType._false;
			// Pages with the same name (orientation variants, follow pages) share one index; e.g.
			// pages A, A (landscape), B get 0, 0, 1.
			Integer idx = pageIndexes.get(p.name);
			if (idx == null)
				pageIndexes.put(p.name, idx = pageIndexes.size());
			p.index = idx;

			for (Element be : XmlUtils.getElementByTagName(pe, "box")) {
				Box b = new Box();
				b.type = "article";
				b.uuid = attr(be, "id");
				// A box with neither id nor url has no article data, only possibly a layout item.
				String key = b.uuid != null ? b.uuid : attr(be, "url");
				if (key != null) {
					QueryData qd = articles.get(key);
					if (qd == null) {
						qd = new QueryData();
						qd.nodeXmlId = b.uuid;
						qd.storyURL = getCorrectedStoryUrl(attr(be, "url"));
						qd.title = attr(be, "title");
						qd.trimTitle();
						qd.summary = attr(be, "summary");
						qd.imageURL = getCorrectedStoryUrl(attr(be, "image"));
						qd.imageSubtitle = attr(be, "subtitle");
						qd.storyCategory = attr(be, "category");
						qd.publicationDate = parseDate(attr(be, "date"));
						qd.refPage = p.name;
						qd.index = articles.size();
						// Readable only when the first page that lists the article is unpaid;
						// later boxes reuse that object unchanged.
						qd.readable = p.mPaidContent == Page.PaidConentType._false;
						qd.rightType = rightType(attr(be, "right"));
						qd.freeOfCharge = Tools.parseBool(attr(be, "free"));
						articles.put(key, qd);
					}
					b.boxData = qd;
					// The first page holding the article is recorded, but a later portrait page
					// replaces a landscape one, so portrait pages win.
					if (!pagesOf.containsKey(qd) || (!p.landscape && pagesOf.get(qd).landscape))
						pagesOf.put(qd, p);
				}
				// A box can carry both article data and a layout item.
				if (attr(be, "type") != null)
					b.item = parseItem(be);
				p.mBoxes.add(b);
				// The same Box object goes into both lists.
				p.mLayoutBoxes.add(b);
			}
			s.pages.add(p);
		}

		// Articles without an id are reachable only through their boxes, not through
		// getCachedQueryData.
		for (QueryData qd : articles.values())
			if (qd.nodeXmlId != null)
				queryCache.put(qd.nodeXmlId, qd);
		articlePages = pagesOf;
		site = s;
		LogUtils.i("DataSource: site with " + s.pages.size() + " pages and " + articles.size() + " articles");
	}

	/** A box's layout item: type (Item.ItemType), placementID, refresh (s); null for an unknown type. */
	private static Item parseItem(Element be) {
		Item item = new Item();
		try {
			// The type must match an ItemType constant exactly; parseSite calls this only when the
			// attribute is present.
			item.type = Item.ItemType.valueOf(attr(be, "type"));
		} catch (IllegalArgumentException e) {
			LogUtils.w("site: unknown item type " + attr(be, "type"));
			return null;
		}
		item.placementID = attr(be, "placementID");
		// A missing refresh attribute gives 0.
		item.refreshRate = XmlUtils.getAttributeInt(be, "refresh", 0);
		item.fixParsedVals();
		return item;
	}

	/** The type of the metered paywall's right of that name (config &lt;meteredPaywall&gt;&lt;right&gt;); null for none. */
	private MeteredPaywallUtil.MeteredPaywallRight.RightType rightType(String name) {
		AppConfig cfg = config;
		// Null when the name, the config or its metered paywall is missing, or when the config has
		// no right of that name.
		MeteredPaywallUtil.MeteredPaywallRight right = name != null && cfg != null && cfg.meteredPaywall != null
				? cfg.meteredPaywall.meteredPaywallRights.get(name) : null;
		return right != null ? right.type : null;
	}

	private boolean isLandscape() {
		return usedContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** The variant of p for the current orientation (portrait with forcePortrait); p when there is none. */
	public Page findCorrectOrientation(Page p, boolean forcePortrait) {
		NewsSite s = site;
		if (p == null || s == null)
			return p;
		// forcePortrait makes portrait the wanted orientation whatever the device reports.
		boolean landscape = !forcePortrait && isLandscape();
		if (p.landscape == landscape)
			return p;
		// follow is counted from 1 in the site XML, with 0 for the main page, while getFollowPage
		// counts from 0; e.g. follow="2" looks up index 1.
		Page q = p.followPageIndex == 0 ? s.getPage(p.name, landscape, false) : s.getFollowPage(p.name, landscape, p.followPageIndex - 1);
		return q != null ? q : p;
	}

	/** The page that holds the article: the one recorded while parsing, else any page with it, else the first page. */
	public Page getNavArrFor(QueryData qd) {
		// Identity lookup: a QueryData built by parseStory is a different object, misses here and
		// is found by the id scan below.
		Page p = articlePages.get(qd);
		NewsSite s = site;
		if (p != null || s == null)
			return p;
		for (Page pg : s.pages)
			for (Box b : pg.mBoxes)
				if (b.boxData == qd || (qd != null && b.boxData != null && qd.getArticleID() != null
						&& qd.getArticleID().equals(b.boxData.getArticleID())))
					return pg;
		return s.pages.isEmpty() ? null : s.pages.get(0);
	}

	public List<Box> getLastTocSearchResult() {
		return lastTocSearchResult;
	}

	/**
	 * The TOC: per page (portrait variant, follow pages under their page) a header and a row per
	 * article. A filter of two or more characters lists instead the articles whose title, summary
	 * or image subtitle contain it, and keeps their boxes for getLastTocSearchResult. Each article
	 * row carries its QueryData as tag and calls TOCActivity.rowClicked.
	 */
	public MergeAdapter accumulateTOCData(final Context ctx, int bgColor, String tocLabel, String searchFilter) {
		MergeAdapter adapter = new MergeAdapter();
		NewsSite s = site;
		// 0 means the caller has no colour, so the site background from initParse is used.
		if (bgColor == 0)
			bgColor = siteBgColor;
		lastTocSearchResult = null;
		if (s == null)
			return adapter;

		// The filter is trimmed first, so "a " is no search and lists the normal TOC.
		boolean search = searchFilter != null && searchFilter.trim().length() >= 2;
		if (search) {
			// Default-locale lower-casing is applied to both sides in matches, so the search
			// ignores case.
			String f = searchFilter.trim().toLowerCase(Locale.getDefault());
			List<Box> found = new ArrayList<>();
			// Identity dedupe: an article shown in several boxes is listed once, with its first
			// box.
			Map<QueryData, Boolean> seen = new IdentityHashMap<>();
			for (Page p : s.pages)
				for (Box b : p.mBoxes)
					if (b.boxData != null && !seen.containsKey(b.boxData) && matches(b.boxData, f)) {
						seen.put(b.boxData, Boolean.TRUE);
						found.add(b);
					}
			lastTocSearchResult = found;
			// E.g. label "Search" and filter "abc" with three hits give the header Search: "abc"
			// (3).
			adapter.addView(tocHeader(ctx, (tocLabel != null ? tocLabel + ": " : "") + "\"" + searchFilter.trim() + "\" (" + found.size() + ")", bgColor));
			List<QueryData> rows = new ArrayList<>();
			for (Box b : found)
				rows.add(b.boxData);
			adapter.addAdapter(new TocRows(ctx, rows, bgColor));
			return adapter;
		}

		for (Page p : s.pages) {
			// Follow pages are listed under their main page, and landscape pages only when no
			// portrait page of that name exists.
			if (p.followPageIndex != 0 || (p.landscape && s.getPage(p.name, false, false) != null))
				continue;
			List<QueryData> rows = new ArrayList<>();
			addArticles(rows, p);
			// Follow pages are taken in the orientation of the main page being listed.
			for (int i = 0; i < s.getFollowPagesCount(p.name, p.landscape); i++)
				addArticles(rows, s.getFollowPage(p.name, p.landscape, i));
			// A page without articles gets no header either.
			if (rows.isEmpty())
				continue;
			adapter.addView(tocHeader(ctx, p.name, bgColor));
			adapter.addAdapter(new TocRows(ctx, rows, bgColor));
		}
		return adapter;
	}

	private static void addArticles(List<QueryData> rows, Page p) {
		for (Box b : p.mBoxes)
			if (b.boxData != null && !rows.contains(b.boxData))
				rows.add(b.boxData);
	}

	private static boolean matches(QueryData qd, String f) {
		for (String s : new String[] { qd.title, qd.summary, qd.imageSubtitle })
			if (s != null && s.toLowerCase(Locale.getDefault()).contains(f))
				return true;
		return false;
	}

	private static View tocHeader(Context ctx, String text, int bgColor) {
		TextView tv = new TextView(ctx);
		tv.setText(text);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		tv.setTextSize(18);
		// Text colour is black on bright backgrounds and white on dark ones.
		tv.setTextColor(Tools.isBrightColor(bgColor) ? Color.BLACK : Color.WHITE);
		// Forces full alpha, e.g. 0x336699 becomes 0xff336699.
		tv.setBackgroundColor(0xff000000 | bgColor);
		int pad = dp(ctx, 8);
		tv.setPadding(pad * 2, pad, pad * 2, pad);
		return tv;
	}

	private static int dp(Context ctx, int dp) {
		// E.g. 8 dp at density 2.0 gives 16 px.
		return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
	}

	/** The article rows of one TOC section. */
	private static class TocRows extends BaseAdapter {
		private final Context ctx;
		private final List<QueryData> rows;
		private final int bgColor;

		TocRows(Context ctx, List<QueryData> rows, int bgColor) {
			this.ctx = ctx;
			this.rows = rows;
			this.bgColor = bgColor;
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			QueryData qd = rows.get(position);
			// Reuses only LinearLayout views; colours and padding were fixed when the row was
			// created.
			LinearLayout row = convertView instanceof LinearLayout ? (LinearLayout) convertView : newRow();
			((TextView) row.getChildAt(0)).setText(Html.fromHtml(QueryData.getArticleTitle(qd, 1)));
			String summary = QueryData.getArticleSummary(qd, 1);
			TextView sv = (TextView) row.getChildAt(1);
			sv.setText(summary == null ? "" : Html.fromHtml(summary));
			// The summary line is hidden when there is no text, so the row shrinks to the title.
			sv.setVisibility(CommonUtils.isEmpty(summary) ? View.GONE : View.VISIBLE);
			// The tag is what TOCActivity.rowClicked gets through the clicked view.
			row.setTag(qd);
			return row;
		}

		private LinearLayout newRow() {
			LinearLayout row = new LinearLayout(ctx);
			row.setOrientation(LinearLayout.VERTICAL);
			int pad = dp(ctx, 8);
			row.setPadding(pad * 2, pad, pad * 2, pad);
			row.setBackgroundColor(0xff000000 | bgColor);
			int color = Tools.isBrightColor(bgColor) ? Color.BLACK : Color.WHITE;
			TextView title = new TextView(ctx);
			title.setTextSize(16);
			title.setTypeface(Typeface.DEFAULT_BOLD);
			title.setTextColor(color);
			TextView summary = new TextView(ctx);
			summary.setTextSize(13);
			summary.setMaxLines(2);
			summary.setEllipsize(TextUtils.TruncateAt.END);
			summary.setTextColor(color);
			row.addView(title);
			row.addView(summary);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicks do nothing when the list is hosted by any other context.
					if (ctx instanceof TOCActivity)
						((TOCActivity) ctx).rowClicked(v);
				}
			});
			return row;
		}
	}

	// ------------------------------------------------------------------ e-paper tree

	private static String nz(String s) {
		// Replaces null with "" because Android's rawQuery rejects null bind arguments and SQL "="
		// never matches NULL, so stored keys must not be NULL.
		return s == null ? "" : s;
	}

	private static String editionKey(PDFEdition ed) {
		return nz(ed.id);
	}

	private static String titleId(PublicationDate d) {
		// "" when the date or its title is missing, the same key saveEdition and the delete
		// methods use.
		return d != null && d.getOwner() != null ? nz(d.getOwner().id) : "";
	}

	private static String dateId(PublicationDate d) {
		return d != null ? nz(d.id) : "";
	}

	/** Stores the edition with its date, title and (when loaded) pages. */
	public synchronized void savePDFInfoTree(PDFEdition edition) {
		// The edition's own date and title rows are rewritten along with it.
		savePDFInfoTree(edition.getOwner(), Collections.singletonList(edition));
	}

	/** Stores the date with its title and all its editions and their loaded pages. */
	public synchronized void savePDFInfoTree(PublicationDate date) {
		savePDFInfoTree(date, date.editions);
	}

	private void savePDFInfoTree(PublicationDate d, List<PDFEdition> editions) {
		SQLiteDatabase db = getDb();
		// One transaction: title, date and all editions with their pages are stored together or
		// not at all.
		db.beginTransaction();
		try {
			if (d != null) {
				if (d.getOwner() != null)
					saveTitle(db, d.getOwner());
				saveDate(db, d);
			}
			for (PDFEdition ed : editions)
				saveEdition(db, ed);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private static void saveTitle(SQLiteDatabase db, PDFTitle t) {
		ContentValues cv = new ContentValues();
		cv.put("id", nz(t.id));
		cv.put("name", t.name);
		cv.put("title", t.title);
		cv.put("href", t.href);
		db.insertWithOnConflict("PDF_TITLES", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private static void saveDate(SQLiteDatabase db, PublicationDate d) {
		ContentValues cv = new ContentValues();
		cv.put("titleID", titleId(d));
		cv.put("id", nz(d.id));
		cv.put("name", d.name);
		cv.put("href", d.href);
		if (d.date != null)
			cv.put("pubdate", d.date.getTime());
		// Every save resets flags to 0.
		cv.put("flags", 0);
		db.insertWithOnConflict("PDF_PUBDATES", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** An edition without loaded pages keeps the pages stored before. */
	private void saveEdition(SQLiteDatabase db, PDFEdition ed) {
		PublicationDate d = ed.getOwner();
		ContentValues cv = new ContentValues();
		cv.put("titleID", titleId(d));
		cv.put("pubdateID", dateId(d));
		cv.put("id", editionKey(ed));
		cv.put("name", ed.name);
		cv.put("title", ed.title);
		cv.put("href", ed.href);
		cv.put("previewSmall", ed.previewSmall);
		cv.put("previewMedium", ed.previewMedium);
		db.insertWithOnConflict("PDF_EDITIONS", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

		// Nothing is deleted or written for the pages in that case.
		if (ed.pages == null || ed.pages.isEmpty())
			return;
		String[] key = { editionKey(ed) };
		// Old page rows are removed first, so pages no longer in the edition do not linger.
		db.delete("PDF_PAGES", "editionID=?", key);
		for (PDFPage p : ed.pages) {
			// Records the edition so savePageBoxes can key later box rows for this page object.
			pageEditionIds.put(p, key[0]);
			ContentValues pv = new ContentValues();
			pv.put("editionID", key[0]);
			pv.put("id", nz(p.id));
			pv.put("name", p.name);
			pv.put("pdf_url", p.url);
			pv.put("preview", p.preview);
			pv.put("previewSmall", p.previewSmall);
			pv.put("pageNo", p.index);
			pv.put("href", p.href);
			pv.put("section", p.section);
			db.insertWithOnConflict("PDF_PAGES", null, pv, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * Worker thread: the interstitials PDFManager.loadInterstitials stored for the edition's day
	 * (pubday yyyyMMdd), each once.
	 */
	public List<Interstitial> getInterstitials(PDFEdition e) {
		List<Interstitial> ads = new ArrayList<>();
		// The day is formatted from the owning date, in the same yyyyMMdd form as the pubday
		// column.
		String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(e.getOwner().date);
		// Not synchronized on this object: it shares the connection while other threads may hold
		// the lock, and it matches the edition by name, not by id.
		try (Cursor c = getDb().rawQuery("SELECT DISTINCT page, landing, tablet_portrait, "
				+ "tablet_landscape, smartphone_portrait, smartphone_landscape FROM INTERSTITIALS WHERE edition=? AND pubday=?", new String[] { e.name, day })) {
			while (c.moveToNext()) {
				Interstitial ad = new Interstitial();
				ad.page = c.getInt(0);
				ad.landing = c.getString(1);
				ad.tabletPortrait = c.getString(2);
				ad.tabletLandscape = c.getString(3);
				ad.smartphonePortrait = c.getString(4);
				ad.smartphoneLandscape = c.getString(5);
				ads.add(ad);
			}
		}
		return ads;
	}

	/** Adds the stored pages of the edition to it (in page order) and returns whether there were any. */
	private boolean loadPages(SQLiteDatabase db, PDFEdition ed) {
		Cursor c = db.rawQuery("SELECT id, name, pdf_url, preview, previewSmall, pageNo, href, section FROM PDF_PAGES "
				+ "WHERE editionID=? ORDER BY pageNo", new String[] { editionKey(ed) });
		try {
			while (c.moveToNext()) {
				PDFPage p = new PDFPage();
				p.id = c.getString(0);
				p.name = c.getString(1);
				p.url = c.getString(2);
				p.preview = c.getString(3);
				p.previewSmall = c.getString(4);
				p.href = c.getString(6);
				p.section = c.getString(7);
				// index is set after addPage, so the stored pageNo is the value that stays.
				ed.addPage(p);
				p.index = c.getInt(5);
				// Loaded pages are recorded like saved ones, for savePageBoxes.
				pageEditionIds.put(p, editionKey(ed));
			}
			// Pages are appended to whatever the edition already holds; the count covers only the
			// stored rows.
			return c.getCount() > 0;
		} finally {
			c.close();
		}
	}

	public synchronized void removeEditionFromPDFTree(PDFEdition edition) {
		SQLiteDatabase db = getDb();
		PublicationDate d = edition.getOwner();
		String[] key = { editionKey(edition) };
		// The edition row is matched by title, date and id, but pages and boxes only by edition
		// id, so they go for every edition stored with that id.
		db.delete("PDF_EDITIONS", "titleID=? AND pubdateID=? AND id=?", new String[] { titleId(d), dateId(d), key[0] });
		db.delete("PDF_PAGES", "editionID=?", key);
		db.delete("PDF_PAGEBOXES", "editionID=?", key);
		db.delete("PDF_PAGEBOXES_INFO", "editionID=?", key);
	}

	/** Duplicates in the list do no harm. */
	public synchronized void removeEditionsFromPDFTree(Collection<PDFEdition> editions) {
		SQLiteDatabase db = getDb();
		// The public per-edition delete re-enters this object's lock; the transaction makes all
		// deletions one unit.
		db.beginTransaction();
		try {
			for (PDFEdition ed : editions)
				removeEditionFromPDFTree(ed);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** The edition's title (display name) from the tree, by its name; null when unknown. */
	public synchronized String getEditionNameByID(String editionName) {
		if (editionName == null)
			return null;
		// The argument is compared with the name column; with several matches, any one non-empty
		// title may come back.
		Cursor c = getDb().rawQuery("SELECT title FROM PDF_EDITIONS WHERE name=? AND title IS NOT NULL AND title<>'' LIMIT 1",
				new String[] { editionName });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	// ------------------------------------------------------------------ page boxes

	/** Removes the stored boxes of all pages of the edition. */
	public synchronized void deletePageBoxes(PDFEdition edition) {
		String[] key = { editionKey(edition) };
		// Records the edition of each page so a later savePageBoxes can find it; the boxes already
		// on the page objects are left as they are.
		for (PDFPage p : edition.pages)
			pageEditionIds.put(p, key[0]);
		getDb().delete("PDF_PAGEBOXES", "editionID=?", key);
		getDb().delete("PDF_PAGEBOXES_INFO", "editionID=?", key);
	}

	/**
	 * Gives each page its boxes: the stored ones, otherwise those on the server at the page's
	 * href, which are then stored. An edition without pages first gets its stored pages.
	 */
	public void loadPageBoxes(PDFEdition edition) {
		// The lock covers only the database read; the network fetches below run outside it so
		// other callers are not blocked.
		synchronized (this) {
			if (edition.pages.isEmpty())
				loadPages(getDb(), edition);
		}
		// Iterates a copy, so pages added to the edition meanwhile do not break the loop.
		for (PDFPage p : new ArrayList<>(edition.pages)) {
			pageEditionIds.put(p, editionKey(edition));
			if (loadStoredBoxes(edition, p))
				continue;
			// Without a href there is nothing to fetch; without a config a relative href could not
			// be resolved.
			if (CommonUtils.isEmpty(p.href) || config == null)
				continue;
			p.fetchBoxes(getCorrectedStoryUrl(p.href), this);
			// Only a fetch that completed with a box list is stored, replacing any earlier rows.
			if (p.isBoxesFetched() && p.boxes != null)
				savePageBoxes(p, true);
		}
	}

	private synchronized boolean loadStoredBoxes(PDFEdition edition, PDFPage page) {
		String[] key = { editionKey(edition), nz(page.id) };
		Cursor c = getDb().rawQuery("SELECT pageW, pageH FROM PDF_PAGEBOXES_INFO WHERE editionID=? AND pageID=?", key);
		try {
			// The info row marks a page as stored even with zero boxes, so a page saved empty is
			// not fetched again.
			if (!c.moveToFirst())
				return false;
			page.pageW = c.getInt(0);
			page.pageH = c.getInt(1);
		} finally {
			c.close();
		}
		ArrayList<Box> boxes = new ArrayList<>();
		// rowid order returns the boxes in the order savePageBoxes inserted them.
		c = getDb().rawQuery("SELECT uuid, type, x, y, w, h, media FROM PDF_PAGEBOXES WHERE editionID=? AND pageID=? ORDER BY rowid", key);
		try {
			while (c.moveToNext())
				boxes.add(new Box(c.getString(0), c.getString(1), c.getInt(2), c.getInt(3), c.getInt(4), c.getInt(5), c.getString(6)));
		} finally {
			c.close();
		}
		page.boxes = boxes;
		page.boxesFetched = true;
		return true;
	}

	/** Stores page.boxes and the page size; replace drops the page's stored boxes first. */
	public synchronized void savePageBoxes(PDFPage page, boolean replace) {
		// The edition comes from the remembered page objects first, then from a unique match in
		// PDF_PAGES.
		String editionId = pageEditionIds.get(page);
		if (editionId == null)
			editionId = findEditionOfPage(page);
		if (editionId == null) {
			LogUtils.w("DataSource savePageBoxes: no edition known for page " + page.id);
			return;
		}
		SQLiteDatabase db = getDb();
		String[] key = { editionId, nz(page.id) };
		ArrayList<Box> boxes = page.boxes != null ? page.boxes : new ArrayList<Box>();
		db.beginTransaction();
		try {
			if (replace)
				db.delete("PDF_PAGEBOXES", "editionID=? AND pageID=?", key);
			int i = 0;
			for (Box b : boxes) {
				ContentValues cv = new ContentValues();
				cv.put("editionID", key[0]);
				cv.put("pageID", key[1]);
				// Boxes without a uuid get their position, e.g. the third box becomes "box2".
				cv.put("uuid", b.uuid != null ? b.uuid : "box" + i);
				cv.put("x", b.x);
				cv.put("y", b.y);
				cv.put("w", b.w);
				cv.put("h", b.h);
				cv.put("type", b.type);
				cv.put("media", b.media);
				db.insertWithOnConflict("PDF_PAGEBOXES", null, cv,
						replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
				i++;
			}
			ContentValues info = new ContentValues();
			info.put("editionID", key[0]);
			info.put("pageID", key[1]);
			info.put("pageW", page.pageW);
			info.put("pageH", page.pageH);
			// The info row is always replaced and records how many boxes were passed, even when
			// some inserts were ignored.
			info.put("boxesCount", boxes.size());
			db.insertWithOnConflict("PDF_PAGEBOXES_INFO", null, info, SQLiteDatabase.CONFLICT_REPLACE);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** The edition of a page not seen before, when its id is stored for exactly one edition. */
	private String findEditionOfPage(PDFPage page) {
		Cursor c = getDb().rawQuery("SELECT DISTINCT editionID FROM PDF_PAGES WHERE id=?", new String[] { nz(page.id) });
		try {
			// An id stored under two or more editions is ambiguous and gives null, and
			// savePageBoxes then skips the save.
			return c.getCount() == 1 && c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	// ------------------------------------------------------------------ downloaded editions (PDFINF)

	/** Records the edition's download state (1 = downloaded, 2 = partly) with now as download date. */
	public synchronized void setEditionAsDownloaded(PDFEdition edition, int state) {
		PublicationDate d = edition.getOwner();
		PDFTitle t = d != null ? d.getOwner() : null;
		long now = System.currentTimeMillis();
		ContentValues cv = new ContentValues();
		cv.put("titleID", titleId(d));
		cv.put("pubdateID", dateId(d));
		cv.put("editionID", editionKey(edition));
		cv.put("titleStr", t != null ? t.name : null);
		cv.put("pubdateStr", d != null ? d.name : null);
		cv.put("editionStr", edition.name);
		// Without a publication date the pubdate column is left unset, so getIssueList's date
		// range never includes the row.
		if (d != null && d.date != null)
			cv.put("pubdate", d.date.getTime());
		cv.put("downloadState", state);
		cv.put("previewSmall", edition.previewSmall);
		cv.put("previewMedium", edition.previewMedium);
		cv.put("href", edition.href);
		cv.put("downloadDate", now);
		getDb().insertWithOnConflict("PDFINF", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		// Also updates the in-memory edition, so callers see the same date without reading it
		// back.
		edition.pDownloadDate = now;
	}

	/**
	 * The editions recorded with that download state (all for a negative state), newest first,
	 * each with its date and title as owners and its stored pages.
	 */
	public synchronized ArrayList<PDFEdition> getDownloadedPDFEditions(int state) {
		ArrayList<PDFEdition> list = new ArrayList<>();
		Map<String, PDFTitle> titles = new HashMap<>();
		Map<String, PublicationDate> dates = new HashMap<>();
		SQLiteDatabase db = getDb();
		// LEFT JOINs keep downloaded editions whose tree rows were removed; their display title
		// and hrefs then come back null.
		Cursor c = db.rawQuery("SELECT i.titleID, i.pubdateID, i.editionID, i.titleStr, i.pubdateStr, i.editionStr, i.pubdate, "
				+ "i.previewSmall, i.previewMedium, i.href, i.downloadDate, e.title, t.title, t.href, d.href FROM PDFINF i "
				+ "LEFT JOIN PDF_EDITIONS e ON e.titleID=i.titleID AND e.pubdateID=i.pubdateID AND e.id=i.editionID "
				+ "LEFT JOIN PDF_TITLES t ON t.id=i.titleID "
				+ "LEFT JOIN PDF_PUBDATES d ON d.titleID=i.titleID AND d.id=i.pubdateID "
				+ (state < 0 ? "" : "WHERE i.downloadState=? ") + "ORDER BY i.pubdate DESC",
				state < 0 ? null : new String[] { "" + state });
		try {
			while (c.moveToNext()) {
				String titleID = c.getString(0);
				PDFTitle t = titles.get(titleID);
				if (t == null) {
					t = new PDFTitle();
					t.id = titleID;
					t.name = c.getString(3);
					t.title = c.getString(12);
					t.href = c.getString(13);
					titles.put(titleID, t);
				}
				// The line break keeps ids from running together, e.g. "a"+"bc" and "ab"+"c" stay
				// distinct keys.
				String dateKey = titleID + "\n" + c.getString(1);
				PublicationDate d = dates.get(dateKey);
				if (d == null) {
					// Titles and dates are shared among editions of the same row keys, so one date
					// object gathers all its downloaded editions.
					d = new PublicationDate(t);
					d.id = c.getString(1);
					d.name = c.getString(4);
					d.date = c.isNull(6) ? null : new Date(c.getLong(6));
					d.href = c.getString(14);
					t.dates.add(d);
					dates.put(dateKey, d);
				}
				PDFEdition ed = new PDFEdition(d);
				ed.id = c.getString(2);
				ed.name = c.getString(5);
				ed.previewSmall = c.getString(7);
				ed.previewMedium = c.getString(8);
				ed.href = c.getString(9);
				// A NULL download date reads as 0.
				ed.pDownloadDate = c.getLong(10);
				ed.title = c.getString(11);
				d.editions.add(ed);
				list.add(ed);
			}
		} finally {
			c.close();
		}
		// Pages are loaded after the cursor is closed, with one query per edition, still under
		// this method's lock.
		for (PDFEdition ed : list)
			loadPages(db, ed);
		return list;
	}

	public synchronized void removeEditionFromDownloaded(String editionId, String editionName, String pubDateName) {
		// IFNULL lets rows stored with NULL names match the "" that nz passes.
		getDb().delete("PDFINF", "editionID=? AND IFNULL(editionStr,'')=? AND IFNULL(pubdateStr,'')=?",
				new String[] { nz(editionId), nz(editionName), nz(pubDateName) });
	}

	/** Duplicates in the list do no harm. */
	public synchronized void removeEditionsFromDownloaded(Collection<PDFEdition> editions) {
		SQLiteDatabase db = getDb();
		db.beginTransaction();
		try {
			for (PDFEdition ed : editions) {
				PublicationDate d = ed.getOwner();
				// Matched by the full title, date and edition key, the same values
				// setEditionAsDownloaded stored.
				db.delete("PDFINF", "titleID=? AND pubdateID=? AND editionID=?",
						new String[] { titleId(d), dateId(d), editionKey(ed) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The issue days of the month (zero-based) as local-midnight dates: readable when an edition
	 * of the day is downloaded, download when one is bought (PURCHASES1) or paid for
	 * (MainActivity.isEditionPaid), otherwise available.
	 */
	public HashMap<Date, MainActivity.PUBL_DATE_STATE> getIssueList(int year, int month) {
		Calendar cal = Calendar.getInstance();
		// clear() zeroes the time fields, so the range runs from local midnight on the 1st to
		// local midnight on the 1st of the next month; month 0 is January.
		cal.clear();
		cal.set(year, month, 1);
		String from = "" + cal.getTimeInMillis();
		cal.add(Calendar.MONTH, 1);
		String to = "" + cal.getTimeInMillis();

		HashMap<Date, MainActivity.PUBL_DATE_STATE> map = new HashMap<>();
		List<PDFEdition> editions = new ArrayList<>();
		// The lock covers only the two reads; the purchase checks below run outside it.
		synchronized (this) {
			Cursor c = getDb().rawQuery("SELECT d.titleID, t.name, d.id, d.name, d.pubdate, e.id, e.name, e.title FROM PDF_PUBDATES d "
					+ "JOIN PDF_EDITIONS e ON e.titleID=d.titleID AND e.pubdateID=d.id LEFT JOIN PDF_TITLES t ON t.id=d.titleID "
					+ "WHERE d.pubdate>=? AND d.pubdate<?", new String[] { from, to });
			try {
				while (c.moveToNext()) {
					PDFTitle t = new PDFTitle();
					t.id = c.getString(0);
					t.name = c.getString(1);
					PublicationDate d = new PublicationDate(t);
					d.id = c.getString(2);
					d.name = c.getString(3);
					// pubdate cannot be NULL here, as the range condition excludes NULL rows.
					d.date = new Date(c.getLong(4));
					PDFEdition ed = new PDFEdition(d);
					ed.id = c.getString(5);
					ed.name = c.getString(6);
					ed.title = c.getString(7);
					editions.add(ed);
				}
			} finally {
				c.close();
			}
			// Downloaded days are filled first, so they keep the readable state.
			c = getDb().rawQuery("SELECT pubdate FROM PDFINF WHERE downloadState=1 AND pubdate>=? AND pubdate<?", new String[] { from, to });
			try {
				while (c.moveToNext())
					map.put(CommonUtils.getDateForMidnight(new Date(c.getLong(0))), MainActivity.PUBL_DATE_STATE.readable);
			} finally {
				c.close();
			}
		}

		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		for (PDFEdition ed : editions) {
			Date key = CommonUtils.getDateForMidnight(ed.getOwner().date);
			MainActivity.PUBL_DATE_STATE old = map.get(key);
			// Readable and download are never downgraded, but available can still be upgraded;
			// e.g. an unpaid and a paid edition of one day end as download.
			if (old == MainActivity.PUBL_DATE_STATE.readable || old == MainActivity.PUBL_DATE_STATE.download)
				continue;
			// The day string uses the yyyy-MM-dd form that markEditionAsPurchased stores.
			boolean paid = isEditionPurchased(ed.name, day.format(key));
			if (!paid && MainActivity.instance != null) {
				try {
					// A failure of isEditionPaid is logged and the day stays available unless
					// PURCHASES1 says otherwise.
					paid = MainActivity.instance.isEditionPaid(ed);
				} catch (Exception e) {
					LogUtils.w("DataSource getIssueList: isEditionPaid", e);
				}
			}
			map.put(key, paid ? MainActivity.PUBL_DATE_STATE.download : MainActivity.PUBL_DATE_STATE.available);
		}
		return map;
	}

	// ------------------------------------------------------------------ purchases

	/** Records a pending order (PURCHASES2) before the billing flow starts. */
	public synchronized void markOrderedEdition(OrderedPurchase p) {
		// Removes an identical earlier order first, so repeated attempts leave one row.
		getDb().delete("PURCHASES2", "IFNULL(name,'')=? AND IFNULL(date,'')=? AND IFNULL(sku,'')=?",
				new String[] { nz(p.name), nz(p.date), nz(p.sku) });
		ContentValues cv = new ContentValues();
		cv.put("name", p.name);
		cv.put("date", p.date);
		cv.put("itemID", p.itemID);
		cv.put("sku", p.sku);
		cv.put("type", p.type);
		cv.put("duration", p.duration);
		// Plain insert: the new rowid is the highest, which getOrderedEditions and
		// deleteLastOrderedEdition rely on.
		getDb().insert("PURCHASES2", null, cv);
	}

	/** The latest pending order for the sku (compared without case), or null. */
	public synchronized OrderedPurchase getOrderedEditions(String sku) {
		Cursor c = getDb().rawQuery("SELECT name, date, itemID, sku, type, duration FROM PURCHASES2 WHERE LOWER(sku)=LOWER(?) "
				+ "ORDER BY rowid DESC LIMIT 1", new String[] { nz(sku) });
		try {
			if (!c.moveToFirst())
				return null;
			OrderedPurchase p = new OrderedPurchase();
			p.name = c.getString(0);
			p.date = c.getString(1);
			p.itemID = c.getString(2);
			p.sku = c.getString(3);
			p.type = c.getInt(4);
			p.duration = c.getInt(5);
			return p;
		} finally {
			c.close();
		}
	}

	/** Removes a processed order: every row of its sku and date (one order may cover several editions). */
	public synchronized void deleteOrderedEdition(OrderedPurchase p) {
		// With a sku, every row of that sku and date goes, whatever the name; otherwise name and
		// date decide.
		if (p.sku != null)
			getDb().delete("PURCHASES2", "LOWER(sku)=LOWER(?) AND IFNULL(date,'')=?", new String[] { p.sku, nz(p.date) });
		else
			getDb().delete("PURCHASES2", "IFNULL(name,'')=? AND IFNULL(date,'')=?", new String[] { nz(p.name), nz(p.date) });
	}

	/** Removes the most recently recorded pending order (a cancelled or failed billing flow). */
	public synchronized void deleteLastOrderedEdition() {
		// On an empty table the subquery gives NULL and nothing is deleted.
		getDb().execSQL("DELETE FROM PURCHASES2 WHERE rowid=(SELECT MAX(rowid) FROM PURCHASES2)");
	}

	/** Marks the edition of that day (yyyy-MM-dd) as bought, and logs the purchase in ALL_PURCHASES. */
	public synchronized void markEditionAsPurchased(String editionName, String date) {
		ContentValues cv = new ContentValues();
		cv.put("name", editionName);
		cv.put("date", date);
		// IGNORE keeps the first record of a day, while ALL_PURCHASES below gets a row on every
		// call.
		getDb().insertWithOnConflict("PURCHASES1", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		// The same values are reused, now with the purchase time added.
		cv.put("purchase_date", CommonUtils.getDateTimeAsString(new Date()));
		getDb().insert("ALL_PURCHASES", null, cv);
	}

	/** Whether markEditionAsPurchased recorded the edition (name without case) for the day yyyy-MM-dd. */
	public synchronized boolean isEditionPurchased(String editionName, String date) {
		// NOCASE applies only to the name; the date must match exactly.
		Cursor c = getDb().rawQuery("SELECT 1 FROM PURCHASES1 WHERE name=? COLLATE NOCASE AND date=? LIMIT 1",
				new String[] { nz(editionName), nz(date) });
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	/** Stores now plus offsetHours as the last purchase time (DATA, and GlobalPurchaseUtil while the app runs). */
	public void markLastPurchaseTime(float offsetHours) {
		// E.g. offsetHours 1.5 stores now plus 1.5 hours, converted by Tools.hoursToMs.
		long t = System.currentTimeMillis() + Tools.hoursToMs(offsetHours);
		// putData takes the lock itself; this method holds none.
		putData("purchase", "lastTime", "" + t);
		if (MainActivity.instance != null)
			GlobalPurchaseUtil.saveLastPurchaseTime(new Date(t));
	}
}
