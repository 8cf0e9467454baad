package cz.galrirex.inewshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.zalrevex.inews.util.MeteredPaywallUtil;

import inews.model.Box;
import inews.model.Page;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Home: the stand-in site's pages as one list of their boxes, with ticker and weather; a row
 * opens ArticleViewActivity (opening itself: ArticleViewActivityTest.homeRowOpensItsArticle).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@After
	public void paywallOff() {
		MeteredPaywallUtil.meteredPaywallConfigData = new MeteredPaywallUtil.MeteredPaywallConfigData();
		MeteredPaywallUtil.meteredPaywallUserData = new MeteredPaywallUtil.MeteredPaywallUserData();
	}

	@Test
	public void listsPagesWithTickerAndWeather_rowCarriesItsPageAsNavigation() throws Exception {
		MainActivity main = AppHost.launchMain().get();
		ListView list = main.findViewById(R.id.main_list);
		assertTrue(AppHost.waitFor(() -> list.getVisibility() == View.VISIBLE));
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			rows.add(o instanceof Page ? ((Page) o).name : ((Box) o).boxData != null ? ((Box) o).boxData.getArticleID() : ((Box) o).item.type.name());
		}
		assertEquals("follow page merged into its page", List.of("home", "1001", "1002", "adtech", "1003", "lokales", "1004"), rows);
		// The ad item's row is Millennial Media's banner for its placement (the SDK stand-in has no ad: it stays empty).
		View ad = list.getAdapter().getView(3, null, list);
		assertTrue(ad instanceof RelativeLayout);
		assertTrue(AppHost.waitFor(() -> ShadowLog.getLogsForTag("MillennialMedia").stream()
				.anyMatch(l -> l.msg.equals("MMSDK error: 1 # No ad found for placement mm-home"))));
		assertEquals(0, ((RelativeLayout) ad).getChildCount());

		TextView ticker = main.findViewById(R.id.main_ticker);
		assertEquals(View.VISIBLE, ticker.getVisibility());
		assertTrue(ticker.getText().toString().contains("Heimsieg im Derby"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_weather).getVisibility());

		Intent i = click(main, "1003");
		assertEquals("http://127.0.0.1:8765/content/stories/1003.xml", i.getStringExtra(ArticleViewActivity.EXTRA_URL));
		assertEquals("[\"1001\",\"1002\",\"1003\"]", i.getStringExtra("na"));
		assertTrue(i.getStringExtra("na2").contains("stories\\/1002.xml"));
		assertTrue("metered paywall off: nothing to check", i.getBooleanExtra("pc", false));
	}

	/** A paid page's box asks the metered paywall first; the article screen checks again ("pc" only with the model off). */
	@Test
	public void paidPageBoxAsksThePaywall() throws Exception {
		MainActivity main = AppHost.launchMain().get();
		assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.main_list).getVisibility() == View.VISIBLE));
		paywall(main, "lokales", 0); // nothing free

		Intent form = click(main, "1004");
		assertEquals(WebViewIPaperSelectActivity.class.getName(), form.getComponent().getClassName());
		assertEquals(main.getAppConf().globalPurchase_aboServiceUrl, form.getAction());
		assertTrue(form.hasExtra(WebViewIPaperSelectActivity.EXTRA_EXTERN_PURCHASE_FORM));

		Intent free = click(main, "1001"); // page "home" is not paid: the article checks itself
		assertEquals("1001", free.getStringExtra(ArticleViewActivity.EXTRA_ART_ID));
		assertFalse(free.hasExtra("pc"));

		paywall(main, "lokales", 1);
		Intent counted = click(main, "1004");
		assertEquals("1004", counted.getStringExtra(ArticleViewActivity.EXTRA_ART_ID));
		assertFalse(counted.hasExtra("pc"));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/** Issue 19.1: a swipe from a paid article the paywall let through to one over the quota asks the paywall. */
	@Test
	public void swipeFromPaidArticleToOneOverTheQuotaAsksThePaywall() throws Exception {
		MainActivity main = AppHost.launchMain().get();
		assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.main_list).getVisibility() == View.VISIBLE));
		for (Page p : main.getDataSource().getSite().pages)
			p.mPaidContent = Page.PaidConentType._true; // the home page paid as well
		paywall(main, "kultur", 0);
		ArticleViewActivity a = ArticleViewActivityTest.open(click(main, "1001")).get();
		ArticleViewActivityTest.swipe(a, 50, 250); // before the first: 1003, category "kultur"
		assertTrue(a.isFinishing());
		assertEquals(main.getAppConf().globalPurchase_aboServiceUrl, shadowOf(main).getNextStartedActivity().getAction());
	}

	/** Issue 19.2: metered model off (the sample's): a paid page's article needs a subscription, which the unpaid user lacks. */
	@Test
	public void paidPageArticleWithoutSubscriptionOpensThePurchaseForm() throws Exception {
		MainActivity main = AppHost.launchMain().get();
		assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.main_list).getVisibility() == View.VISIBLE));
		Intent form = click(main, "1004");
		assertEquals(WebViewIPaperSelectActivity.class.getName(), form.getComponent().getClassName());
		assertTrue(form.hasExtra(WebViewIPaperSelectActivity.EXTRA_EXTERN_PURCHASE_FORM));
		assertEquals("a free page's article opens", "1001", click(main, "1001").getStringExtra(ArticleViewActivity.EXTRA_ART_ID));
	}

	private static void paywall(MainActivity main, String section, int freeArticles) {
		MeteredPaywallUtil.MeteredPaywallConfigData cfg = new MeteredPaywallUtil.MeteredPaywallConfigData();
		cfg.metered_paywall_model = true;
		cfg.meteredPaywallSections = new Hashtable<>();
		MeteredPaywallUtil.MeteredPaywallSection s = new MeteredPaywallUtil.MeteredPaywallSection();
		s.name = section;
		s.trial_period = "1m";
		s.free_articles_until_registration = freeArticles;
		cfg.meteredPaywallSections.put(s.name, s);
		MeteredPaywallUtil.init(main, cfg);
	}

	/** Taps the home row of the article; returns the intent MainActivity starts. */
	private static Intent click(MainActivity main, String articleId) {
		ListView list = main.findViewById(R.id.main_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof Box && ((Box) o).boxData != null && articleId.equals(((Box) o).boxData.getArticleID()))
				list.performItemClick(null, i, i);
		}
		return shadowOf(main).getNextStartedActivity();
	}
}
