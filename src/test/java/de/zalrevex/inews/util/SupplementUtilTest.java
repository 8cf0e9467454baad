/*
 * Loads supplement feeds through SupplementUtil.parseSupplementXml and checks what its static
 * queries return. The first test parses the configured new-format feed into the SUPPLEMENTS table
 * by sales edition. It then adds an expired row straight into the table, and parses a two-entry
 * feed served by a local HttpServer. The second test parses a legacy Atom feed and queries the
 * in-memory list by issue. Where a launched activity exists, parsing runs through
 * GlobalPurchaseUtilTest.offMain. The shared AppConfig's baseURL is swapped for the served port
 * and restored in finally.
 */
package de.zalrevex.inews.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import com.sun.net.httpserver.HttpServer;

import cz.galrirex.inewshd.AppHost;
import cz.galrirex.inewshd.DatabaseHelper;
import cz.galrirex.inewshd.MainActivity;

import inews.model.AppConfig;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Supplements: both feed forms loaded, then the queries the viewer makes. */
@RunWith(RobolectricTestRunner.class)
public class SupplementUtilTest {

	private static final long MAR_5 = 1709636400000L; // 2024-03-05 12:00 +0100

	@Test
	public void configuredFeedStoredPerSalesEditionAndQueried() throws Exception {
		ActivityController<MainActivity> c = AppHost.launchMain();
		MainActivity a = c.get();
		AppConfig cfg = a.getAppConf();
		assertTrue(cfg.supplementsNewFormat);
		for (int i = 0; i < 2; i++) // a second load replaces the rows, it does not add to them
			GlobalPurchaseUtilTest.offMain(() -> {
				new SupplementUtil().parseSupplementXml(a, cfg.supplementsUrl, true, "2024-03-02");
				return null;
			});

		// The query takes a sales edition and an instant; a row is listed only once that instant
		// has reached its publicationFrom, as the check one millisecond earlier below shows.
		List<Supplement> now = SupplementUtil.getSupplements(a, "main", MAR_5);
		assertEquals(2, now.size());
		Supplement s = now.get(0); // highest priority first
		assertEquals("Reisejournal", s.name);
		assertEquals("sup-0001", s.uuid);
		assertEquals("main", s.issue);
		assertEquals(2, s.priority);
		assertEquals("http://127.0.0.1:8765/content/images/supplement1.png", s.previewUrl);
		assertEquals("http://127.0.0.1:8765/content/epaper/demo/20240302/main/page1.pdf", s.contentUrl);
		// The publishing date lies exactly one day after publicationFrom: 1709334000000 −
		// 1709247600000 = 86400000 ms.
		assertEquals(1709334000000L, s.publishingDate.getTime());
		assertEquals(1709247600000L, s.publicationFrom);
		// One millisecond before publicationFrom nothing is listed, so the window's lower edge
		// lies between these two instants.
		assertTrue(SupplementUtil.getSupplements(a, "main", 1709247599999L).isEmpty());
		assertTrue(SupplementUtil.getSupplements(a, "extra", MAR_5).isEmpty());
		// Without an instant the query lists every row of the edition, here the same two.
		assertEquals(2, SupplementUtil.getSupplements(a, "main").size());

		// All rows: one past its validity is not listed, and deleted.
		ContentValues old = new ContentValues();
		old.put("uuid", "sup-old");
		old.put("name", "Alt");
		old.put("edition", "main");
		old.put("dateFrom", 0L);
		old.put("dateTo", 1000L);
		// Written straight into the table, with dateTo 1000 ms after the epoch, so its validity
		// ended long before the query runs.
		new DatabaseHelper(a).getWritableDatabase().insert("SUPPLEMENTS", null, old);
		// The all-rows query still returns two, so the expired row is left out; the count below
		// shows the query also deleted it from the table.
		assertEquals(2, SupplementUtil.getSupplements(a).size());
		assertEquals(0, DatabaseUtils.queryNumEntries(new DatabaseHelper(a).getReadableDatabase(), "SUPPLEMENTS", "uuid='sup-old'"));

		// An entry whose publishing date has another form is stored without it, the entries after it still are (issue 26.9).
		String sup = "<supplement id='%s' longEdition='%s' publicationDay='%s' validFrom='2024-03-01T00:00:00.000+0100' validTo='2099-12-31T23:59:59.000+0100'><salesEditions>"
				+ "<salesEdition edition='extra' publicationFrom='2024-03-01T00:00:00.000+0100' publicationTo='2099-12-31T23:59:59.000+0100'/></salesEditions></supplement>";
		// Both entries go to the "extra" edition; B's publicationDay has the full timestamp form
		// instead of a plain date, so two rows found later mean that entry was not dropped.
		byte[] feed = ("<supplements>" + String.format(sup, "sup-a", "A", "2024-03-02") + String.format(sup, "sup-b", "B", "2024-03-02T00:00:00.000+0100")
				+ "</supplements>").getBytes("UTF-8");
		HttpServer server = serve(feed);
		String base = cfg.baseURL;
		try {
			// The feed is given as a path, and the test relies on parseSupplementXml resolving it
			// against cfg.baseURL; cfg is the activity's live config, hence the restore in
			// finally.
			cfg.baseURL = "http://127.0.0.1:" + server.getAddress().getPort();
			GlobalPurchaseUtilTest.offMain(() -> {
				new SupplementUtil().parseSupplementXml(a, "/f/s.xml?app=demo", true, "2024-03-02");
				return null;
			});
		} finally {
			cfg.baseURL = base;
			// A delay of 0 stops the server at once without waiting for open exchanges.
			server.stop(0);
		}
		assertEquals(2, SupplementUtil.getSupplements(a, "extra").size());
		// Drives the activity through the rest of its lifecycle so it does not outlive the test.
		c.pause().stop().destroy();
	}

	@Test
	public void legacyFeedKeptInMemoryByIssue() throws Exception {
		// One Atom entry: the alternate link becomes the content URL, the enclosure the preview,
		// and the Issues list names "main" and an empty id.
		byte[] feed = ("<feed xmlns='http://www.w3.org/2005/Atom'><title>x</title><entry><title>Garten</title>"
				+ "<published>2024-03-01T06:00:00Z</published><link rel='alternate' href='http://h/g.pdf'/>"
				+ "<link rel='enclosure' href='http://h/g.png?a=1&amp;b=2'/><Issues><Issue><id>main</id></Issue><Issue><id></id></Issue></Issues>"
				+ "</entry></feed>").getBytes("UTF-8");
		HttpServer server = serve(feed);
		try {
			// Built but not started; it only serves as the context for parsing, which runs on this
			// thread.
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
			new SupplementUtil().parseSupplementXml(activity, "http://127.0.0.1:" + server.getAddress().getPort() + "/f/s.xml", false, "2024-03-02");
		} finally {
			server.stop(0);
		}
		// These query overloads take no context and read the in-memory list the legacy parse
		// filled.
		Supplement s = SupplementUtil.getSupplements("main").get(0);
		assertEquals("Garten", s.name);
		assertEquals("http://h/g.pdf", s.contentUrl);
		// The escaped &amp; comes back as & and a further x parameter is appended, so only the
		// prefix is fixed.
		assertTrue(s.previewUrl, s.previewUrl.startsWith("http://h/g.png?a=1&b=2&x="));
		assertEquals(1709272800000L, s.publishingDate.getTime());
		// The empty Issue id is not kept, leaving only "main".
		assertEquals(1, s.issues.size());
		assertEquals(1, SupplementUtil.getSupplements("main", new Date(1709272800000L)).size());
		// The entry is listed from its published instant on; one millisecond earlier it is not.
		assertTrue("published later than the day", SupplementUtil.getSupplements("main", new Date(1709272799999L)).isEmpty());
		assertTrue(SupplementUtil.getSupplements("extra").isEmpty());
	}

	/** Serves the feed on a free port of this machine. */
	private static HttpServer serve(byte[] feed) throws Exception {
		// Port 0 lets the system pick a free port, read back through getAddress; a backlog of 0
		// uses the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets the same 200 response with the exact feed length, so the query string of
		// the requested URL does not matter.
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, feed.length);
			ex.getResponseBody().write(feed);
			ex.close();
		});
		server.start();
		return server;
	}
}
