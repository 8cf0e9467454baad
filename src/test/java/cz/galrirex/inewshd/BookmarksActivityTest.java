package cz.galrirex.inewshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import inews.model.BarInfo;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The saved-articles list opened from the bottom bar, with bookmarks the article screen stored
 * (MainActivity.addArticleToFavorites).
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksActivityTest {

	/** Saves the stories as the article screen's bookmark button does, newest last. */
	private static void save(MainActivity main, String... ids) throws InterruptedException {
		for (String id : ids) {
			main.addArticleToFavorites(main.getDataSource().getStoryData("/content/stories/" + id + ".xml", false));
			Thread.sleep(5);
		}
	}

	/** Taps the bar's bookmarks item and starts the screen MainActivity asks for. */
	private static BookmarksActivity openBookmarks(MainActivity main) {
		LinearLayout bar = main.findViewById(R.id.main_bottombar);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (BarInfo.BarItem.IC_bookmarks.equals(((BarInfo.BarItem) bar.getChildAt(i).getTag()).name))
				bar.getChildAt(i).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(BookmarksActivity.class, started).setup().get();
	}

	@Test
	public void rowOpensTheSavedArticleAndSwipesToTheNextSaved() throws Exception {
		MainActivity main = AppHost.launchMain().get();
		save(main, "1001", "art-4");
		BookmarksActivity b = openBookmarks(main);
		ListView list = b.findViewById(R.id.favoritesListView);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Yesterday's news", ArticleViewActivityTest.text(row, R.id.row_title));
		// The excerpt is shown as text: no markup, no entities.
		String text = "The older edition's only story.\n\nThis is the text of Yesterday's news.\n\nIt has two short paragraphs.";
		assertEquals(text, ArticleViewActivityTest.text(row, R.id.row_perex));
		ImageView image = list.getAdapter().getView(1, null, list).findViewById(R.id.row_image);
		assertTrue(AppHost.waitFor(() -> image.getDrawable() instanceof BitmapDrawable));

		row.performClick();
		Intent started = shadowOf(b).getNextStartedActivity();
		assertEquals("art-4", started.getStringExtra(ArticleViewActivity.EXTRA_SAVED_ART_ID));
		ArticleViewActivity a = ArticleViewActivityTest.open(started).get();
		assertEquals("Yesterday's news", ArticleViewActivityTest.title(a));
		assertEquals(text, ArticleViewActivityTest.text(a.findViewById(R.id.articlecontent_p), R.id.article_content));

		ArticleViewActivityTest.swipe(a, 250, 50);
		assertTrue(AppHost.waitFor(() -> ArticleViewActivityTest.title(a).startsWith("Stadtrat")));
	}

	/** Saves the story, opens it from the saved list and waits until it is shown. */
	private static ArticleViewActivity openSaved(MainActivity main, String id) throws Exception {
		save(main, id);
		BookmarksActivity b = openBookmarks(main);
		ListView list = b.findViewById(R.id.favoritesListView);
		list.getAdapter().getView(0, null, list).performClick();
		return ArticleViewActivityTest.open(shadowOf(b).getNextStartedActivity()).get();
	}

	@Test
	public void savedArticleIsReadAloudTitleFirst() throws Exception {
		ArticleViewActivity a = openSaved(AppHost.launchMain().get(), "1002");
		a.findViewById(R.id.btReadArticle).performClick();
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("heimsieg im derby", tts.getLastSpokenText());
	}

	@Test
	public void savedArticleIsSharedWithItsText() throws Exception {
		MainActivity main = AppHost.launchMain().get();
		ArticleViewActivityTest.addMessenger(main);
		// A saved article keeps no link: its title and text are shared.
		assertEquals("Heimsieg im Derby\nMit 2:1 gewinnt der FC das Derby vor ausverkauftem Haus.\n\n"
				+ "Nach frühem Rückstand drehte die Mannschaft das Spiel in der zweiten Halbzeit.\n\nDas Siegtor fiel in der 88. Minute.",
				ArticleViewActivityTest.shared(openSaved(main, "1002")));
	}

	@Test
	public void longPressRemovesAnEntryAndAnEmptyListSaysSo() throws Exception {
		MainActivity main = AppHost.launchMain().get();
		save(main, "1001");
		BookmarksActivity b = openBookmarks(main);
		ListView list = b.findViewById(R.id.favoritesListView);
		list.getAdapter().getView(0, null, list).performLongClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.getDataSource().isArticleSaved("1001"));
		assertEquals(0, list.getAdapter().getCount());

		View empty = openBookmarks(main).findViewById(R.id.favorites_empty_text);
		assertEquals(View.GONE, empty.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
		assertEquals(View.VISIBLE, empty.getVisibility());
	}
}
