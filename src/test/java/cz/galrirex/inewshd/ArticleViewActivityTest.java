/*
 * Robolectric tests drive ArticleViewActivity end to end: MainActivity is launched against the
 * local server, a home row or an e-paper box is tapped, and the intent MainActivity starts is fed
 * into a new article activity. The static helpers tapHomeRow, beilageBox and open make up that
 * path, and AppHost.waitFor pumps the main looper until the asynchronous load hides the progress
 * bar. Each test then checks one behaviour: the fields shown, swiping with wrap-around, bookmarks,
 * sharing, text size, read-aloud, the image viewer, rotation and HTML ads. The expected values
 * rely on stories 1001 to 1003 and the free edition that the local server serves.
 */
package cz.galrirex.inewshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import inews.model.BarInfo;
import inews.model.Box;
import inews.model.PDFTitle.PublicationDate.PDFEdition;
import inews.model.QueryData;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * ArticleViewActivity opened as its callers open it: a row of the home list
 * (MainActivity.articleClicked) or a box of a downloaded e-paper page (pdfBoxClicked), against the
 * content stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleViewActivityTest {

	/** Taps the home row of the article and returns the intent MainActivity starts. */
	private static Intent tapHomeRow(MainActivity main, String id) {
		// Every row whose id matches is clicked, not only the first; if none matches, nothing
		// starts and the returned intent is null.
		ListView list = main.findViewById(R.id.main_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			// Rows that are not Boxes, and Boxes without boxData, are skipped; the click passes a
			// null view to the list's listener.
			if (o instanceof Box && ((Box) o).boxData != null && id.equals(((Box) o).boxData.getArticleID()))
				list.performItemClick(null, i, i);
		}
		// Takes the oldest activity intent that main has started and removes it from Robolectric's
		// queue.
		return shadowOf(main).getNextStartedActivity();
	}

	/** Starts the article screen with the intent and waits until its article is shown. */
	static ActivityController<ArticleViewActivity> open(Intent intent) throws Exception {
		// setup runs the lifecycle to resume, but the article itself loads asynchronously after
		// that.
		ActivityController<ArticleViewActivity> c = Robolectric.buildActivity(ArticleViewActivity.class, intent).setup();
		View progress = c.get().findViewById(R.id.initProgressBar);
		// The progress bar turning GONE is the signal that the article was fetched and bound.
		assertTrue("article not loaded", AppHost.waitFor(() -> progress.getVisibility() == View.GONE));
		return c;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String title(ArticleViewActivity a) {
		// The title is read from the portrait content view, articlecontent_p, even when another
		// layout is displayed.
		return text(a.findViewById(R.id.articlecontent_p), R.id.article_title);
	}

	static void swipe(ArticleViewActivity a, float fromX, float toX) {
		// A DOWN at 0 ms and an UP at 10 ms with no MOVE between them; y stays 60, so only toX -
		// fromX counts, e.g. 250 to 50 is 200 px leftward.
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 60, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 60, 0));
	}

	@Test
	public void homeRowOpensItsArticle() throws Exception {
		MainActivity main = AppHost.launchMain().get();
		ArticleViewActivity a = open(tapHomeRow(main, "1001")).get();
		View p = a.findViewById(R.id.articlecontent_p);

		assertEquals("Stadtrat beschließt neuen Radweg", title(a));
		assertEquals("02.03.2024 06:00", text(p, R.id.article_pubdate));
		assertEquals("Der geplante Radweg am Fluss", text(p, R.id.article_imgtitle));
		assertTrue(text(p, R.id.article_content).contains("Die Kosten von 1,2 Millionen Euro"));
		// One filled dot in the first of three places: the opened story is the first of the three
		// in the list.
		assertEquals("● ○ ○ ", text(a.getWindow().getDecorView(), R.id.tvPageIndicator));
		ImageView image = p.findViewById(R.id.article_image);
		// The lead image arrives asynchronously, so the test waits for it instead of asserting at
		// once.
		assertTrue("lead image", AppHost.waitFor(() -> image.getDrawable() instanceof BitmapDrawable));
		// One child in mediaHolder, matching the single media entry of story 1001.
		assertEquals(1, ((LinearLayout) a.findViewById(R.id.mediaHolder)).getChildCount());
		// No app on this device takes a shared text: the share button is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.btShare).getVisibility());
	}

	/** Downloads the free edition from its tile, opens it (offline if asked) and taps its article box. */
	private static Intent beilageBox(boolean offline) throws Exception {
		// The external storage state is set before launch, so the app sees the state it would on a
		// phone from the start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a phone
		MainActivity main = AppHost.launchMain().get();
		LinearLayout bar = main.findViewById(R.id.main_bottombar);
		// Clicks the bottom bar item whose BarItem tag is IC_iPaper to show the e-paper grid;
		// every child's tag must be a BarItem or the cast fails.
		for (int i = 0; i < bar.getChildCount(); i++)
			if (BarInfo.BarItem.IC_iPaper.equals(((BarInfo.BarItem) bar.getChildAt(i).getTag()).name))
				bar.getChildAt(i).performClick();
		GridView grid = main.findViewById(R.id.main_grid);
		assertTrue(AppHost.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0));
		int pos = -1;
		// When several tiles are named beilage, the last one is used.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (grid.getAdapter().getItem(i) instanceof PDFEdition && "beilage".equals(((PDFEdition) grid.getAdapter().getItem(i)).name))
				pos = i;
		PDFEdition beilage = (PDFEdition) grid.getAdapter().getItem(pos);
		// The tile view comes from the adapter and is passed to both clicks, so the click handler
		// receives a real tile view.
		View tile = grid.getAdapter().getView(pos, null, grid);
		// The first click starts the download; the wait needs both the edition stored according to
		// pdfManager and its downloading flag cleared.
		grid.performItemClick(tile, pos, pos);
		assertTrue("edition downloaded", AppHost.waitFor(() -> main.pdfManager.isEditionDownloaded(beilage) && !beilage.downloading));

		if (offline)
			shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// A click on the already downloaded edition opens its page list in main_pages.
		grid.performItemClick(tile, pos, pos);
		ListView pages = main.findViewById(R.id.main_pages);
		assertTrue(AppHost.waitFor(() -> pages.getVisibility() == View.VISIBLE && pages.getAdapter().getCount() > 0));
		// Page 0's view is built through the adapter, and its last child is clicked as the article
		// box.
		FrameLayout page = (FrameLayout) pages.getAdapter().getView(0, null, pages);
		page.getChildAt(page.getChildCount() - 1).performClick();

		Intent started = shadowOf(main).getNextStartedActivity();
		// The box path is told apart from the home-row path by the EXTRA_fromPDF extra.
		assertTrue(started.hasExtra(ArticleViewActivity.EXTRA_fromPDF));
		return started;
	}

	@Test
	public void pdfBoxOpensTheDownloadedArticleOffline() throws Exception {
		ArticleViewActivity a = open(beilageBox(true)).get();
		// The title and text come from the downloaded edition, read without a network.
		assertEquals("Yesterday's news", title(a));
		assertTrue(text(a.findViewById(R.id.articlecontent_p), R.id.article_content).contains("two short paragraphs"));
	}

	@Test
	public void pdfBoxKeepsTheEditionsArticleWithoutALiveCopy() throws Exception {
		// EXTRA_URL is redirected to none.xml, so the expected title can only come from the
		// downloaded edition.
		Intent box = beilageBox(false).putExtra(ArticleViewActivity.EXTRA_URL, "http://127.0.0.1:8765/content/stories/none.xml");
		assertEquals("Yesterday's news", title(open(box).get()));
	}

	@Test
	public void swipesMoveThroughTheListAndWrapAround() throws Exception {
		MainActivity main = AppHost.launchMain().get();
		ArticleViewActivity a = open(tapHomeRow(main, "1001")).get();
		View progress = a.findViewById(R.id.initProgressBar);
		TextView indicator = a.findViewById(R.id.tvPageIndicator);

		swipe(a, 250, 230); // shorter than 60 dp: ignored
		// Progress still GONE right after the swipe shows that no new load was started.
		assertEquals(View.GONE, progress.getVisibility());
		swipe(a, 250, 50); // finger to the left: next
		// The test waits on both progress and title so that it never reads the old title before
		// the next story is bound.
		assertTrue(AppHost.waitFor(() -> progress.getVisibility() == View.GONE && "Heimsieg im Derby".equals(title(a))));
		assertEquals("○ ● ○ ", indicator.getText().toString());

		// Finger to the right: back to the previous story, which is the first one.
		swipe(a, 50, 250);
		assertTrue(AppHost.waitFor(() -> progress.getVisibility() == View.GONE && title(a).startsWith("Stadtrat")));
		swipe(a, 50, 250); // before the first: the last
		assertTrue(AppHost.waitFor(() -> progress.getVisibility() == View.GONE && title(a).startsWith("Museum")));
		// Wrapping from the first story to the last of three moves the dot to the third place.
		assertEquals("○ ○ ● ", indicator.getText().toString());
	}

	@Test
	public void bookmarkButtonSavesAndRemovesTheArticle() throws Exception {
		MainActivity main = AppHost.launchMain().get();
		ArticleViewActivity a = open(tapHomeRow(main, "1001")).get();
		ImageView save = a.findViewById(R.id.btSaveArticle);
		DataSource ds = main.getDataSource();

		// Each click toggles: this first one saves story 1001 and swaps the icon to ucho_b2.
		save.performClick();
		assertTrue(ds.isArticleSaved("1001"));
		assertEquals(R.drawable.ucho_b2, shadowOf(save.getDrawable()).getCreatedFromResId());
		// The saved copy keeps the title that was shown on screen.
		assertEquals("Stadtrat beschließt neuen Radweg", ds.getSavedArticleData("1001").title);

		// The second click removes the saved copy and restores the ucho_a2 icon.
		save.performClick();
		assertFalse(ds.isArticleSaved("1001"));
		assertEquals(R.drawable.ucho_a2, shadowOf(save.getDrawable()).getCreatedFromResId());
	}

	/** Installs a messenger that takes shared text, as on a phone. */
	static void addMessenger(MainActivity main) throws Exception {
		// A component that exists only in Robolectric's package manager, registered so that a
		// text/plain ACTION_SEND query finds a match and the share button is shown.
		ComponentName messenger = new ComponentName("org.example.messenger", "org.example.messenger.Send");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(messenger);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(messenger, filter);
	}

	/** Taps the share button and returns the text the chooser's send intent carries. */
	static String shared(ArticleViewActivity a) {
		a.findViewById(R.id.btShare).performClick();
		// Sharing wraps the send intent in a chooser, and the inner intent is read from its
		// EXTRA_INTENT.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareOpensAChooserWithTheArticle() throws Exception {
		MainActivity main = AppHost.launchMain().get();
		addMessenger(main);
		ArticleViewActivity a = open(tapHomeRow(main, "1002")).get();
		// The shared text is the title, a newline, then the story's URL on the local server.
		assertEquals("Heimsieg im Derby\nhttp://127.0.0.1:8765/content/stories/1002.xml", shared(a));
	}

	@Test
	public void letterSizeGrowsToItsCapAndIsRemembered() throws Exception {
		MainActivity main = AppHost.launchMain().get();
		ActivityController<ArticleViewActivity> c = open(tapHomeRow(main, "1001"));
		TextView story = c.get().findViewById(R.id.articlecontent_p).findViewById(R.id.article_content);
		// Sizes are in px, and the comparisons below allow 0.01 px.
		float before = story.getTextSize();

		c.get().findViewById(R.id.btLetterSize).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ViewGroup buttons = (ViewGroup) popup.getContentView();
		View plus = buttons.getChildAt(1), minus = buttons.getChildAt(0);
		plus.performClick();
		// One plus step multiplies the size by 1.1 and one minus step returns it, e.g. 16 px to
		// 17.6 px and back to 16 px.
		assertEquals(before * 1.1f, story.getTextSize(), 0.01f);
		minus.performClick();
		assertEquals(before, story.getTextSize(), 0.01f);
		// Ten steps would grow the size by 1.1^10, about 2.59 times, but the cap stops it sooner.
		for (int i = 0; i < 10; i++)
			plus.performClick();
		// Dividing by pixelDensity gives dp; the cap lets the size pass 24 dp by less than one 1.1
		// step, so it lies in [24, 26.4).
		float largest = story.getTextSize() / MainActivity.pixelDensity;
		assertTrue("capped near 24 dp: " + largest, largest >= 24 && largest < 24 * 1.1f);
		// The first screen is destroyed before the next opens, so the size has to carry over into
		// a new activity.
		c.pause().stop().destroy();

		ArticleViewActivity next = open(tapHomeRow(main, "1002")).get();
		TextView nextStory = next.findViewById(R.id.articlecontent_p).findViewById(R.id.article_content);
		// The next article starts at the capped size, converted back to px.
		assertEquals(largest * MainActivity.pixelDensity, nextStory.getTextSize(), 0.01f);
	}

	@Test
	public void readAloudSpeaksTitleAndParagraphsPausesAndResumes() throws Exception {
		MainActivity main = AppHost.launchMain().get();
		ArticleViewActivity a = open(tapHomeRow(main, "1002")).get();
		ImageView read = a.findViewById(R.id.btReadArticle), pause = a.findViewById(R.id.btPauseArticle);

		read.performClick();
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// The pause button appears on the tap, before the engine reports that it is ready.
		assertEquals(View.VISIBLE, pause.getVisibility());
		// The shadow engine's initialisation is completed by hand with SUCCESS.
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("de", tts.getCurrentLanguage().getLanguage()); // set once the engine is ready
		// Spoken text is lower-cased, and the title is spoken first.
		assertEquals("heimsieg im derby", tts.getLastSpokenText());

		pause.performClick(); // stops the engine; resuming repeats the interrupted text
		// While paused, the button shows the resume icon.
		assertEquals(R.drawable.resume_article, shadowOf(pause.getDrawable()).getCreatedFromResId());
		// Runs whatever the pause posted to the main looper before the second tap.
		shadowOf(Looper.getMainLooper()).idle();
		pause.performClick();
		// The wait's result isn't asserted; the checks on what was spoken below cover it.
		AppHost.waitFor(() -> tts.isShutdown());
		List<String> spoken = tts.getSpokenTextList();
		// Index 0 is the first reading of the title and index 1 its repeat after resuming.
		assertEquals("heimsieg im derby", spoken.get(1));
		assertTrue(spoken.toString(), spoken.get(spoken.size() - 1).equals("das siegtor fiel in der 88. minute."));
		// Once speech has finished, the read icon resets and the pause button hides.
		assertEquals(R.drawable.read_article, shadowOf(read.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, pause.getVisibility());
	}

	@Test
	public void readAloudSpeaksAllOfALongParagraph() throws Exception {
		MainActivity main = AppHost.launchMain().get();
		ArticleViewActivity a = open(tapHomeRow(main, "1002")).get();
		// currentArticle is private, so reflection replaces its summary and the long paragraph is
		// what gets read.
		Field article = ArticleViewActivity.class.getDeclaredField("currentArticle");
		article.setAccessible(true);
		// 8001 characters, more than TextToSpeech's 4000-character input limit, so the paragraph
		// must be spoken in pieces.
		String paragraph = "a".repeat(4000) + "b".repeat(4000) + "c";
		((QueryData) article.get(a)).summary = paragraph;

		a.findViewById(R.id.btReadArticle).performClick();
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertTrue(AppHost.waitFor(() -> tts.isShutdown()));
		List<String> spoken = tts.getSpokenTextList();
		// subList from 1 skips the title; joined, the pieces must give back the paragraph exactly,
		// none lost or reordered.
		assertEquals(paragraph, String.join("", spoken.subList(1, spoken.size())));
	}

	@Test
	public void imageAndMediaOpenTheImageViewer() throws Exception {
		MainActivity main = AppHost.launchMain().get();
		// An article with media: its media icon opens the first of them.
		ArticleViewActivity a = open(tapHomeRow(main, "1001")).get();
		((LinearLayout) a.findViewById(R.id.mediaHolder)).getChildAt(0).findViewById(R.id.btMedia).performClick();
		// The media icon starts ImageViewActivity, and the test builds the viewer from that same
		// intent.
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), started.getComponent().getClassName());
		ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, started).setup().get();
		assertEquals("Der geplante Radweg am Fluss", text(viewer.getWindow().getDecorView(), R.id.image_view_subtitle));
		ImageView shown = viewer.findViewById(R.id.image_view_img);
		assertTrue(AppHost.waitFor(() -> shown.getDrawable() instanceof BitmapDrawable));

		// An article without media: tapping its picture shows that picture.
		ArticleViewActivity b = open(tapHomeRow(main, "1002")).get();
		ImageView image = b.findViewById(R.id.articlecontent_p).findViewById(R.id.article_image);
		// The picture must be loaded before the tap, because the viewer is expected to show the
		// same bitmap.
		assertTrue(AppHost.waitFor(() -> image.getDrawable() instanceof BitmapDrawable));
		image.performClick();
		started = shadowOf(b).getNextStartedActivity();
		viewer = Robolectric.buildActivity(ImageViewActivity.class, started).setup().get();
		assertEquals("Jubel nach dem Siegtor", text(viewer.getWindow().getDecorView(), R.id.image_view_subtitle));
		assertEquals(((BitmapDrawable) image.getDrawable()).getBitmap(),
				((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.image_view_img)).getDrawable()).getBitmap());
	}

	/** A quick stroke of the finger across the viewer's picture. */
	private static void fling(ImageViewActivity viewer, float fromX, float toX) {
		// Five events 10 ms apart: DOWN at fromX, three MOVEs at each quarter of the way, UP at
		// toX; from 250 to 50 the moves fall at 200, 150 and 100, giving the stroke a velocity.
		for (int i = 0; i <= 4; i++)
			viewer.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP
					: MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 60, 0));
	}

	/** The colour of the picture the viewer shows, once it is there. */
	private static int shownColour(ImageViewActivity viewer) throws Exception {
		ImageView shown = viewer.findViewById(R.id.image_view_img);
		assertTrue(AppHost.waitFor(() -> shown.getDrawable() instanceof BitmapDrawable));
		// Pixel (0,0) with alpha masked off gives 0xRRGGBB for comparison with the solid-colour
		// test images.
		return ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(0, 0) & 0xffffff;
	}

	@Test
	public void galleryShowsAllItsPicturesBySwiping() throws Exception {
		MainActivity main = AppHost.launchMain().get();
		ArticleViewActivity a = open(tapHomeRow(main, "1003")).get();
		((LinearLayout) a.findViewById(R.id.mediaHolder)).getChildAt(0).findViewById(R.id.btMedia).performClick();
		ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		View window = viewer.getWindow().getDecorView();
		assertEquals("Saal eins", text(window, R.id.image_view_subtitle));
		// The gallery runs story3, story2, story1, matching the subtitles Saal eins, zwei and
		// drei.
		assertEquals(0x3c5ab4, shownColour(viewer)); // story3.png

		fling(viewer, 250, 50); // finger to the left: the next picture
		assertEquals("Saal zwei", text(window, R.id.image_view_subtitle));
		assertEquals(0x328c46, shownColour(viewer)); // story2.png
		fling(viewer, 250, 50);
		assertEquals("Saal drei", text(window, R.id.image_view_subtitle));
		assertEquals(0xc83c32, shownColour(viewer)); // story1.png
		// Finger to the right goes back one picture.
		fling(viewer, 50, 250);
		assertEquals("Saal zwei", text(window, R.id.image_view_subtitle));
	}

	@Test
	public void rotateRelaysOutAndClosingReportsReadingTime() throws Exception {
		MainActivity main = AppHost.launchMain().get();
		ActivityController<ArticleViewActivity> c = open(tapHomeRow(main, "1003"));
		ArticleViewActivity a = c.get();
		ViewSwitcher switcher = a.findViewById(R.id.article_o_viewswitcher);
		// Child 0 is the portrait layout.
		assertEquals(0, switcher.getDisplayedChild());
		ImageView portrait = a.findViewById(R.id.articlecontent_p).findViewById(R.id.article_image);
		assertTrue(AppHost.waitFor(() -> portrait.getDrawable() instanceof BitmapDrawable));

		RuntimeEnvironment.setQualifiers("+land");
		// The switcher found before the change now shows child 1, so the same activity handled the
		// rotation itself rather than being recreated.
		c.configurationChange(a.getResources().getConfiguration());
		assertEquals(1, switcher.getDisplayedChild());
		View landscape = a.findViewById(R.id.articlecontent_l);
		// The landscape view is filled with the same story, 1003.
		assertTrue(text(landscape, R.id.article_title).startsWith("Museum"));
		ImageView picture = landscape.findViewById(R.id.article_image);
		assertTrue("picture laid out again", AppHost.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable));

		// Logs are cleared first so that only the report from closing is searched.
		ShadowLog.clear();
		a.findViewById(R.id.btCross).performClick();
		assertTrue(a.isFinishing());
		c.pause().stop().destroy();
		// The report is logged by the time the screen is destroyed, under the GoogleAnalyticsUtils
		// tag, naming the article type and id 1003.
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsUtils").stream()
				.anyMatch(l -> l.msg.contains("PageHitTypes: article") && l.msg.contains("id: 1003")));
	}

	@Test
	public void adnuntiusAdsLoadTheHtmlArticleFromTheAdHost() throws Exception {
		MainActivity main = AppHost.launchMain().get();
		// The ad settings are changed on MainActivity's AppConf before the article screen opens,
		// so its first load already uses them.
		main.getAppConf().mArticleAdType = "adnuntius";
		main.getAppConf().mArticleAdID = "0000000000023ae5";
		main.getAppConf().article_as_html_view = true;
		ArticleViewActivity a = open(tapHomeRow(main, "1001")).get();
		View p = a.findViewById(R.id.articlecontent_p);
		// HTML mode hides the native article view and loads the story into a WebView with the ad
		// host as base URL.
		assertEquals(View.GONE, p.findViewById(R.id.art_oldview).getVisibility());
		WebView html = p.findViewById(R.id.art_webview);
		assertEquals("https://adnuntius.com/", shadowOf(html).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.contains("Die Kosten von 1,2 Millionen Euro"));

		// A swipe puts the next article into a new WebView.
		View progress = a.findViewById(R.id.initProgressBar);
		swipe(a, 250, 50);
		assertTrue(AppHost.waitFor(() -> progress.getVisibility() == View.GONE));
		// After the swipe the story sits in a new WebView, the first child of art_ll_webview, not
		// in the art_webview found above.
		WebView next = (WebView) ((ViewGroup) p.findViewById(R.id.art_ll_webview)).getChildAt(0);
		assertEquals("https://adnuntius.com/", shadowOf(next).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(next).getLastLoadDataWithBaseURL().data.contains("Das Siegtor fiel in der 88. Minute."));
	}
}
