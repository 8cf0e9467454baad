/*
 * Creates and maintains the app's SQLite schema through SQLiteOpenHelper: a network cache keyed by
 * URL, article and PDF catalogue caches, supplements, interstitial ads, a key/value DATA table and
 * purchase records. onCreate builds the core tables and their indexes. onUpgrade runs when
 * DbVersion exceeds the stored version; it drops the tables listed in dropAllTables and calls
 * onCreate again, so their rows are discarded. updateTables is a separate additive pass that
 * probes each table's columns, adds what is missing and creates the purchase tables, or
 * INTERSTITIALS and SUPPLEMENTS, when they are absent. Most errors are caught and logged, not
 * thrown.
 */
package cz.galrirex.inewshd;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.zalrevex.inews.util.LogUtils;

public class DatabaseHelper extends SQLiteOpenHelper implements Constants, IDebug {
	
	public static final String DbName = "inews9.db";
	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, which drops and
	 * rebuilds the tables and empties every cache.
	 */
	public static final int DbVersion = 4;
	

	/**
	 * Nothing is opened here; SQLiteOpenHelper creates or upgrades the file on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	public DatabaseHelper(Context context) {
		super(context, DbName, null, DbVersion);

	}
	


	@Override
	public void onCreate(SQLiteDatabase db) {
		LogUtils.i("DatabaseHelper onCreate()");
		// One try covers every statement, so if one fails the rest are skipped and the error is
		// only logged; onCreate still returns normally and the database is recorded at DbVersion
		// with only the tables made so far.
		try {
			//network cache
			db.execSQL("CREATE TABLE NetCache (url TEXT, cas INTEGER, tier INTEGER, data BLOB);");			
			// At most one NetCache row per url, so a second plain insert of the same url fails
			// instead of adding a duplicate.
			db.execSQL("CREATE UNIQUE INDEX I_NetCache ON NetCache(url);");
			db.execSQL("CREATE INDEX I_NetCache_when ON NetCache(cas);");
			//article cache
			db.execSQL("CREATE TABLE ARTICLES (articleID TEXT, title TEXT, imgtitle TEXT, data TEXT, imageurl TEXT, added INTEGER, media TEXT);");
			db.execSQL("CREATE UNIQUE INDEX I_ARTICLE_ID ON ARTICLES(articleID ASC);");
			
			//cache of basic info about available titles (PDFINF)
			db.execSQL("CREATE TABLE PDFINF (titleID TEXT, pubdateID TEXT, editionID TEXT, titleStr TEXT, pubdateStr TEXT, editionStr TEXT, pubdate INTEGER, downloadState INTEGER, previewSmall TEXT, previewMedium TEXT, href TEXT);");
			// An entry is identified by the triple titleID, pubdateID, editionID, which cannot
			// repeat.
			db.execSQL("CREATE UNIQUE INDEX I_PDFINF_ID ON PDFINF(titleID, pubdateID, editionID);");
			//supplements
			db.execSQL("CREATE TABLE SUPPLEMENTS (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, name TEXT, edition TEXT, "
					+ "publicationDate INTEGER, dateFrom INTEGER, dateTo INTEGER, publicationFrom INTEGER, publicationTo INTEGER, previewSmall TEXT, content TEXT, priority INTEGER" 
					+ ");");
			// IF NOT EXISTS matters because updateTables reruns these statements on databases that
			// may already have these indexes.
			db.execSQL("CREATE INDEX IF NOT EXISTS uuid_idx ON SUPPLEMENTS ( uuid )");
			db.execSQL("CREATE INDEX IF NOT EXISTS name_idx ON SUPPLEMENTS ( name )");
			db.execSQL("CREATE INDEX IF NOT EXISTS edition_idx ON SUPPLEMENTS ( edition )");
			db.execSQL("CREATE INDEX IF NOT EXISTS publicationFrom_idx ON SUPPLEMENTS ( publicationFrom )");
			db.execSQL("CREATE INDEX IF NOT EXISTS publicationTo_idx ON SUPPLEMENTS ( publicationTo )");
			db.execSQL("CREATE INDEX IF NOT EXISTS priority_idx ON SUPPLEMENTS ( priority )");
			//interstitial ads
			db.execSQL("CREATE TABLE INTERSTITIALS (id INTEGER PRIMARY KEY AUTOINCREMENT, pubday TEXT, paper TEXT, edition TEXT, position TEXT, section TEXT, "
					+ "page INTEGER, title TEXT, adid TEXT, landing TEXT, "
					+ "tablet_portrait TEXT, tablet_landscape TEXT, smartphone_portrait TEXT, smartphone_landscape TEXT" 
					+ " );");
			db.execSQL("CREATE INDEX IF NOT EXISTS pubday_idx ON INTERSTITIALS ( pubday )");
			// Index names are schema-wide in SQLite, so this one must differ from SUPPLEMENTS'
			// edition_idx; under IF NOT EXISTS a clash would silently skip it.
			db.execSQL("CREATE INDEX IF NOT EXISTS interstitials_edition_idx ON INTERSTITIALS ( edition )");
			
			//miscellaneous data
			db.execSQL("CREATE TABLE DATA (key TEXT, subkey TEXT, subkey2 TEXT, data TEXT);");			
			// DATA is addressed by key, subkey and subkey2; SQLite treats NULLs in a unique index
			// as distinct, so rows with a null subkey are not deduplicated.
			db.execSQL("CREATE UNIQUE INDEX I_DATA_ID ON DATA(key, subkey, subkey2);");
			
			//purchased products
			db.execSQL("CREATE TABLE PURCHASES1 (name TEXT, date TEXT);");
			// A product name may repeat only with a different date value.
			db.execSQL("CREATE UNIQUE INDEX I_PURCHASES1 ON PURCHASES1(name, date);");
			
			db.execSQL("CREATE TABLE PDF_TITLES (id TEXT, name TEXT, title TEXT, href TEXT);");
			db.execSQL("CREATE TABLE PDF_PUBDATES (titleID TEXT, id TEXT, name TEXT, href TEXT, pubdate INTEGER, flags INTEGER);");
			db.execSQL("CREATE TABLE PDF_EDITIONS (titleID TEXT, pubdateID TEXT, id TEXT, name TEXT, title TEXT, href TEXT);");
			db.execSQL("CREATE TABLE PDF_PAGES (editionID TEXT, id TEXT, name TEXT, pdf_url TEXT, preview TEXT, previewSmall TEXT, pageNo INTEGER, href TEXT);");
			db.execSQL("CREATE TABLE PDF_PAGEBOXES (editionID TEXT, pageID TEXT, uuid TEXT, x INTEGER, y INTEGER, w INTEGER, h INTEGER, type TEXT, media TEXT);");
			db.execSQL("CREATE TABLE PDF_PAGEBOXES_INFO (editionID TEXT, pageID TEXT, pageW INTEGER, pageH INTEGER, boxesCount INTEGER);");
			
			// Each catalogue table is unique on its parent ids plus its own id: pubdates under a
			// title, editions under a title and pubdate, pages and boxes under editionID alone,
			// and one PAGEBOXES_INFO row per page.
			db.execSQL("CREATE UNIQUE INDEX I_PDF_TITLES \tON PDF_TITLES(id);");
			db.execSQL("CREATE UNIQUE INDEX I_PDF_PUBDATES \tON PDF_PUBDATES(titleID, id);");
			db.execSQL("CREATE UNIQUE INDEX I_PDF_EDITIONS \tON PDF_EDITIONS(titleID, pubdateID, id);");
			db.execSQL("CREATE UNIQUE INDEX I_PDF_PAGES \tON PDF_PAGES(editionID, id);");
			db.execSQL("CREATE UNIQUE INDEX I_PDF_PAGEBOXES\tON PDF_PAGEBOXES(editionID, pageID, uuid);");
			db.execSQL("CREATE UNIQUE INDEX I_PDF_PAGEBOXES_INFO\tON PDF_PAGEBOXES_INFO(editionID, pageID);");
				
		} catch (Exception e) {
			LogUtils.e("DatabaseHelper onCreate()", e );
		}
		

	}
	
	
	/**
	 * Drops the thirteen tables onCreate creates, with their indexes; IF EXISTS lets it run on a
	 * partial schema. ALL_PURCHASES and PURCHASES2, made only by updateTables, are not listed, so
	 * they survive. Exceptions propagate to the caller.
	 */
	public void dropAllTables(SQLiteDatabase db) {

		db.execSQL("DROP TABLE IF EXISTS NetCache");
		db.execSQL("DROP TABLE IF EXISTS ARTICLES");
		db.execSQL("DROP TABLE IF EXISTS PDFINF");
		db.execSQL("DROP TABLE IF EXISTS SUPPLEMENTS");
		db.execSQL("DROP TABLE IF EXISTS INTERSTITIALS");
		db.execSQL("DROP TABLE IF EXISTS DATA");
		db.execSQL("DROP TABLE IF EXISTS PURCHASES1");
		db.execSQL("DROP TABLE IF EXISTS PDF_TITLES");
		db.execSQL("DROP TABLE IF EXISTS PDF_PUBDATES");
		db.execSQL("DROP TABLE IF EXISTS PDF_EDITIONS");
		db.execSQL("DROP TABLE IF EXISTS PDF_PAGES");
		db.execSQL("DROP TABLE IF EXISTS PDF_PAGEBOXES");
		db.execSQL("DROP TABLE IF EXISTS PDF_PAGEBOXES_INFO");

		
	}
	
	/**
	 * Ignores oldVersion and newVersion: every upgrade is a full drop and rebuild. If a drop
	 * fails, onCreate is skipped and the error only logged. Columns added by updateTables are not
	 * in onCreate, so they are missing again until updateTables runs.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		LogUtils.i("DatabaseHelper onUpgrade()" );
		try {
			dropAllTables(db);
			LogUtils.i("Tables dropped, calling onCreate()" );
			onCreate(db);
			
		} catch (Exception e) {
			LogUtils.e("DatabaseHelper onUpgrade()", e );
		}
		
	}
	
	/**
	 * Runs one caller-supplied statement after logging its full text; only SQLException is caught,
	 * printed to the stack trace, and the caller gets no sign of failure.
	 */
	public void sqlExec(SQLiteDatabase db, String sql) {
		LogUtils.i("DatabaseHelpersqlExec("+sql+")" );
		try {
			db.execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	

	
	/**
	 * Each block probes one table and adds missing columns with ALTER TABLE ADD, which leaves NULL
	 * in existing rows. Every change is guarded by a column check or IF NOT EXISTS, so the method
	 * can run repeatedly.
	 */
	public void updateTables(SQLiteDatabase db) {
		
		// Steps without their own inner try (PDF_PAGES, ARTICLES, PDF_EDITIONS, PDFINF) share this
		// outer one; for example, if PDF_PAGES is missing, rawQuery throws and every later step is
		// skipped.
		try {
			Cursor qc;
			
			// where 1=0 returns no rows, but the cursor still lists the table's columns, so
			// getColumnIndex returns -1 for a column the table lacks.
			qc = db.rawQuery("select * from PDF_PAGES where 1=0", null);
			if ( qc.getColumnIndex("section") < 0)
				db.execSQL("ALTER TABLE PDF_PAGES ADD section TEXT");
			if ( qc.getColumnIndex("panosnr") < 0)
				db.execSQL("ALTER TABLE PDF_PAGES ADD panosnr INTEGER");
			if ( qc.getColumnIndex("pagetype") < 0)
				db.execSQL("ALTER TABLE PDF_PAGES ADD pagetype TEXT");
			qc.close();
				
			
			qc = db.rawQuery("select * from ARTICLES where 1=0", null);
			if ( qc.getColumnIndex("html") < 0)
				db.execSQL("ALTER TABLE ARTICLES ADD html TEXT");
			
			if ( qc.getColumnIndex("articleDate") < 0)
				db.execSQL("ALTER TABLE ARTICLES ADD articleDate INTEGER");
			qc.close();
			
			try {
				// When ALL_PURCHASES does not exist the query throws, and the catch below creates
				// it.
				qc = db.rawQuery("select * from ALL_PURCHASES where 1=0", null);
				if ( qc.getColumnIndex("name") < 0)
					db.execSQL("CREATE TABLE ALL_PURCHASES (name TEXT, date TEXT, purchase_date TEXT);");
				else {
					// A table lacking purchase_date is dropped and recreated, so its existing rows
					// are lost rather than migrated.
					if ( qc.getColumnIndex("purchase_date") < 0){
						db.execSQL("DROP TABLE ALL_PURCHASES;");
						db.execSQL("CREATE TABLE ALL_PURCHASES (name TEXT, date TEXT, purchase_date TEXT);");
					}
				}
				qc.close();
			} catch (Exception e2) {
				try {
					db.execSQL("CREATE TABLE ALL_PURCHASES (name TEXT, date TEXT, purchase_date TEXT);");  //create
				} catch (Exception e3) {
					LogUtils.i("error create table ALL_PURCHASES");
				}
			}

			try {
				// Same pattern as ALL_PURCHASES: a missing table is created in the catch, and one
				// without duration is rebuilt empty.
				qc = db.rawQuery("select * from PURCHASES2 where 1=0", null);
				if ( qc.getColumnIndex("name") < 0)
					db.execSQL("CREATE TABLE PURCHASES2 (name TEXT, date TEXT, itemID TEXT, sku TEXT, type INTEGER, duration INTEGER);");
				else {
					if ( qc.getColumnIndex("duration") < 0){
						db.execSQL("DROP TABLE PURCHASES2;");
						db.execSQL("CREATE TABLE PURCHASES2 (name TEXT, date TEXT, itemID TEXT, sku TEXT, type INTEGER, duration INTEGER);");
					}
				}
				qc.close();
			} catch (Exception e2) {
				try {
					db.execSQL("CREATE TABLE PURCHASES2 (name TEXT, date TEXT, itemID TEXT, sku TEXT, type INTEGER, duration INTEGER);");  //create
				} catch (Exception e3) {
					LogUtils.i("error create table PURCHASES2");
				}
			}  
			
			try {
				qc = db.rawQuery("select * from INTERSTITIALS where 1=0", null);
				if ( qc.getColumnIndex("edition") < 0)
					db.execSQL("ALTER TABLE INTERSTITIALS ADD edition INTEGER");
				qc.close();
				// Databases created while this index shared SUPPLEMENTS' name edition_idx lack it.
				db.execSQL("CREATE INDEX IF NOT EXISTS interstitials_edition_idx ON INTERSTITIALS ( edition )");
			} catch (Exception e2) {
				// Reached when the probe or the ALTER throws, for example if INTERSTITIALS does
				// not exist; it recreates the table and its indexes as onCreate does.
				try {
					db.execSQL("CREATE TABLE INTERSTITIALS (id INTEGER PRIMARY KEY AUTOINCREMENT, pubday TEXT, paper TEXT, edition TEXT, position TEXT, section TEXT, "
							+ "page INTEGER, title TEXT, adid TEXT, landing TEXT, "
							+ "tablet_portrait TEXT, tablet_landscape TEXT, smartphone_portrait TEXT, smartphone_landscape TEXT" 
							+ " );");
					db.execSQL("CREATE INDEX IF NOT EXISTS pubday_idx ON INTERSTITIALS ( pubday )");
					db.execSQL("CREATE INDEX IF NOT EXISTS interstitials_edition_idx ON INTERSTITIALS ( edition )");
					
				} catch (Exception e3) {
					LogUtils.i("error create table INTERSTITIALS");
				}
			}
			
			try {
				qc = db.rawQuery("select * from SUPPLEMENTS where 1=0", null);
				if ( qc.getColumnIndex("priority") < 0)
					db.execSQL("ALTER TABLE SUPPLEMENTS ADD priority INTEGER");
				qc.close();
			} catch (Exception e2) {
				try {
					// Duplicates onCreate's SUPPLEMENTS statements, so a schema change there needs
					// the same change here.
					db.execSQL("CREATE TABLE SUPPLEMENTS (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, name TEXT, edition TEXT, "
							+ "publicationDate INTEGER, dateFrom INTEGER, dateTo INTEGER, publicationFrom INTEGER, publicationTo INTEGER, previewSmall TEXT, content TEXT, priority INTEGER" 
							+ ");");
					db.execSQL("CREATE INDEX IF NOT EXISTS uuid_idx ON SUPPLEMENTS ( uuid )");
					db.execSQL("CREATE INDEX IF NOT EXISTS name_idx ON SUPPLEMENTS ( name )");
					db.execSQL("CREATE INDEX IF NOT EXISTS edition_idx ON SUPPLEMENTS ( edition )");
					db.execSQL("CREATE INDEX IF NOT EXISTS publicationFrom_idx ON SUPPLEMENTS ( publicationFrom )");
					db.execSQL("CREATE INDEX IF NOT EXISTS publicationTo_idx ON SUPPLEMENTS ( publicationTo )");
					db.execSQL("CREATE INDEX IF NOT EXISTS priority_idx ON SUPPLEMENTS ( priority )");
				} catch (Exception e3) {
					LogUtils.i("error create table SUPPLEMENTS");
				}
			}
			
			qc = db.rawQuery("select * from PDF_EDITIONS where 1=0", null);
			if ( qc.getColumnIndex("previewSmall") < 0)
				db.execSQL("ALTER TABLE PDF_EDITIONS ADD previewSmall TEXT");
			if ( qc.getColumnIndex("previewMedium") < 0)
				db.execSQL("ALTER TABLE PDF_EDITIONS add previewMedium TEXT");
			qc.close();
			
			
			qc = db.rawQuery("select * from PDFINF where 1=0", null);
			if ( qc.getColumnIndex("downloadDate") < 0)
				db.execSQL("ALTER TABLE PDFINF ADD downloadDate INTEGER");
			
			qc.close();
		} catch (Exception e) {
			LogUtils.e("error update tables", e);
		}
		
	}
	
	
}
