/*
 * Exercises PDFManager's housekeeping as MainActivity's start runs it, plus the archive-life
 * setting, the preview caches, failed downloads and the interstitial list. Editions are seeded
 * through downloaded, which records an edition in PDFINF, backdates its download date and writes a
 * one-byte page under DATADIR_PUBLICATIONS/demo/<day>/<name>. A launch through AppHost then runs
 * the cleanup on other threads, and the tests poll with AppHost.waitFor before checking files and
 * rows. recorded lists the names of all recorded editions, and the download tests read the
 * database through DatabaseHelper.
 */
package cz.galrirex.inewshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import inews.model.AppConfig;
import inews.model.PDFTitle;
import inews.model.PDFTitle.PublicationDate;
import inews.model.PDFTitle.PublicationDate.PDFEdition;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * PDFManager's housekeeping as the app runs it at start (archive life, partial downloads, edition
 * directory repair), the archive-life setting, the preview caches and the interstitial list.
 */
@RunWith(RobolectricTestRunner.class)
public class PDFManagerTest {

	/**
	 * The L keeps daysAgo * DAY in long arithmetic; as int, 25 days or more would overflow (25 ×
	 * 86,400,000 = 2,160,000,000 > 2,147,483,647).
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void storageMounted() {
		// Each test starts with external storage reported as mounted, as on a device with storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A downloaded edition demo/day/name recorded in PDFINF with that state, downloaded daysAgo. */
	private static File downloaded(DataSource ds, String day, String name, int state, int daysAgo) throws Exception {
		// Builds the chain title, date, edition with ids "demo-<day>" and "demo-<day>-<name>", for
		// example demo-20240201-expired.
		PDFTitle t = new PDFTitle();
		t.id = t.name = "demo";
		PublicationDate d = new PublicationDate(t);
		d.id = "demo-" + day;
		d.name = day;
		d.date = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(day);
		PDFEdition e = new PDFEdition(d);
		e.id = d.id + "-" + name;
		e.name = name;
		ds.setEditionAsDownloaded(e, state);
		// Backdates this edition's downloadDate by daysAgo days; for "expired" that is 20 days,
		// beyond the 14-day archive life.
		new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("UPDATE PDFINF SET downloadDate=? WHERE editionID=?",
				new Object[] { System.currentTimeMillis() - daysAgo * DAY, e.id });
		File dir = new File(ds.DATADIR_PUBLICATIONS, "demo/" + day + "/" + name);
		dir.mkdirs();
		// A one-byte page keeps the directory non-empty and lets tests check which files survive.
		Files.write(new File(dir, "p_001.pdf").toPath(), new byte[] { 1 });
		return dir;
	}

	/**
	 * Writes the JSON "info" file that names a title, date or edition directory.
	 */
	private static void info(File dir, String json) throws Exception {
		dir.mkdirs();
		Files.write(new File(dir, "info").toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	private static List<String> recorded(DataSource ds) {
		List<String> names = new ArrayList<>();
		// The tests pass -1 where every recorded edition is wanted and 2 where only partly
		// downloaded ones are.
		for (PDFEdition e : ds.getDownloadedPDFEditions(-1))
			names.add(e.name);
		return names;
	}

	@Test
	public void startRemovesExpiredAndStalePartialEditions_andMovesEditionDirsNamedById() throws Exception {
		DataSource ds = new DataSource(app);
		File expired = downloaded(ds, "20240201", "expired", 1, 20);   // archive life 14 days
		File kept = downloaded(ds, "20240202", "kept", 1, 1);
		File stale = downloaded(ds, "20240203", "stale", 2, 3);       // partial, older than 2 days
		// An edition directory named by the edition's id instead of its name; the info files at
		// the three levels give the names, and start moves it to .../20240204/x.
		File byId = new File(ds.DATADIR_PUBLICATIONS, "demo/20240204/demo-20240204-x");
		info(byId.getParentFile().getParentFile(), "{\"name\":\"demo\"}");
		info(byId.getParentFile(), "{\"name\":\"20240204\"}");
		info(byId, "{\"name\":\"x\",\"id\":\"demo-20240204-x\"}");

		PDFManager pm = AppHost.launchMain().get().pdfManager;
		// Both the date directory and the record must be gone, because the cleanup runs
		// asynchronously after the launch.
		assertTrue(AppHost.waitFor(() -> !expired.getParentFile().exists() && !recorded(ds).contains("expired")));
		assertEquals("[kept]", recorded(ds).toString());
		assertTrue(new File(kept, "p_001.pdf").exists());
		assertFalse(stale.exists());
		assertTrue(new File(byId.getParentFile(), "x/info").exists());
		assertFalse(byId.exists());

		// The single-directory repair renames only onto a free name.
		pm.correctPdfDirectory("demo", "demo", "20240202", "20240205", "kept", "k");
		assertTrue(new File(ds.DATADIR_PUBLICATIONS, "demo/20240205/k/p_001.pdf").exists());
		// Recreates the old directory so the reverse rename finds its target taken and leaves k
		// where it is.
		kept.mkdirs();
		pm.correctPdfDirectory("demo", "demo", "20240205", "20240202", "k", "kept");
		assertTrue(new File(ds.DATADIR_PUBLICATIONS, "demo/20240205/k/p_001.pdf").exists());
	}

	@Test
	public void failedDownloadIsRecordedPartly_andRemovedAtALaterStart() throws Exception {
		MainActivity activity = AppHost.launchMain().get();
		// The second date of the first title and its first edition, "beilage" according to the
		// served data.
		PDFEdition beilage = MainActivity.dataSource.getPDFTitles().get(0).dates.get(1).editions.get(0);
		File dir = new File(activity.pdfManager.getEditionDir(beilage));
		// What startEditionDownload queues, with the page PDF missing on the server.
		DownloadCompoundTask group = new DownloadCompoundTask();
		group.notifyOnFinish = true;
		group.tagObj = beilage;
		DownloadTask pdf = new DownloadTask();
		pdf.parent = group;
		pdf.isPDF = true;
		pdf.sourceURL = "http://127.0.0.1:8765/content/epaper/demo/20240301/beilage/missing.pdf";
		pdf.targetFile = new File(dir, "p_001.pdf");
		group.subtasks.add(pdf);
		DownloadWorker w = new DownloadWorker();
		w.pdfManager = activity.pdfManager;
		w.pdfEdition = beilage;
		// run returns false because the page is missing on the server; the edition is then
		// recorded with state 2, partly downloaded.
		assertFalse(w.run(pdf));
		assertEquals(beilage.id, MainActivity.dataSource.getDownloadedPDFEditions(2).get(0).id);

		// Moves every download date three days back, past the two-day limit for partial editions,
		// so the next start removes the edition's directory and its record.
		new DatabaseHelper(app).getWritableDatabase().execSQL("UPDATE PDFINF SET downloadDate=?", new Object[] { System.currentTimeMillis() - 3 * DAY });
		AppHost.launchMain();
		assertTrue(AppHost.waitFor(() -> !dir.exists()));
		assertTrue(MainActivity.dataSource.getDownloadedPDFEditions(-1).isEmpty());
	}

	@Test
	public void deleteEditionDataWithStringID_deletesFilesOnly_andResetsPendingPages() throws Exception {
		// The static dataSource is set directly, as the static deleteEditionDataWithStringID reads
		// it.
		MainActivity.dataSource = new DataSource(app);
		File dir = new File(MainActivity.dataSource.DATADIR_PUBLICATIONS, "demo/20240301/beilage");
		new File(dir, "sub").mkdirs();
		Files.write(new File(dir, "p_001.pdf").toPath(), new byte[] { 1 });
		MainActivity.pageNumberDownloadIndication.put("ed", 3);

		// Deletes the files directly inside the edition directory but keeps its subdirectory, and
		// resets the pending page count for "ed" to 0.
		PDFManager.deleteEditionDataWithStringID("ed", "demo", "20240301", "beilage");
		assertFalse(new File(dir, "p_001.pdf").exists());
		assertTrue(new File(dir, "sub").exists());
		assertEquals(0, (int) MainActivity.pageNumberDownloadIndication.get("ed"));
	}

	@Test
	public void archiveLifeIsKept_andSetsArchiveMinDate() throws Exception {
		MainActivity activity = AppHost.launchMain().get();
		AppConfig cfg = activity.getAppConf();
		assertEquals(14, activity.pdfManager.getArchiveLife());
		// With the archive off, setArchiveLife both stores the value and recomputes
		// epaperArchiveMinDate.
		cfg.epaperArchiveActive = false;
		activity.pdfManager.setArchiveLife(30);

		// A fresh PDFManager reads 30, so the value is kept across instances.
		assertEquals(30, new PDFManager(activity, MainActivity.dataSource.DATADIR_PUBLICATIONS).getArchiveLife());
		// Days back: the archive life plus the days listed (publicationCount, as titlesPublicationCount < 0).
		Calendar min = Calendar.getInstance();
		// For example, with a publicationCount of 5 the expected date is 35 days before today.
		min.add(Calendar.DATE, -30 - cfg.publicationCount);
		assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(min.getTime()), cfg.epaperArchiveMinDate);

		// With the archive on, the earlier of the configured date and that cutoff, each a whole date.
		cfg.epaperArchiveActive = true;
		// December 31 of the previous year is always earlier than a cutoff at least 30 days back,
		// so it is kept.
		cfg.epaperArchiveMinDate = (min.get(Calendar.YEAR) - 1) + "1231";
		// Called only for its side effect of recomputing epaperArchiveMinDate.
		activity.pdfManager.getArchiveLife();
		assertEquals((min.get(Calendar.YEAR) - 1) + "1231", cfg.epaperArchiveMinDate);
		// January 1 of the next year is later than the cutoff, so the cutoff replaces it.
		cfg.epaperArchiveMinDate = (min.get(Calendar.YEAR) + 1) + "0101";
		activity.pdfManager.getArchiveLife();
		assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(min.getTime()), cfg.epaperArchiveMinDate);
	}

	@Test
	public void expiredEditionGoes_butARecentEditionOfTheSameDateKeepsItsFiles() throws Exception {
		DataSource ds = new DataSource(app);
		File expired = downloaded(ds, "20240201", "expired", 1, 20);
		// Two editions of the same date: removal must work per edition, not by deleting the whole
		// date directory.
		File recent = downloaded(ds, "20240201", "recent", 1, 1);

		AppHost.launchMain();
		assertTrue(AppHost.waitFor(() -> !expired.exists() && !recorded(ds).contains("expired")));
		Thread.sleep(1000); // time for the directory removal to run
		assertEquals("[recent]", recorded(ds).toString());
		assertTrue(new File(recent, "p_001.pdf").exists());
	}

	@Test
	public void previewCaches_fallBackToArchiveCache_andAreDeletedWithTheArchive() throws Exception {
		File root = new File(app.getFilesDir(), "pub");
		// A manager over its own root under the files directory, with no activity involved.
		PDFManager pm = new PDFManager(app, root.getPath(), null);
		PDFEdition e = new PDFEdition(new PublicationDate(new PDFTitle()));
		e.id = "ed";
		byte[] png = Files.readAllBytes(Paths.get("stubs/content/epaper/demo/20240302/main/page1.png"));
		pm.cacheEditionTitlePageImage(e, null, png, PDFManager.SIZE_SMALL, false);

		assertNotNull(pm.getEditionTitlePageCachedImage(e, PDFManager.SIZE_SMALL, false));
		assertNull(pm.getEditionTitlePageCachedImage(e, PDFManager.SIZE_MED, true));
		// The archive read copies the preview into the archive cache ...
		assertNotNull(pm.getEditionTitlePageCachedImage4Archive(e, PDFManager.SIZE_SMALL));
		// The archive copy is named from the edition id followed by 0, as in the preview cache.
		File archived = new File(root, "a_cache/ed0");
		assertTrue(archived.length() > 0);
		// ... which the normal read falls back to only when asked to.
		new File(pm.getPreviewCacheDir(), "ed0").delete();
		assertNull(pm.getEditionTitlePageCachedImage(e, PDFManager.SIZE_SMALL, false));
		assertNotNull(pm.getEditionTitlePageCachedImage(e, PDFManager.SIZE_SMALL, true));

		pm.deleteEditionImagesForArchivedEdition(e);
		assertFalse(archived.exists());
	}

	@Test
	public void pageListFailure_showsErrorAndLeavesEditionNotDownloaded() throws Exception {
		MainActivity activity = AppHost.launchMain().get();
		PDFEdition beilage = MainActivity.dataSource.getPDFTitles().get(0).dates.get(1).editions.get(0);
		// An href the server lacks makes the page list fetch fail, which shows ns_msg_load_error.
		beilage.href = "/content/epaper/demo/20240301/beilage/missing.xml";
		activity.pdfManager.startEditionDownload(beilage, false, null, null, false);

		String error = activity.getString(R.string.ns_msg_load_error);
		assertTrue(AppHost.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast())));
		Thread.sleep(2000); // time for a download to start and finish
		// The result is not asserted; the checks below hold whether or not the flag cleared in
		// time.
		AppHost.waitFor(() -> !beilage.downloading);
		assertFalse(activity.pdfManager.isEditionDownloaded(beilage));
		assertTrue(MainActivity.dataSource.getDownloadedPDFEditions(-1).isEmpty());
	}

	@Test
	public void downloadWithInterstitialsStoresTheServiceList() throws Exception {
		// Port 0 lets the system pick a free port; the handler records each requested path and
		// answers with one interstitial in JSON.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		List<String> asked = new ArrayList<>();
		server.createContext("/", ex -> {
			asked.add(ex.getRequestURI().getPath());
			byte[] body = ("[{\"pubday\":\"20240301\",\"paper\":\"demo\",\"edition\":\"beilage\",\"position\":\"before\","
					+ "\"section\":\"Titel\",\"page\":1,\"title\":\"Ad\",\"adid\":\"ad-1\",\"landing\":\"http://127.0.0.1/l\","
					+ "\"motivList\":[{\"type\":\"smartphone_portrait\",\"url\":\"http://127.0.0.1/sp.png\"},"
					+ "{\"type\":\"tablet_landscape\",\"url\":\"http://127.0.0.1/tl.png\"},{\"type\":\"desktop\",\"url\":\"x\"}]}]")
					.getBytes(StandardCharsets.UTF_8);
			// The body length is sent up front, so the response has a fixed length.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			MainActivity activity = AppHost.launchMain().get();
			AppConfig cfg = activity.getAppConf();
			cfg.showInterstitials = true;
			// The service base URL; the request adds /interstitial/<date id>/<title>/<edition>.
			cfg.globalPurchase_interstitial = "http://127.0.0.1:" + server.getAddress().getPort() + "/services";
			PDFEdition beilage = MainActivity.dataSource.getPDFTitles().get(0).dates.get(1).editions.get(0);
			activity.pdfManager.startEditionDownload(beilage, false, null, null, false);

			SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
			String[] row = new String[5];
			// The list is stored asynchronously, so the table is polled, and the first row is
			// copied into row once it exists.
			assertTrue(AppHost.waitFor(() -> {
				try (Cursor c = db.rawQuery("SELECT edition, page, adid, smartphone_portrait, tablet_landscape FROM INTERSTITIALS", null)) {
					if (!c.moveToFirst())
						return false;
					for (int i = 0; i < row.length; i++)
						row[i] = c.getString(i);
					return true;
				}
			}));
			// Exactly one request is expected, for this edition's date id, title and edition.
			assertEquals("[/services/interstitial/demo-20240301/demo/beilage]", asked.toString());
			// Each motiv type fills the column of the same name; the desktop entry is not among
			// the columns read.
			assertEquals("[beilage, 1, ad-1, http://127.0.0.1/sp.png, http://127.0.0.1/tl.png]", java.util.Arrays.toString(row));
		} finally {
			// Stops at once, with no delay for open exchanges.
			server.stop(0);
		}
	}
}
