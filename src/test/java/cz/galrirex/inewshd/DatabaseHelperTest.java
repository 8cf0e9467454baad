package cz.galrirex.inewshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J41 on a real SQLite database, opened as DataSource opens it (the platform's onCreate/onUpgrade, then updateTables). */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	private static List<String> columns(SQLiteDatabase db, String table) {
		try (Cursor c = db.rawQuery("SELECT * FROM " + table + " WHERE 1=0", null)) {
			return Arrays.asList(c.getColumnNames());
		}
	}

	private static int count(SQLiteDatabase db, String table) {
		try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	private static SQLiteDatabase open(DatabaseHelper h) {
		SQLiteDatabase db = h.getWritableDatabase();
		h.updateTables(db);
		return db;
	}

	/** A new database gets every table and the columns updateTables adds. */
	@Test
	public void newDatabaseHasAllTablesAndAddedColumns() {
		DatabaseHelper h = new DatabaseHelper(ctx);
		SQLiteDatabase db = open(h);
		for (String t : new String[] { "NetCache", "SUPPLEMENTS", "INTERSTITIALS", "DATA", "PURCHASES1", "PDF_TITLES", "PDF_PUBDATES",
				"PDF_PAGEBOXES", "PDF_PAGEBOXES_INFO", "ALL_PURCHASES" })
			assertEquals(t, 0, count(db, t));
		assertTrue(columns(db, "PDF_PAGES").containsAll(Arrays.asList("section", "panosnr", "pagetype")));
		assertTrue(columns(db, "ARTICLES").containsAll(Arrays.asList("html", "articleDate")));
		assertTrue(columns(db, "PDF_EDITIONS").containsAll(Arrays.asList("previewSmall", "previewMedium")));
		assertTrue(columns(db, "PDFINF").contains("downloadDate"));
		assertTrue(columns(db, "PURCHASES2").contains("duration"));
		assertTrue(columns(db, "SUPPLEMENTS").contains("priority"));
		h.close();
	}

	/** A database of an older version is wiped and rebuilt on opening; the purchase tables updateTables made are kept. */
	@Test
	public void olderVersionIsRebuiltKeepingPurchases() {
		DatabaseHelper h = new DatabaseHelper(ctx);
		SQLiteDatabase db = open(h);
		db.execSQL("INSERT INTO ARTICLES (articleID, html) VALUES (?, ?)", new Object[] { "a1", "<p/>" });
		db.execSQL("INSERT INTO PURCHASES2 (name, sku, duration) VALUES (?, ?, ?)", new Object[] { "main", "demo_single", 1 });
		db.setVersion(DatabaseHelper.DbVersion - 1);
		h.close();

		h = new DatabaseHelper(ctx);
		db = open(h);
		assertEquals(DatabaseHelper.DbVersion, db.getVersion());
		assertEquals(0, count(db, "ARTICLES"));
		assertTrue(columns(db, "ARTICLES").contains("html"));
		assertEquals(1, count(db, "PURCHASES2"));
		h.close();
	}
}
