/*
 * Decides whether and which edition to fetch in the background, then queues its files for a
 * DownloadWorker. getNewsStandContent runs its checks in a fixed order: settings and network
 * first, then config and newest edition, the on-disk "downloaded" marker, and then free or
 * purchased. Only after that is the page list reloaded and turned into tasks by buildTasks, whose
 * paths come from getNewsStandPdfDirectory and getRemoteNewsstandZipFilename. The method is
 * synchronized on the class, so one call holds the lock for the whole download.
 */
package de.zalrevex.inews.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import cz.galrirex.inewshd.DataSource;
import cz.galrirex.inewshd.DownloadCompoundTask;
import cz.galrirex.inewshd.DownloadTask;
import cz.galrirex.inewshd.DownloadWorker;
import cz.galrirex.inewshd.MainActivity;
import cz.galrirex.inewshd.PDFManager;

import inews.model.AppConfig;
import inews.model.PDFTitle;
import inews.model.PDFTitle.PublicationDate;
import inews.model.PDFTitle.PublicationDate.PDFEdition;
import inews.model.PDFTitle.PublicationDate.PDFEdition.PDFPage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The newsstand: the edition folders on disk, the name of an edition's article zip on the server,
 * and the background download of the newest edition that a push starts (BackgroundJobs,
 * FirebaseJobs).
 */
public class NewsstandUtils {

	/** The edition's folder, DATADIR_PUBLICATIONS/title/date/edition, the same as PDFManager.getEditionDir. */
	public static File getNewsStandPdfDirectory(DataSource ds, PDFEdition e) {
		PublicationDate date = e.getOwner();
		PDFTitle title = date.getOwner();
		return new File(ds.DATADIR_PUBLICATIONS + File.separator + title.name + File.separator + date.name + File.separator + e.name);
	}

	/**
	 * The zip's path below config.zippedArticlesUrl: title/date/edition/articles.zip with the
	 * edition id as a query, so the caller can append "&amp;uuid1=...".
	 */
	public static String getRemoteNewsstandZipFilename(DataSource ds, PDFEdition e) {
		PublicationDate date = e.getOwner();
		// Each segment is encoded on its own, so a title "A B" becomes "A%20B" and a slash inside
		// a name cannot add a path level.
		return Uri.encode(date.getOwner().name) + "/" + Uri.encode(date.name) + "/" + Uri.encode(e.name)
				+ "/articles.zip?edition=" + Uri.encode(e.id);
	}

	/**
	 * Downloads the newest edition (the preferred edition name of the newsstand settings, or the
	 * first edition of the newest date) with its pages, previews and article zip, as the e-paper
	 * screen does. Runs on the calling (background) thread. Needs the title tree loaded by
	 * ds.initParse(..., true). Returns true when the edition is on disk complete (also when it
	 * already was), false when automatic download is off, the network type is not allowed, the
	 * edition is sold and not purchased, or the download failed. One runs at a time: an automatic
	 * and a push download of the same edition would rename over each other's temporary files; the
	 * later one finds the edition downloaded.
	 */
	public static synchronized boolean getNewsStandContent(Context ctx, DataSource ds) throws Exception {
		GlobalPurchaseUtil.NewsstandConfig ns = GlobalPurchaseUtil.getNewsstandConfig(ctx);
		if (!ns.active) {
			LogUtils.i("Newsstand: automatic download is off");
			return false;
		}
		// The network check comes before the marker check, so even a fully downloaded edition
		// returns false on a disallowed network.
		if (!networkAllowed(ctx, ns)) {
			LogUtils.i("Newsstand: download not allowed on " + AndroidUtils.getNetworkInfoForLog(ctx));
			return false;
		}
		AppConfig cfg = ds.getConfig();
		PDFEdition edition = findNewestEdition(ds.getPDFTitles(), ns.preferedEditionName);
		if (cfg == null || edition == null) {
			LogUtils.i("Newsstand: no edition to download");
			return false;
		}
		File dir = getNewsStandPdfDirectory(ds, edition);
		// The marker file means an earlier download completed; no page list is fetched and nothing
		// is queued.
		if (new File(dir, "downloaded").exists()) {
			LogUtils.i("Newsstand: " + edition.id + " is already downloaded");
			return true;
		}
		// Purchase is looked up only for sold editions, so free ones skip the table and the server
		// query.
		if (!isEditionFree(ds, cfg, edition) && !isEditionPurchased(ds, cfg, edition)) {
			LogUtils.i("Newsstand: " + edition.id + " is not purchased");
			return false;
		}
		LogUtils.i("Newsstand: downloading " + edition.id);

		ds.deletePageBoxes(edition);
		// Page boxes and pages are cleared before reloading, so the task list is built only from
		// the freshly fetched pages.
		edition.pages.clear();
		if (cfg.retrieveTitlesNewMode) {
			edition.getOwner().getOwner().loadEditionPages(ds, edition);
			if (!edition.pages.isEmpty())
				ds.savePDFInfoTree(edition);
		} else {
			edition.fetchPagesFromServer(ds);
		}
		// No pages means nothing to download; the edition's download fields have not been touched
		// yet at this point.
		if (edition.pages.isEmpty())
			return false;

		DownloadTask[] tasks = buildTasks(ds, cfg, edition, dir);
		DownloadWorker w = new DownloadWorker();
		w.pdfManager = new PDFManager(ctx, ds.DATADIR_PUBLICATIONS, ds);
		w.editionID = edition.id;
		w.pdfEdition = edition;
		w.preTask = () -> ds.loadPageBoxes(edition);
		edition.downloading = true;
		edition.downloadWorkerLink = w;
		edition.downloadedPages = 0;

		// Blocks on this thread; the edition is recorded as downloaded only when run returns true.
		boolean ok = w.run(tasks);
		if (ok) {
			// PDFManager without a MainActivity cannot record the edition itself.
			ds.setEditionAsDownloaded(edition, 1);
		}
		return ok;
	}

	/**
	 * Free, for the e-paper screen (MainActivity) and the background download alike: the build says
	 * so, or no store item sells the edition.
	 */
	public static boolean isEditionFree(DataSource ds, AppConfig cfg, PDFEdition e) {
		// Any store item whose editionName matches, ignoring case, makes the edition sold; with no
		// config nothing is sold, so the edition counts as free.
		boolean sold = false;
		if (cfg != null)
			for (AppConfig.StoreItem s : cfg.storeItems)
				sold |= s.editionName.equalsIgnoreCase(e.name);
		// Example: item "Weekend" sells edition "weekend", so that edition is free only when the
		// build info's isFreeEdition accepts its publication date.
		return !sold || ds.getBuildInfo().isFreeEdition(e.getOwner());
	}

	/**
	 * Purchased: the purchase table, then, while the app runs, the purchase server and billing
	 * (GlobalPurchaseUtil needs MainActivity, as DataSource.initPurchases says; it may wait for
	 * billing, so never on the UI thread).
	 */
	public static boolean isEditionPurchased(DataSource ds, AppConfig cfg, PDFEdition e) {
		Date day = e.getOwner().date;
		// Locale.US keeps ASCII digits in the key whatever the device locale; the server check
		// runs only when the local table has no row and MainActivity.instance is set, with the
		// edition's day as both ends of the range.
		return ds.isEditionPurchased(e.name, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day))
				|| MainActivity.instance != null && GlobalPurchaseUtil.checkPurchase(cfg.globalPurchase_object, e.name, day, day);
	}

	/** Newest date first; the first edition there named preferredName (any name when it is empty). */
	static PDFEdition findNewestEdition(List<PDFTitle> titles, String preferredName) {
		List<PublicationDate> dates = new ArrayList<>();
		if (titles != null)
			for (PDFTitle t : titles)
				dates.addAll(t.dates);
		// Dates without a date value count as oldest; a stable sort keeps the list order otherwise.
		Collections.sort(dates, (a, b) -> Long.compare(b.date != null ? b.date.getTime() : Long.MIN_VALUE, a.date != null ? a.date.getTime() : Long.MIN_VALUE));
		// A null or empty preferredName accepts the first edition of the newest date.
		boolean any = preferredName == null || preferredName.length() == 0;
		// Example: dates D2 (newer) with Morning and D1 with Evening; preferred "evening" returns
		// Evening, while an empty name returns Morning.
		for (PublicationDate d : dates)
			for (PDFEdition e : d.editions)
				if (any || preferredName.equalsIgnoreCase(e.name))
					return e;
		return null;
	}

	/** The same files PDFManager.startEditionDownload queues: previews, page PDFs and the article zip. */
	private static DownloadTask[] buildTasks(DataSource ds, AppConfig cfg, PDFEdition edition, File dir) {
		DownloadCompoundTask group = new DownloadCompoundTask();
		group.notifyOnFinish = true;
		group.editionID = edition.id;
		group.tagObj = edition;
		for (PDFPage p : edition.pages) {
			// A page without a URL gets neither a preview nor a PDF task.
			if (CommonUtils.isEmpty(p.url))
				continue;
			// URLs starting with "/" are appended to baseURL; all others are appended to
			// defaultURL.
			String base = p.url.startsWith("/") ? cfg.baseURL : cfg.defaultURL;
			// An index2 of 7 gives "007", so the files are i.007, p_007.pdf and the temporary
			// p.007_tmp.
			String n = String.format(Locale.getDefault(), "%03d", p.index2);
			File preview = new File(dir, "i." + n);
			// A preview already on disk with content is not fetched again; previews download
			// straight to the target, without a temporary file.
			if (CommonUtils.notEmpty(p.previewSmall) && !(preview.exists() && preview.length() > 0)) {
				DownloadTask t = task(group, base + p.previewSmall, preview, null);
				// A missing preview does not make the edition incomplete.
				t.necessaryForSuccess = false;
			}
			// The page PDF is queued every time, downloading to the temporary name given here.
			DownloadTask pdf = task(group, base + p.url, new File(dir, "p_" + n + ".pdf"), new File(dir, "p." + n + "_tmp"));
			pdf.isPDF = true;
			pdf.page = p;
		}
		if (CommonUtils.notEmpty(cfg.zippedArticlesUrl)) {
			String url = cfg.zippedArticlesUrl + getRemoteNewsstandZipFilename(ds, edition);
			if (cfg.epaperStatistics) {
				android.content.SharedPreferences prefs = ds.getUsedContext().getSharedPreferences("", Context.MODE_PRIVATE);
				String u1 = prefs.getString("appID", ""), u2 = prefs.getString("uuid2", "");
				url += (u1.length() > 0 ? "&uuid1=" + u1 : "") + (u2.length() > 0 ? "&uuid2=" + u2 : "");
			}
			task(group, url, new File(dir, "articles.zip"), new File(dir, "articles.zip_tmp")).necessaryForSuccess = false;
		}
		// Queue order: for each page its preview then its PDF, with the zip last.
		return group.subtasks.toArray(new DownloadTask[0]);
	}

	/**
	 * Links the task to the group and appends it, returning it so callers can set flags such as
	 * necessaryForSuccess.
	 */
	private static DownloadTask task(DownloadCompoundTask group, String url, File target, File tmp) {
		DownloadTask t = new DownloadTask();
		t.parent = group;
		t.sourceURL = url;
		t.targetFile = target;
		t.targetFileTmpName = tmp;
		group.subtasks.add(t);
		return t;
	}

	/** The newsstand settings' network choice: wifi, mobile (roaming separately), bluetooth; other kinds (ethernet) pass. */
	private static boolean networkAllowed(Context ctx, GlobalPurchaseUtil.NewsstandConfig ns) {
		NetworkInfo ni = AndroidUtils.getNetworkInfo(ctx);
		// No network, or one not yet connected, refuses the download.
		if (ni == null || !ni.isConnected())
			return false;
		switch (ni.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return ns.wifi;
			case ConnectivityManager.TYPE_MOBILE:
				// Mobile needs the mobile setting, and while roaming also the roaming setting:
				// with mobile on and roaming off, a roaming connection gives false.
				return ns.mobile && (ns.roaming || !ni.isRoaming());
			case ConnectivityManager.TYPE_BLUETOOTH:
				return ns.bluetooth;
			default:
				return true;
		}
	}
}
