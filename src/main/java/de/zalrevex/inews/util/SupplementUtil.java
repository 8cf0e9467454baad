/*
 * Loads supplement feeds in two formats and answers lookups on them. The new-format XML is read
 * into SupplementsPOJO and written to the SQLite SUPPLEMENTS table, one row per supplement and
 * sales edition, with its timestamps stored as epoch milliseconds. The legacy feed is turned into
 * Supplement objects kept only in the static supplementList. The database overloads of
 * getSupplements read rows back by column position and filter by edition and date windows, while
 * the other overloads filter the static list by issue id. onResponse is a second write path for
 * the new format and depends on fields that parseSupplementXml sets.
 */
package de.zalrevex.inews.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tickaroo.tikxml.TikXml;
import com.tickaroo.tikxml.retrofit.TikXmlConverterFactory;

import cz.galrirex.inewshd.DatabaseHelper;
import cz.galrirex.inewshd.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Serves both as the owner of the synchronous fetch in parseSupplementXml and as a Retrofit
 * callback whose onResponse writes the same table.
 */
public class SupplementUtil implements Callback<SupplementsPOJO> {

    /**
     * mContext and mPublicationDay are set by parseSupplementXml and read by onResponse, so
     * onResponse needs an earlier parseSupplementXml call on this instance; until then both are
     * null.
     */
    private Context mContext;
    private String mPublicationDay;
    /**
     * Static and replaced by each legacy feed that is loaded. The static lookups only see the
     * latest legacy feed; offline, a failed fetch and an isInewsNew call keep it.
     */
    private static ArrayList<Supplement> supplementList;

    /**
     * Fetches one feed synchronously on the calling thread. With isInewsNew the new-format XML is
     * stored in SUPPLEMENTS; otherwise the legacy feed replaces supplementList. Without a network
     * connection nothing is fetched and earlier data stays. Errors are logged and swallowed, so
     * the caller cannot tell whether anything was stored.
     */
    public void parseSupplementXml(final MainActivity context, String URL, final boolean isInewsNew, final String publicationDay) {
        mContext = context;
        mPublicationDay = publicationDay;

        try {
            if (AndroidUtils.isNetworkConnected(context)) { // update feed

                if (isInewsNew) {

                    // Ensures a pubday placeholder, then drops the edition parameter and fills in
                    // the day. For example, "api/supp?app=1&edition=%EDITION%" becomes
                    // "api/supp?app=1&pubday=<day>".
                    if (!URL.contains("%PUBDAY%")) {
                        URL += "&pubday=%PUBDAY%";
                    }
                    String url_parsed = URL.replace("&edition=%EDITION%", "").replace("%PUBDAY%", publicationDay);
                    LogUtils.i("Supplement: parsed " + url_parsed);

                    OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

                    // With exceptionOnUnreadXml off, elements and attributes that the model
                    // classes do not map are skipped instead of failing the parse.
                    TikXml tikXml = new TikXml.Builder().exceptionOnUnreadXml(false).build();
                    // The base is the app's baseURL plus URL up to and including its last slash,
                    // since Retrofit requires a base ending in '/'. If URL has no slash,
                    // lastIndexOf gives -1 and the base is baseURL alone.
                    Retrofit retrofit = new Retrofit.Builder()
                            .baseUrl(context.getAppConf().baseURL + URL.substring(0, URL.lastIndexOf("/") + 1))
                            .addConverterFactory(TikXmlConverterFactory.create(tikXml))
                            .client(httpClient.build())
                            .build();

                    SupplementAPI apiService = retrofit.create(SupplementAPI.class);
                    Call<SupplementsPOJO> call = apiService.loadSupplements(url_parsed, true);

                    try {

                        // execute blocks until the response arrives. Any exception from here on,
                        // including runtime ones in the loop below, goes to the catch at the end
                        // and stops the remaining inserts.
                        Response<SupplementsPOJO> response = call.execute();

                        if (response.isSuccessful()) {
                            SupplementsPOJO supplementsPOJO = response.body();
                            SQLiteDatabase db = new DatabaseHelper(mContext).getWritableDatabase();

                            // Z takes a numeric zone offset such as +0100, so each timestamp
                            // string fixes its own instant regardless of the device zone.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());

                            for (SupplementPOJO supplementPOJO : supplementsPOJO.supplements) {
                                System.out.println("Title: " + supplementPOJO.name + " Link: " + supplementPOJO.publishingDate);

                                // Writes one row per supplement and sales edition, so a supplement
                                // sold in three editions gives three rows with the same uuid and
                                // name.
                                for (SalesEdition s : supplementPOJO.salesEditions) {
                                    LogUtils.i("Supplement: in XML " + supplementPOJO.uuid + " with " + supplementPOJO.name + " for " + s.edition);

                                    ContentValues args = new ContentValues();
                                    args.put("uuid", supplementPOJO.uuid);
                                    args.put("name", supplementPOJO.name);
                                    args.put("edition", s.edition);

                                    try {
                                        // A date that fails to parse only leaves its column out of
                                        // args; the row is still written.
                                        args.put("publicationDate", Objects.requireNonNull(sdf.parse(supplementPOJO.publishingDate)).getTime());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        args.put("publicationFrom", Objects.requireNonNull(sdf.parse(s.publicationFrom)).getTime());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        args.put("publicationTo", Objects.requireNonNull(sdf.parse(s.publicationTo)).getTime());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        args.put("dateFrom", Objects.requireNonNull(sdf.parse(supplementPOJO.dateFrom)).getTime());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        args.put("dateTo", Objects.requireNonNull(sdf.parse(supplementPOJO.dateTo)).getTime());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    args.put("previewSmall", supplementPOJO.previewUrl);
                                    args.put("content", supplementPOJO.contentUrl);
                                    args.put("priority", supplementPOJO.priority);

                                    // Removes any earlier row for the same name, uuid, edition and
                                    // publication instant. A re-fetch then replaces the row
                                    // instead of duplicating it; a row without a parsed date
                                    // matches none.
                                    db.execSQL("DELETE FROM SUPPLEMENTS WHERE name=? AND uuid=? AND edition=? AND publicationDate=?", new String[]{supplementPOJO.name, supplementPOJO.uuid, s.edition, args.getAsString("publicationDate")});

                                    // CONFLICT_REPLACE makes a row that breaks a uniqueness
                                    // constraint of the table replace the old row instead of
                                    // failing the insert.
                                    db.insertWithOnConflict("SUPPLEMENTS", null, args, SQLiteDatabase.CONFLICT_REPLACE);
                                }
                            }
                            db.close();
                        } else {
                            // A non-2xx response is only printed; the stored rows stay as they
                            // were.
                            System.out.println(response.errorBody());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

                    TikXml tikXml = new TikXml.Builder().exceptionOnUnreadXml(false).build();
                    // The legacy URL is used whole: its part up to the last slash is the base,
                    // with no baseURL prefix and no placeholder substitution.
                    Retrofit retrofit = new Retrofit.Builder()
                            .baseUrl(URL.substring(0, URL.lastIndexOf("/") + 1))
                            .addConverterFactory(TikXmlConverterFactory.create(tikXml))
                            .client(httpClient.build())
                            .build();

                    ComintoAPI apiService = retrofit.create(ComintoAPI.class);
                    Call<Feed> call = apiService.loadSupplements(URL);

                    try {

                        Response<Feed> response = call.execute();

                        if(response.isSuccessful()) {
                            Feed feed = response.body();
                            // The list is replaced before the entries are read. An exception
                            // part-way leaves only the entries read so far, and a feed with no
                            // entries leaves it empty.
                            supplementList = new ArrayList<>();

                            for (Entry entryPOJO : feed.entries) {

                                Supplement supplement = new Supplement();
                                supplement.name = entryPOJO.name;
                                supplement.publishingDate = CommonUtils.getXsdDateTime2Date(entryPOJO.publishingDate);

                                if (entryPOJO.links != null) {
                                    for (Link l : entryPOJO.links) {
                                        // Only the rel values alternate and enclosure are used; if
                                        // several links share a rel, the last one wins.
                                        if (l.rel.equals("alternate")) {
                                            supplement.contentUrl = l.href;
                                        } else if (l.rel.equals("enclosure")) {
                                            // Unescapes &amp; and appends the current time, so
                                            // every load yields a distinct preview URL. For
                                            // example, "p?a=1&amp;b=2" becomes
                                            // "p?a=1&b=2&x=<millis>".
                                            supplement.previewUrl = l.href.replaceAll("&amp;", "&") + "&x=" + System.currentTimeMillis();
                                        }
                                    }
                                }
                                if (entryPOJO.issues != null) {
                                    for (EditionName issue : entryPOJO.issues) {
                                        // Empty issue ids are dropped; the static lookups below
                                        // match on these ids.
                                        if (issue.id.length() > 0) {
                                            supplement.issues.add(issue.id);
                                        }
                                    }
                                }
                                supplementList.add(supplement);
                            }

                        } else {
                            System.out.println(response.errorBody());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

        } catch (Exception e) {
            // Catches whatever the inner blocks let through, such as Retrofit rejecting a
            // malformed base URL.
            LogUtils.e(e);
            e.printStackTrace();
        }

    }

    /**
     * Returns every stored row whose dateFrom to dateTo window contains the current time, both
     * ends inclusive, and deletes every other row as a side effect. For example, with dateFrom 100
     * and dateTo 200, a time of 200 is returned and 201 is deleted.
     */
    public static List<Supplement> getSupplements(MainActivity mainActivity) {
        List<Supplement> list = new ArrayList<>();
        SQLiteDatabase db = new DatabaseHelper(mainActivity).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM SUPPLEMENTS", null);
        long nowTime = Calendar.getInstance().getTimeInMillis();

        LogUtils.i("Supplement: found " + c.getCount());
        if (c.moveToFirst()) {
            do {
                // Columns are read by position, not by name, so the reads depend on the table's
                // column order: 1 uuid, 2 name, 3 issue, 4 publishingDate, 5 dateFrom, 6 dateTo, 7
                // publicationFrom, 8 publicationTo, 9 previewUrl, 10 contentUrl.
                String name = c.getString(2);
                long dateFrom = c.getLong(5);
                long dateTo = c.getLong(6);

                try {
                    // A row outside its date window is not returned; it is deleted below.
                    Supplement supplement = new Supplement();
                    supplement.uuid = c.getString(1);
                    supplement.issue = c.getString(3);
                    supplement.name = name;
                    supplement.dateFrom = dateFrom;
                    supplement.dateTo = dateTo;
                    supplement.publishingDate = new Date(c.getLong(4));
                    supplement.publicationFrom = c.getLong(7);
                    supplement.publicationTo = c.getLong(8);
                    supplement.previewUrl = c.getString(9);
                    supplement.contentUrl = c.getString(10);
                    if (dateFrom <= nowTime && nowTime <= dateTo)
                        list.add(supplement);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                if (dateFrom > nowTime || nowTime > dateTo) {
                    try {
                        // Matches uuid and name only, so one out-of-window row removes that
                        // supplement's rows for every edition and publication date.
                        db.execSQL("DELETE from SUPPLEMENTS WHERE uuid=? AND name=?", new String[]{c.getString(1), c.getString(2)});
                        LogUtils.i("Supplement: deleted " + c.getString(2));
                    } catch (SQLException e) {
                        e.printStackTrace();
                        LogUtils.d("Supplement: deleted error");
                    }
                }
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return list;
    }

    /**
     * Returns all rows stored for one edition, with no date filter and no deletion; priority is
     * not read here.
     */
    public static List<Supplement> getSupplements(MainActivity mainActivity, String edition) {
        List<Supplement> list = new ArrayList<>();
        SQLiteDatabase db = new DatabaseHelper(mainActivity).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM SUPPLEMENTS WHERE edition=?", new String[]{edition});

        LogUtils.i("Supplement: found " + c.getCount() + " for " + edition + " from: ");
        if (c.moveToFirst()) {
            do {
                try {
                    Supplement supplement = new Supplement();
                    supplement.uuid = c.getString(1);
                    supplement.issue = c.getString(3);
                    supplement.name = c.getString(2);
                    supplement.dateFrom = c.getLong(5);
                    supplement.dateTo = c.getLong(6);
                    supplement.publishingDate = new Date(c.getLong(4));
                    supplement.publicationFrom = c.getLong(7);
                    supplement.publicationTo = c.getLong(8);
                    supplement.previewUrl = c.getString(9);
                    supplement.contentUrl = c.getString(10);
                    list.add(supplement);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return list;
    }

    /**
     * Returns the rows for one edition, highest priority first, keeping those whose
     * publicationFrom to publicationTo window contains currentTime, both ends inclusive. The
     * disabled condition sits inside an SQL comment, so the query has one parameter, matching the
     * one bind argument.
     */
    public static List<Supplement> getSupplements(MainActivity mainActivity, String edition, long currentTime) {
        List<Supplement> list = new ArrayList<>();
        SQLiteDatabase db = new DatabaseHelper(mainActivity).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM SUPPLEMENTS WHERE edition=? /*and publicationFrom<=? and publicationTo>=?*/ ORDER BY PRIORITY DESC", new String[]{edition});

        LogUtils.i("Supplement: found " + c.getCount() + " for " + edition + " from: " + currentTime + " = " + new Date(currentTime));
        if (c.moveToFirst()) {
            do {
                try {
                    Supplement supplement = new Supplement();
                    supplement.uuid = c.getString(1);
                    supplement.issue = c.getString(3);
                    supplement.name = c.getString(2);
                    supplement.dateFrom = c.getLong(5);
                    supplement.dateTo = c.getLong(6);
                    supplement.publishingDate = new Date(c.getLong(4));
                    supplement.publicationFrom = c.getLong(7);
                    supplement.publicationTo = c.getLong(8);
                    supplement.previewUrl = c.getString(9);
                    supplement.contentUrl = c.getString(10);
                    supplement.priority = c.getInt(11);

                    // For example, with publicationFrom 1000 and publicationTo 2000, a currentTime
                    // of 2000 is kept and 2001 is not.
                    if (supplement.publicationFrom <= currentTime && currentTime <= supplement.publicationTo) {
                        list.add(supplement);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } while (c.moveToNext());
        }
        c.close();
        db.close();

        return list;
    }

    /**
     * Searches the in-memory legacy list, not the database, for supplements that list issue id and
     * have a publishingDate at or before date. Before any legacy feed has loaded, the result is
     * empty.
     */
    public static List<Supplement> getSupplements(String id, Date date) {
        List<Supplement> result = new ArrayList<>();
        if (supplementList != null) {
            for (Supplement s : supplementList) {
                // !after means on or before, so a supplement published exactly at date is
                // included.
                if (s.issues.contains(id) && !s.publishingDate.after(date)) {
                    result.add(s);
                }
            }
        }
        return result;
    }

    /**
     * Same lookup without the date condition.
     */
    public static List<Supplement> getSupplements(String id) {
        List<Supplement> result = new ArrayList<>();
        if (supplementList != null) {
            for (Supplement s : supplementList) {
                if (s.issues.contains(id)) {
                    result.add(s);
                }
            }
        }
        return result;
    }



    /**
     * Stores a new-format response like parseSupplementXml does. First it deletes the rows of
     * mPublicationDay, then it inserts without the per-row delete.
     */
    @Override
    public void onResponse(Call<SupplementsPOJO> call, Response<SupplementsPOJO> response) {
        if (response.isSuccessful()) {
            SupplementsPOJO supplementsPOJO = response.body();
            SQLiteDatabase db = new DatabaseHelper(mContext).getWritableDatabase();

            // sdf reads mPublicationDay as a plain day; sdf2 reads the feed timestamps with their
            // zone offset.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());

            try {
                TimeZone tz = TimeZone.getDefault();
                long publicationDayMS = Objects.requireNonNull(sdf.parse(mPublicationDay)).getTime();
                // Parsing gives local midnight; adding the zone offset moves it to midnight UTC of
                // that day. With an offset of +3,600,000 ms, local midnight is 23:00 UTC the day
                // before, and adding the offset gives 00:00 UTC. Only rows with exactly that
                // publicationDate are deleted.
                publicationDayMS = publicationDayMS + tz.getOffset(publicationDayMS);
                db.execSQL("DELETE FROM SUPPLEMENTS WHERE publicationDate=?", new String[]{String.valueOf(publicationDayMS)});
            } catch (ParseException e) {
                e.printStackTrace();
                // If the day does not parse, nothing is deleted or inserted.
                return;
            }

            for (SupplementPOJO supplementPOJO : supplementsPOJO.supplements) {
                System.out.println("Title: " + supplementPOJO.name + " Link: " + supplementPOJO.publishingDate);

                for (SalesEdition s : supplementPOJO.salesEditions) {
                    LogUtils.i("Supplement: in XML " + supplementPOJO.uuid + " with " + supplementPOJO.name + " for " + s.edition);

                    ContentValues args = new ContentValues();
                    args.put("name", supplementPOJO.name);
                    args.put("uuid", supplementPOJO.uuid);
                    args.put("edition", s.edition);

                    try {
                        // As in parseSupplementXml, a timestamp that fails to parse leaves its
                        // column out while the row is still inserted.
                        args.put("publicationDate", Objects.requireNonNull(sdf2.parse(supplementPOJO.publishingDate)).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    try {
                        args.put("publicationFrom", Objects.requireNonNull(sdf2.parse(s.publicationFrom)).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    try {
                        args.put("publicationTo", Objects.requireNonNull(sdf2.parse(s.publicationTo)).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    try {
                        args.put("dateFrom", Objects.requireNonNull(sdf2.parse(supplementPOJO.dateFrom)).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    try {
                        args.put("dateTo", Objects.requireNonNull(sdf2.parse(supplementPOJO.dateTo)).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    args.put("previewSmall", supplementPOJO.previewUrl);
                    args.put("content", supplementPOJO.contentUrl);
                    args.put("priority", supplementPOJO.priority);

                    // Rows for other publication dates are left alone; repeats within this day
                    // rely on the day-wide delete above and on CONFLICT_REPLACE.
                    db.insertWithOnConflict("SUPPLEMENTS", null, args, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
        } else {
            System.out.println(response.errorBody());
        }
    }

    @Override
    public void onFailure(Call<SupplementsPOJO> call, Throwable t) {
        // Prints only the stack frames, not the exception's type or message.
        System.out.println("Supplements not loaded: " + Arrays.toString(t.getStackTrace()));
    }
}
