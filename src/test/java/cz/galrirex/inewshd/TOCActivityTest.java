/*
 * Drives the table of contents end to end under Robolectric. openToc presses MainActivity's search
 * bar item and captures the intent it started for a result. Each test then builds TOCActivity from
 * that intent. The row and closed helpers advance the main looper so the panel's fade-in and
 * fade-out finish before a row is clicked or the result is read. The main field is shared: openToc
 * sets it, the first test feeds the TOC's result back to it, and the third test passes it to
 * MeteredPaywallUtil.init.
 */
package cz.galrirex.inewshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.zalrevex.inews.util.MeteredPaywallUtil;

import inews.model.BarInfo;
import inews.model.QueryData;

import java.time.Duration;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The table of contents as MainActivity's search bar item opens it; a picked row opens the article. */
@RunWith(RobolectricTestRunner.class)
public class TOCActivityTest {

	/**
	 * Null until openToc runs, so every test must call openToc before touching it.
	 */
	private MainActivity main;

	@After
	public void paywallOff() {
		// The paywall config and user data are static fields that outlive a test; replacing both
		// keeps a metered setup from one test out of the next.
		MeteredPaywallUtil.meteredPaywallConfigData = new MeteredPaywallUtil.MeteredPaywallConfigData();
		MeteredPaywallUtil.meteredPaywallUserData = new MeteredPaywallUtil.MeteredPaywallUserData();
	}

	@Test
	public void pickedRowOpensArticleWithItsPageAsNavigation() throws Exception {
		ShadowActivity.IntentForResult forResult = openToc();
		TOCActivity toc = Robolectric.buildActivity(TOCActivity.class, forResult.intent).setup().get();
		ListView list = toc.findViewById(R.id.toc_list);
		// The adapter holds page header rows as well as article rows, so the count is 2 headers
		// plus 4 articles, which gives 6.
		assertEquals("2 page headers, 4 articles", 6, list.getAdapter().getCount());

		row(list, "1003").performClick();
		Intent result = closed(toc, Activity.RESULT_OK);
		assertEquals("1003", result.getStringExtra("ai"));
		// The "na" extra is a JSON array of the article ids the reader can swipe through: those of
		// the picked row's page and of the page that follows it.
		assertEquals("[\"1001\",\"1002\",\"1003\"]", result.getStringExtra("na")); // home page with its follow page
		assertTrue(result.getBooleanExtra("pc", false));

		// receiveResult runs MainActivity's onActivityResult with the TOC's intent, which must
		// start ArticleViewActivity with the same article id and URL.
		shadowOf(main).receiveResult(forResult.intent, Activity.RESULT_OK, result);
		Intent article = shadowOf(main).getNextStartedActivity();
		assertEquals(ArticleViewActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("1003", article.getStringExtra(ArticleViewActivity.EXTRA_ART_ID));
		assertEquals(result.getStringExtra("u"), article.getStringExtra(ArticleViewActivity.EXTRA_URL));
	}

	@Test
	public void searchFiltersFromTwoCharactersAndNavigatesInTheMatches() throws Exception {
		TOCActivity toc = Robolectric.buildActivity(TOCActivity.class, openToc().intent).setup().get();
		ListView list = toc.findViewById(R.id.toc_list);
		EditText search = toc.findViewById(R.id.searchText);
		// The search icon toggles the search field; this first click shows it.
		toc.findViewById(R.id.searchIcon).performClick();
		assertEquals(View.VISIBLE, search.getVisibility());

		// A single character leaves the full list in place; filtering starts at two characters.
		search.setText("ö");
		assertEquals("one character: no filter", 6, list.getAdapter().getCount());
		search.setText("öffnet");
		ListAdapter found = list.getAdapter();
		assertEquals("header, 1003 and 1004", 3, found.getCount());
		// Surrounding spaces and letter case are ignored, so this counts as the same query;
		// assertSame shows the adapter was not rebuilt.
		search.setText(" ÖFFNET ");
		assertSame("same query in other case: list kept", found, list.getAdapter());

		// A second click closes the search and restores all 6 rows. Reopening and typing the same
		// query then yields a new adapter, so closing discarded the earlier match list.
		toc.findViewById(R.id.searchIcon).performClick();
		assertEquals(6, list.getAdapter().getCount());
		toc.findViewById(R.id.searchIcon).performClick();
		search.setText("öffnet");
		assertNotSame(found, list.getAdapter());

		row(list, "1003").performClick();
		// Without a subscription the paid page's 1004 is left out of the matches to swipe to.
		assertEquals("[\"1003\"]", closed(toc, Activity.RESULT_OK).getStringExtra("na"));
	}

	@Test
	public void rowOfPaidPageAsksRegistrationWhenQuotaWantsIt() throws Exception {
		TOCActivity toc = Robolectric.buildActivity(TOCActivity.class, openToc().intent).setup().get();
		MeteredPaywallUtil.MeteredPaywallConfigData paywall = new MeteredPaywallUtil.MeteredPaywallConfigData();
		paywall.metered_paywall_model = true;
		paywall.registrationform = "http://127.0.0.1:8765/content/info.html?form=register";
		paywall.meteredPaywallSections = new Hashtable<>();
		MeteredPaywallUtil.MeteredPaywallSection section = new MeteredPaywallUtil.MeteredPaywallSection();
		section.name = "lokales";
		section.trial_period = "1m";
		section.free_articles_until_purchase = 1; // none before registration, one after
		paywall.meteredPaywallSections.put(section.name, section);
		// Installed after the TOC is built; the row click reads this static config only when it is
		// clicked.
		MeteredPaywallUtil.init(main, paywall);

		row(toc.findViewById(R.id.toc_list), "1004").performClick(); // page "lokales" is paid
		assertTrue(toc.isFinishing());
		// The TOC finishes as cancelled, and the registration form is started by MainActivity, not
		// by the TOC.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(toc).getResultCode());
		Intent form = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewIPaperSelectActivity.class.getName(), form.getComponent().getClassName());
		// The form's URL travels unchanged as the started intent's action.
		assertEquals(paywall.registrationform, form.getAction());
		assertTrue(form.hasExtra(WebViewIPaperSelectActivity.EXTRA_PURCHASE_FORM));
	}

	/** Launches MainActivity and presses its search bar item. */
	private ShadowActivity.IntentForResult openToc() throws Exception {
		// launchMain returns the controller of a set-up MainActivity; only the activity is kept.
		main = AppHost.launchMain().get();
		LinearLayout bar = main.findViewById(R.id.main_bottombar);
		// Every bar child must carry a BarInfo.BarItem tag, or the cast fails. Every child named
		// IC_search is clicked.
		for (int i = 0; i < bar.getChildCount(); i++)
			if (BarInfo.BarItem.IC_search.equals(((BarInfo.BarItem) bar.getChildAt(i).getTag()).name))
				bar.getChildAt(i).performClick();
		// The search item starts the TOC with startActivityForResult, so it appears in the
		// for-result queue and not among plain started activities.
		ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(TOCActivity.class.getName(), forResult.intent.getComponent().getClassName());
		return forResult;
	}

	/** The row of the article, scrolled into view once the panel has faded in. */
	private static View row(ListView list, String articleId) {
		// 1200 ms of looper time lets the panel's fade-in finish before rows are searched.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Header rows are not QueryData, so they are skipped; article rows are matched by
			// article id.
			if (item instanceof QueryData && articleId.equals(((QueryData) item).getArticleID())) {
				// setSelection scrolls the row into view and idle lays it out. A ListView only
				// holds views for visible rows, so the child index is the adapter position minus
				// the first visible position.
				list.setSelection(i);
				shadowOf(Looper.getMainLooper()).idle();
				return list.getChildAt(i - list.getFirstVisiblePosition());
			}
		}
		throw new AssertionError("no row for " + articleId);
	}

	/** Lets the fade-out run; the TOC must then be finished with the given result. */
	private static Intent closed(TOCActivity toc, int resultCode) {
		// Polls in 100 ms steps, at most ten of them, giving the fade-out up to one second of
		// looper time to finish the activity.
		for (int i = 0; i < 10 && !toc.isFinishing(); i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue("TOC did not close", toc.isFinishing());
		assertEquals(resultCode, shadowOf(toc).getResultCode());
		return shadowOf(toc).getResultIntent();
	}
}
