package cz.galrirex.inewshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.artifex.mupdf.ImageViewWithPosition;
import com.artifex.mupdf.ImageWithOverlays;

import cz.galrirex.inewshd.calendar.CalendarActivity;

import inews.model.BarInfo;
import inews.model.PDFTitle.PublicationDate.PDFEdition;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The iPaper screen as a new user meets it against the content stand-in: one tile per publication
 * date with its mark, a download, the opened edition and its article boxes. The sample sells
 * "main" (store items) and gives "beilage" away.
 */
@RunWith(RobolectricTestRunner.class)
public class IPaperScreenTest {

	private MainActivity activity;
	private GridView grid;

	@Before
	public void openIPaper() throws Exception {
		// The process-wide edition state other tests of this JVM may have left.
		MainActivity.pageNumberDownloadIndication.clear();
		MainActivity.editionEditMode = false;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = AppHost.launchMain().get();
		pressBarItem(BarInfo.BarItem.IC_iPaper);
		grid = activity.findViewById(R.id.main_grid);
		assertTrue(ui(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() >= 2));
	}

	private void pressBarItem(String name) {
		LinearLayout bar = activity.findViewById(R.id.main_bottombar);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (name.equals(((BarInfo.BarItem) bar.getChildAt(i).getTag()).name))
				bar.getChildAt(i).performClick();
	}

	/** What DownloadWorker ends with when every file of the edition has arrived. */
	private void downloaded(PDFEdition ed) {
		DownloadCompoundTask done = new DownloadCompoundTask();
		done.tagObj = ed;
		activity.pdfManager.notifyDownloadFinished(done);
	}

	/** AppHost.waitFor with the UI clock running, so layout passes and delayed refreshes happen. */
	private static boolean ui(BooleanSupplier cond) throws InterruptedException {
		return AppHost.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return cond.getAsBoolean();
		});
	}

	private View tile(String editionName) {
		for (int i = 0; i < grid.getChildCount(); i++)
			if (grid.getChildAt(i).getTag() instanceof PDFEdition && editionName.equals(((PDFEdition) grid.getChildAt(i).getTag()).name))
				return grid.getChildAt(i);
		throw new AssertionError("no tile for " + editionName);
	}

	/** The drawable of the tile's read mark, 0 when hidden. */
	private int mark(String editionName) {
		ImageView mark = tile(editionName).findViewById(R.id.read_mark);
		return mark.getVisibility() != View.VISIBLE || mark.getDrawable() == null ? 0
				: shadowOf(mark.getDrawable()).getCreatedFromResId();
	}

	private void tap(String editionName) {
		View tile = tile(editionName);
		int pos = grid.getPositionForView(tile);
		grid.performItemClick(tile, pos, pos);
	}

	/** Opens the edition (rows: its pages and interstitials) and returns its first page. */
	private ImageWithOverlays openPage(String editionName, int rowCount) throws Exception {
		tap(editionName);
		ListView pages = activity.findViewById(R.id.main_pages);
		assertTrue(ui(() -> pages.getVisibility() == View.VISIBLE && pages.getCount() == rowCount && pages.getChildCount() > 0));
		assertEquals(editionName, MainActivity.pdfEditionDisplayed.name);
		return (ImageWithOverlays) pages.getChildAt(0);
	}

	private static boolean loaded(ImageView iv) {
		return ((BitmapDrawable) iv.getDrawable()).getBitmap() != null;
	}

	private void download(String editionName) throws InterruptedException {
		PDFEdition ed = (PDFEdition) tile(editionName).getTag();
		tap(editionName);
		assertTrue(ui(() -> activity.pdfManager.isEditionDownloaded(ed) && !ed.downloading));
	}

	private Intent articleOfBox(ViewGroup page, int box) {
		page.getChildAt(1 + box).performClick(); // children: page image, box layers
		Intent article = shadowOf(activity).getNextStartedActivity();
		assertEquals(ArticleViewActivity.class.getName(), article.getComponent().getClassName());
		assertTrue(article.getBooleanExtra(ArticleViewActivity.EXTRA_fromPDF, false));
		return article;
	}

	/** A tile's preview takes the page's aspect (R.integer.newspaper_page_width/height) in its column (Helper.fixIPaperPageLayout). */
	@Test
	public void tilePreviewTakesThePageAspect() throws Exception {
		assertTrue(ui(() -> {
			ImageView img = tile("beilage").findViewById(R.id.image);
			return img.getWidth() > 0 && img.getWidth() < grid.getWidth() / 2 && Math.abs(img.getHeight() * 3 - img.getWidth() * 4) < 4;
		}));
	}

	@Test
	public void freeEditionDownloads_showsReadMark_opens_andBoxOpensArticle() throws Exception {
		PDFEdition ed = (PDFEdition) tile("beilage").getTag();
		assertEquals(R.drawable.ipaper_download, mark("beilage"));
		// The tile's preview was kept in the preview cache.
		assertTrue(ui(() -> new File(activity.pdfManager.getPreviewCacheDir(), ed.id + PDFManager.SIZE_SMALL).length() > 0));

		ProgressBar progress = tile("beilage").findViewById(R.id.progressBar);
		tap("beilage");
		assertTrue(ui(() -> activity.pdfManager.isEditionDownloaded(ed) && !ed.downloading));
		assertTrue(ui(() -> mark("beilage") == R.drawable.ipaper_read));
		assertEquals(1, progress.getProgress());
		File dir = new File(activity.pdfManager.getEditionDir(ed));
		assertTrue(new File(dir, "p_001.pdf").length() > 0 && new File(dir, "i.001").length() > 0);
		assertTrue(new File(dir, "a.art-4.xml").exists());

		// The page, then its interstitial; art-4 (x 60..535, y 80..360 of 595 x 842) is a layer placed by customLayout.
		ImageWithOverlays page = openPage("beilage", 2);
		ImageViewWithPosition box = page.layer.get(0);
		assertEquals(2, page.getChildCount());
		assertEquals(page.getWidth() * 60 / 595, box.getLeft());
		assertEquals(page.getHeight() * 360 / 842, box.getBottom());
		Intent article = articleOfBox(page, 0);
		assertEquals("art-4", article.getStringExtra(ArticleViewActivity.EXTRA_ART_ID));
		assertNull(article.getStringExtra(ArticleViewActivity.EXTRA_MEDIA));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h1000dp")
	public void openEditionShowsInterstitialAfterItsPage_tapOpensLanding() throws Exception {
		try {
			download("beilage");
			ImageWithOverlays page = openPage("beilage", 2);
			ImageView ad = (ImageView) ((ListView) activity.findViewById(R.id.main_pages)).getChildAt(1);
			assertTrue(ui(() -> loaded(ad) && ad.getHeight() > 100));
			Bitmap shot = MainActivityTest.screenshot(activity, "reader");
			int[] at = new int[2];
			page.getLocationInWindow(at);
			int box = shot.getPixel(at[0] + page.getWidth() / 2, at[1] + page.getHeight() / 4), paper = shot.getPixel(at[0] + 2, at[1] + page.getHeight() - 2);
			assertTrue("box layer over the page", Color.blue(box) > Color.red(box) && Color.red(paper) == Color.blue(paper));
			ad.getLocationInWindow(at);
			assertEquals("the motif", 0xffe07020, shot.getPixel(at[0] + 2, at[1] + 2));

			ad.performClick();
			Intent landing = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, landing.getAction());
			assertEquals("http://127.0.0.1:8765/content/info.html", landing.getDataString());
		} finally {
			AppHost.stopServing();
		}
	}

	@Test
	public void supplementsOfTheShownEditionsShowAsTilesAndOpen() throws Exception {
		assertEquals(4, grid.getAdapter().getCount()); // two editions, then the current supplements of "main"
		View tile = grid.getAdapter().getView(2, null, grid);
		assertEquals("Reisejournal", ((TextView) tile.findViewById(R.id.tvEditionHeadline)).getText().toString());
		ImageView preview = tile.findViewById(R.id.image);
		assertTrue(ui(() -> loaded(preview)));
		grid.performItemClick(tile, 2, 2);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://127.0.0.1:8765/content/epaper/demo/20240302/main/page1.pdf", open.getDataString());
	}

	@Test
	public void downloadEndRefreshesTheShownTile() throws Exception {
		assertTrue(ui(() -> mark("main") == R.drawable.ipaper_buy)); // the purchase check's refresh is done
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // and the screen's tile refresher
		PDFEdition ed = (PDFEdition) tile("beilage").getTag();
		// Linked to a tile the grid no longer shows (recycled): only the end of the download updates the shown one.
		View linked = grid.getAdapter().getView(1, null, grid);
		activity.pdfManager.startEditionDownload(ed, false, linked.findViewById(R.id.progressBar), linked, false);
		assertTrue(ui(() -> activity.pdfManager.isEditionDownloaded(ed) && !ed.downloading));
		assertTrue(ui(() -> mark("beilage") == R.drawable.ipaper_read));
		assertEquals(View.GONE, tile("beilage").findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void paidEditionShowsBuyMark_tapStartsNoDownload_andOfflineNoMarks() throws Exception {
		assertTrue(ui(() -> mark("main") == R.drawable.ipaper_buy));
		PDFEdition ed = (PDFEdition) tile("main").getTag();
		tap("main");
		for (int i = 0; i < 20; i++) { // two seconds in which a download would have started
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		assertFalse(ed.downloading || new File(activity.pdfManager.getEditionDir(ed)).exists());
		assertEquals(R.drawable.ipaper_buy, mark("main"));

		// Offline, editions not downloaded show no mark.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		activity.refreshUI();
		assertTrue(ui(() -> mark("main") == 0 && mark("beilage") == 0));
	}

	@Test
	public void finishedDownloadUnpacksArticlesAndBoxes_mediaBoxOpensWithMedia() throws Exception {
		// What DownloadWorker leaves for notifyDownloadFinished: the edition's files and its article zip.
		PDFEdition ed = (PDFEdition) tile("main").getTag();
		File dir = new File(activity.pdfManager.getEditionDir(ed));
		dir.mkdirs();
		Files.copy(Paths.get("stubs/content/epaper/demo/20240302/main/articles.zip"), new File(dir, "articles.zip").toPath());
		DownloadCompoundTask task = new DownloadCompoundTask();
		task.tagObj = ed;
		activity.pdfManager.notifyDownloadFinished(task);

		assertTrue(task.downloadedOK && activity.pdfManager.isEditionDownloaded(ed));
		assertFalse(new File(dir, "articles.zip").exists());
		for (String f : new String[] { "a.art-1.xml", "a.art-2.xml", "a.art-3.xml", "h.art-1.xml", "b.p1.xml", "b.p2.xml" })
			assertTrue(f, new File(dir, f).isFile());
		assertEquals(2, ed.pages.get(0).boxes.size()); // from b.p1.xml, as edition.xml names it
		assertEquals("PDFEdition", new JSONObject(new String(Files.readAllBytes(new File(dir, "info").toPath()))).get("_type"));
		assertEquals("PublicationDate", new JSONObject(new String(Files.readAllBytes(new File(dir.getParentFile(), "info").toPath()))).get("_type"));
		assertEquals(ed.id, MainActivity.dataSource.getDownloadedPDFEditions(1).get(0).id);

		activity.refreshUI();
		assertTrue(ui(() -> mark("main") == R.drawable.ipaper_read));
		Intent article = articleOfBox(openPage("main", 2), 0);
		assertEquals("art-1", article.getStringExtra(ArticleViewActivity.EXTRA_ART_ID));
		assertNotNull(article.getStringExtra(ArticleViewActivity.EXTRA_MEDIA));
	}

	/** The article zip of "beilage" holds product.xml: the pages take its boxes (issue 26.28). */
	@Test
	public void productXmlOfTheArticleZipGivesThePageBoxes() throws Exception {
		PDFEdition ed = (PDFEdition) tile("beilage").getTag();
		File dir = new File(activity.pdfManager.getEditionDir(ed));
		dir.mkdirs();
		Files.copy(Paths.get("stubs/content/epaper/demo/20240301/beilage/articles.zip"), new File(dir, "articles.zip").toPath());
		downloaded(ed);
		assertEquals("art-4", ed.pages.get(0).boxes.get(0).uuid);
	}

	@Test
	public void editModeCloseMarkDeletesDownloadedEdition() throws Exception {
		PDFEdition ed = (PDFEdition) tile("beilage").getTag();
		downloaded(ed);
		activity.refreshUI();
		assertTrue(ui(() -> mark("beilage") == R.drawable.ipaper_read));

		View tile = tile("beilage");
		int pos = grid.getPositionForView(tile);
		grid.getOnItemLongClickListener().onItemLongClick(grid, tile, pos, pos);
		View close = tile("beilage").findViewById(R.id.close_mark);
		assertTrue(ui(() -> close.getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, tile("main").findViewById(R.id.close_mark).getVisibility());
		close.performClick();

		assertFalse(new File(activity.pdfManager.getEditionDir(ed)).exists());
		assertTrue(MainActivity.dataSource.getDownloadedPDFEditions(-1).isEmpty());
		grid.getOnItemLongClickListener().onItemLongClick(grid, tile("beilage"), pos, pos); // edit mode off
		assertTrue(ui(() -> mark("beilage") == R.drawable.ipaper_download));
	}

	@Test
	@Config(qualifiers = "sw600dp") // the tablet bar has the archive
	public void archiveDayShowsDownloadedEditionWithNameAndDateAndCachedPreview_untilArchiveLifeEnds() throws Exception {
		PDFEdition ed = (PDFEdition) tile("beilage").getTag();
		pressBarItem(BarInfo.BarItem.IC_archive);
		Intent calendar = shadowOf(activity).getNextStartedActivity();
		assertEquals(CalendarActivity.class.getName(), calendar.getComponent().getClassName());
		shadowOf(activity).receiveResult(calendar, Activity.RESULT_OK, new Intent().putExtra("SELECTED_DATE", ed.getOwner().date.getTime()));
		// Not downloaded yet, the tile gets the editions page's one-line label; downloaded, the archive's.
		assertTrue(ui(() -> activity.getActivePage() == Constants.SCREEN_ARCHIVE && grid.getChildCount() == 1));
		downloaded(ed);
		activity.refreshUI();

		TextView date = tile("beilage").findViewById(R.id.date);
		assertTrue(ui(() -> mark("beilage") == R.drawable.ipaper_read && date.getLineCount() == 2));
		assertEquals("Beilage\n" + new SimpleDateFormat("EEEE, dd.MM.yyyy").format(ed.getOwner().date), date.getText().toString());
		File archived = new File(new File(activity.pdfManager.getPreviewCacheDir()).getParentFile(), "a_cache/" + ed.id + PDFManager.SIZE_SMALL);
		assertTrue(ui(() -> archived.length() > 0 && loaded(tile("beilage").findViewById(R.id.image))));

		new DatabaseHelper(activity).getWritableDatabase().execSQL("UPDATE PDFINF SET downloadDate=?", new Object[] { System.currentTimeMillis() - 20 * 86400000L });
		activity.pdfManager.applyArchiveLife(true);
		assertTrue(ui(() -> mark("beilage") == R.drawable.ipaper_download));
	}
}
