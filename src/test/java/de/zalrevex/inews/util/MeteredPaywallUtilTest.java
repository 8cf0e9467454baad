/*
 * Tests the metered paywall both through MainActivity, whose list clicks and
 * isDynamicContentAvailable ask it before a paid article opens, and directly through
 * consumeArticle and isArticleReadable. The configuration and user data are static fields of
 * MeteredPaywallUtil that init fills and keeps in the MeteredPaywallUserData preferences, so
 * paywallOff replaces both after every test and a test reading saved state calls init again.
 * Sections come from config and section and are keyed by category name; articles come from article
 * with only an id and a category.
 */
package de.zalrevex.inews.util;

import static de.zalrevex.inews.util.MeteredPaywallUtil.DynamicContentAccess.no;
import static de.zalrevex.inews.util.MeteredPaywallUtil.DynamicContentAccess.register;
import static de.zalrevex.inews.util.MeteredPaywallUtil.DynamicContentAccess.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import cz.galrirex.inewshd.AppHost;
import cz.galrirex.inewshd.ArticleViewActivity;
import cz.galrirex.inewshd.MainActivity;
import cz.galrirex.inewshd.R;
import cz.galrirex.inewshd.WebViewIPaperSelectActivity;

import inews.model.Box;
import inews.model.QueryData;

import java.util.Calendar;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The metered paywall: MainActivity asking it before a paid article opens, and the rules of the
 * free-article quota (per longest category, registration, rights, trial period, stored state).
 */
@RunWith(RobolectricTestRunner.class)
public class MeteredPaywallUtilTest {

	/**
	 * The application context is enough for init and the preferences when no activity is needed.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void paywallOff() {
		// Replacing both static objects switches the model off for the next test, because a fresh
		// config has not had metered_paywall_model set.
		MeteredPaywallUtil.meteredPaywallConfigData = new MeteredPaywallUtil.MeteredPaywallConfigData();
		MeteredPaywallUtil.meteredPaywallUserData = new MeteredPaywallUtil.MeteredPaywallUserData();
	}

	@Test
	public void paidHomeArticleOpensWithinQuotaAndAsksPurchaseBeyond() throws Exception {
		MainActivity main = AppHost.launchMain().get();
		// One free read before registration on "lokales" with a month trial; the first click on
		// article 1004 spends it and opens the article screen.
		MeteredPaywallUtil.init(main, config(section("lokales", "1m", 1, 0))); // as MainActivity.onDataReady does

		Intent article = clickHomeArticle(main, "1004"); // on the paid page "lokales"
		assertEquals(ArticleViewActivity.class.getName(), article.getComponent().getClassName());
		assertFalse("the article screen checks again", article.hasExtra(ArticleViewActivity.EXTRA_Payment_Checked));

		MeteredPaywallUtil.reset(main); // no reads kept; the configuration stays
		// With the reads cleared and a quota of zero, the same click opens the external purchase
		// form at the app's subscription service URL instead.
		MeteredPaywallUtil.init(main, config(section("lokales", "1m", 0, 0)));
		Intent form = clickHomeArticle(main, "1004");
		assertEquals(WebViewIPaperSelectActivity.class.getName(), form.getComponent().getClassName());
		assertEquals(main.getAppConf().globalPurchase_aboServiceUrl, form.getAction());
		assertTrue(form.hasExtra(WebViewIPaperSelectActivity.EXTRA_EXTERN_PURCHASE_FORM));
	}

	/** Issue 19.3: the right a site box names (config &lt;right&gt;) comes before the quota. */
	@Test
	public void boxRightFreeReadsPastTheQuotaPurchaseNever() throws Exception {
		MainActivity main = AppHost.launchMain().get();
		// The order of calls matters: 1002 comes first to show a purchase right is refused while
		// the quota is still unused, and 1001 comes last to show a free right ignores the spent
		// quota.
		MeteredPaywallUtil.init(main, config(section("", "1m", 1, 0))); // one free article in every category
		assertEquals("\"plus\" (purchase), within the quota", no, main.isDynamicContentAvailable(true, box(main, "1002")));
		assertEquals(yes, main.isDynamicContentAvailable(true, box(main, "1003")));
		assertEquals("quota used", no, main.isDynamicContentAvailable(true, box(main, "1004")));
		assertEquals("\"frei\" (free), past the quota", yes, main.isDynamicContentAvailable(true, box(main, "1001")));
	}

	/**
	 * Looks the article up by id in the DataSource's cached query data.
	 */
	private static QueryData box(MainActivity main, String id) {
		return main.getDataSource().getCachedQueryData(id);
	}

	@Test
	public void quotaCountsPerLongestCategoryAndIsKeptAcrossStarts() {
		// "sport" allows two reads before registration and one after; "sport/fussball" allows one
		// before and none after. An article counts in the longest section name its category begins
		// with.
		MeteredPaywallUtil.MeteredPaywallConfigData cfg = config(section("sport", "1m", 2, 1), section("sport/fussball", "1m", 1, 0));
		MeteredPaywallUtil.init(ctx, cfg);

		// s1 from "sport/tennis" and s2 use the two sport reads; s3 is the third, so it gets
		// register, and asking isArticleReadable again gives the same answer without counting.
		assertEquals(yes, MeteredPaywallUtil.consumeArticle(ctx, article("s1", "sport/tennis")));
		assertEquals(yes, MeteredPaywallUtil.consumeArticle(ctx, article("s2", "sport")));
		assertEquals(register, MeteredPaywallUtil.consumeArticle(ctx, article("s3", "sport")));
		assertEquals(register, MeteredPaywallUtil.isArticleReadable(article("s3", "sport")));
		// An article already read stays readable without using the quota again.
		assertEquals("already read", yes, MeteredPaywallUtil.consumeArticle(ctx, article("s1", "sport/tennis")));
		MeteredPaywallUtil.setRegistered(ctx, true);
		// Registered, the one read allowed after registration goes to s3, so s4 is refused: two
		// plus one reads in all.
		assertEquals(yes, MeteredPaywallUtil.consumeArticle(ctx, article("s3", "sport")));
		assertEquals(no, MeteredPaywallUtil.consumeArticle(ctx, article("s4", "sport")));

		// f1 counts against "sport/fussball", not "sport", so it uses that section's single read
		// and f2 is refused; "kultur" matches no section.
		assertEquals(yes, MeteredPaywallUtil.consumeArticle(ctx, article("f1", "sport/fussball/liga")));
		assertEquals(no, MeteredPaywallUtil.consumeArticle(ctx, article("f2", "sport/fussball")));
		assertEquals("no section", yes, MeteredPaywallUtil.consumeArticle(ctx, article("k1", "kultur")));

		QueryData free = article("s5", "sport"), bought = article("k2", "kultur"), gift = article("s6", "sport");
		free.rightType = MeteredPaywallUtil.MeteredPaywallRight.RightType.free;
		bought.rightType = MeteredPaywallUtil.MeteredPaywallRight.RightType.purchase;
		gift.freeOfCharge = true;
		// A free right and freeOfCharge open sport articles past the spent quota, while a purchase
		// right refuses even in "kultur", which has no section.
		assertEquals(yes, MeteredPaywallUtil.consumeArticle(ctx, free));
		assertEquals(no, MeteredPaywallUtil.consumeArticle(ctx, bought));
		assertEquals(yes, MeteredPaywallUtil.consumeArticle(ctx, gift));

		MeteredPaywallUtil.init(ctx, cfg); // next start: all read back from the preferences
		assertTrue(MeteredPaywallUtil.meteredPaywallUserData.isRegistered);
		// Unlike reset, init with the same configuration keeps the saved reads, so s2 stays
		// readable while new sport and fussball articles are refused.
		assertEquals(yes, MeteredPaywallUtil.isArticleReadable(article("s2", "sport")));
		assertEquals(no, MeteredPaywallUtil.isArticleReadable(article("s7", "sport")));
		assertEquals(no, MeteredPaywallUtil.isArticleReadable(article("f3", "sport/fussball")));
	}

	@Test
	public void trialPeriodEndsAsConfiguredAndFreesTheQuotaAfter() {
		MeteredPaywallUtil.init(ctx, config(section("a", "m", 1, 0), section("b", "2w", 1, 0), section("c", "90s", 1, 0)));
		long before = System.currentTimeMillis();
		for (String cat : new String[] { "a", "b", "c" })
			assertEquals(yes, MeteredPaywallUtil.consumeArticle(ctx, article(cat + "1", cat)));
		// Each section is stored under "DATA:" plus its category as one string split by ';'.
		SharedPreferences sp = ctx.getSharedPreferences("MeteredPaywallUserData", Context.MODE_PRIVATE);
		Calendar day = Calendar.getInstance();
		day.setTime(CommonUtils.getDateForMidnight(null));
		day.add(Calendar.DAY_OF_MONTH, 14);
		// Today's midnight plus 14 days, minus 1000 ms: the trial ends at the last second before
		// that midnight.
		assertEquals("two weeks from midnight", day.getTimeInMillis() - 1000, trialEnd(sp, "b"));
		day.add(Calendar.DAY_OF_MONTH, -14);
		day.set(Calendar.DAY_OF_MONTH, 1);
		day.add(Calendar.MONTH, 1);
		// Back to today's midnight, then to the first of next month; one second less is the last
		// second of this month.
		assertEquals("end of this month", day.getTimeInMillis() - 1000, trialEnd(sp, "a"));
		long c = trialEnd(sp, "c");
		// The end comes from the clock at the read, so it lies between the time taken before the
		// reads and now, each plus 90000 ms.
		assertTrue("90 s from the first read", c >= before + 90000 && c <= System.currentTimeMillis() + 90000);
		// The single free read of "b" is spent and its trial still runs, so b2 is refused.
		assertEquals(no, MeteredPaywallUtil.consumeArticle(ctx, article("b2", "b")));

		// The trial of "b" began three weeks ago: at the next start it has run out and the quota is free again.
		long start = System.currentTimeMillis() - 21L * 24 * 3600 * 1000;
		// The fields are category, reads, trial start and trial end; start is 21 days back and the
		// end one ms later, so the trial is long over.
		sp.edit().putString("DATA:b", "b;1;" + start + ";" + (start + 1)).commit();
		// init with only "b" configured frees the expired quota, letting b2 through, and removes
		// the stored entry of "a", which is no longer a section.
		MeteredPaywallUtil.init(ctx, config(section("b", "2w", 1, 0)));
		assertEquals(yes, MeteredPaywallUtil.consumeArticle(ctx, article("b2", "b")));
		assertNull("section no longer configured", sp.getString("DATA:a", null));
	}

	private static long trialEnd(SharedPreferences sp, String category) {
		// Field 3 is the trial end in ms; a missing entry splits into one empty field, so index 3
		// throws.
		return Long.parseLong(sp.getString("DATA:" + category, "").split(";")[3]);
	}

	/** Clicks the article's row in MainActivity's home list; returns the screen it starts. */
	private static Intent clickHomeArticle(MainActivity main, String articleId) {
		ListView list = main.findViewById(R.id.main_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			// Only Box rows with box data hold an article; the click passes no view and uses the
			// position as row id.
			if (row instanceof Box && ((Box) row).boxData != null && articleId.equals(((Box) row).boxData.getArticleID())) {
				list.performItemClick(null, i, i);
				// The intent MainActivity started for this click, or null if it started none.
				return shadowOf(main).getNextStartedActivity();
			}
		}
		throw new AssertionError("no home row " + articleId);
	}

	private static QueryData article(String id, String category) {
		QueryData qd = new QueryData();
		qd.nodeXmlId = id;
		qd.storyCategory = category;
		return qd;
	}

	private static MeteredPaywallUtil.MeteredPaywallSection section(String name, String trial, int untilRegistration, int untilPurchase) {
		MeteredPaywallUtil.MeteredPaywallSection s = new MeteredPaywallUtil.MeteredPaywallSection();
		s.name = name;
		s.trial_period = trial;
		// untilRegistration counts the free reads before registration and untilPurchase the
		// further reads allowed once registered.
		s.free_articles_until_registration = untilRegistration;
		s.free_articles_until_purchase = untilPurchase;
		return s;
	}

	private static MeteredPaywallUtil.MeteredPaywallConfigData config(MeteredPaywallUtil.MeteredPaywallSection... sections) {
		MeteredPaywallUtil.MeteredPaywallConfigData c = new MeteredPaywallUtil.MeteredPaywallConfigData();
		c.metered_paywall_model = true;
		c.meteredPaywallSections = new Hashtable<>();
		for (MeteredPaywallUtil.MeteredPaywallSection s : sections)
			c.meteredPaywallSections.put(s.name, s);
		return c;
	}
}
