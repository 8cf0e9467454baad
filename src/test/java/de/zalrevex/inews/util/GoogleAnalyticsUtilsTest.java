/*
 * Checks which analytics events GoogleAnalyticsUtils decides to send by reading its log lines
 * under its own tag and keeping those that start with "Firebase send". The list only grows during
 * the test, so positions count every send logged so far, including the report of each call.
 */
package de.zalrevex.inews.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import inews.model.QueryData;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Analytics events with the real FirebaseAnalytics (it accepts them and sends nothing here): what
 * GoogleAnalyticsUtils decides to send, as it reports it before handing the event on.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsUtilsTest {

	/**
	 * ShadowLog keeps every log call made in the test, so this returns the whole history under
	 * that tag, not just the latest call.
	 */
	private static List<String> sent() {
		return ShadowLog.getLogsForTag("GoogleAnalyticsUtils").stream().map(l -> l.msg)
				.filter(m -> m.startsWith("Firebase send")).collect(Collectors.toList());
	}

	@Test
	public void eventsChosenByKindAndShortArticleVisitsDropped() {
		Context ctx = RuntimeEnvironment.getApplication();
		QueryData q = new QueryData();
		q.title = "Radweg";
		q.nodeXmlId = "1001";
		GoogleAnalyticsUtils.sendArticleHit(ctx, q, 1);
		// A visit of 1 logs only the report of the call itself; with 7 the article page hit
		// follows that report.
		assertEquals(1, sent().size()); // only the call is reported; no article event
		GoogleAnalyticsUtils.sendArticleHit(ctx, q, 7);
		GoogleAnalyticsUtils.sendOpen(ctx, "Beilagen", "Reisejournal", "sup-0001");
		GoogleAnalyticsUtils.sendOpen(ctx, "edition", "main", "20240302");
		GoogleAnalyticsUtils.sendContentPageHit(ctx, null);
		GoogleAnalyticsUtils.sendShareClickHit(ctx, "article", "1001");
		List<String> sent = sent();
		// Six lines: two sendArticleHit call reports, the article page hit, the two opens and the
		// share; sendContentPageHit with null adds none.
		assertEquals(6, sent.size());
		assertEquals("Firebase sendPageHit PageHitTypes: article name: Radweg id: 1001 valueName: null value:7", sent.get(2));
		assertEquals("Firebase sendOpen kind: Beilagen supplement_title: Reisejournal supplement_id: sup-0001", sent.get(3));
		assertEquals("Firebase sendOpen kind: edition edition_name: main edition_publication: 20240302", sent.get(4));
		assertEquals("Firebase sendShareClickHit event: share sharetype: article shareid: 1001", sent.get(5));
		try {
			// A null zone tag makes sendAdwebHit throw NullPointerException, which the test
			// requires.
			GoogleAnalyticsUtils.sendAdwebHit(ctx, "http://ad", null);
			fail("an ad hit needs its zone tag");
		} catch (NullPointerException expected) {
		}
	}
}
