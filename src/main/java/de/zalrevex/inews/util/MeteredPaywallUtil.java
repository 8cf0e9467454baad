/*
 * Meters free reading of paid articles per category and persists the reader's counts in private
 * shared preferences. init loads the stored user data and merges it with the configured sections.
 * It also restarts expired trial periods, drops categories no longer configured and writes
 * everything back, so it must run before articles are checked. isArticleReadable only inspects the
 * counts, while consumeArticle also counts the read, starts the trial period on the first counted
 * read and saves that category. All of this works through the two static data objects, which every
 * method reads and replaces in place.
 */
package de.zalrevex.inews.util;

import android.content.Context;
import android.content.SharedPreferences;

import inews.model.QueryData;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class MeteredPaywallUtil {
    /**
     * Used only to format trial start and end times for the log line in consumeArticle.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

    /**
     * Shared, mutable configuration; init replaces it only when given a non-null argument, so
     * reset keeps the current one.
     */
    public static MeteredPaywallConfigData meteredPaywallConfigData = new MeteredPaywallConfigData();
    /**
     * Shared in-memory user state; readMeteredPaywallUserData replaces this object, so references
     * held elsewhere go stale after init.
     */
    public static MeteredPaywallUserData meteredPaywallUserData = new MeteredPaywallUserData();



    /**
     * reads user data from shared preferences
     * @param context - app context
     */
    private static void readMeteredPaywallUserData(Context context){
        // Start from an empty object so nothing from a previous load survives.
        meteredPaywallUserData = new MeteredPaywallUserData();
        SharedPreferences sp = context.getSharedPreferences("MeteredPaywallUserData", Context.MODE_PRIVATE);
        meteredPaywallUserData.isRegistered = sp.getBoolean("isRegistered", false);

        Set<String> consumedCategorySet = sp.getStringSet("consumedCategories", null);
        if (consumedCategorySet != null) {
            meteredPaywallUserData.consumedCategories.addAll(consumedCategorySet);
        }

        for (String consumedCategory : meteredPaywallUserData.consumedCategories) {
            // Per-category values live under "DATA:" + name as "name;count;start;end", matching
            // CategoryUserData.toString.
            String dataString = sp.getString("DATA:"+consumedCategory, "");
            CategoryUserData categoryUserData = new CategoryUserData();
            if (dataString != null) {
                categoryUserData.fromString(dataString);
            }
            // Article ids are stored as a ";"-delimited string that starts with ";"; the default
            // ";" means no article was read in this category.
            String articleIdString = sp.getString("ID:"+consumedCategory, ";");
            categoryUserData.articleIds = articleIdString;
            meteredPaywallUserData.categoryData.put(consumedCategory, categoryUserData);
            // A string of length 1 can only be the bare ";", so splitting is skipped when no id
            // was recorded.
            if (articleIdString.length() > 1) {
                meteredPaywallUserData.consumedArticleIds.addAll(Arrays.asList(articleIdString.split(";")));
            }
        }
    }

    /**
     * sets registered flag in shared preferences
     * @param context - app context
     * @param registered - registration flag
     */
    public static void setRegistered(Context context, boolean registered) {
        // When the metered model is switched off, neither the in-memory flag nor the stored flag
        // is changed.
        if (!meteredPaywallConfigData.metered_paywall_model) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences("MeteredPaywallUserData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        meteredPaywallUserData.isRegistered = registered;
        editor.putBoolean("isRegistered", meteredPaywallUserData.isRegistered);
        // apply writes asynchronously; the in-memory flag is already updated, so readers in this
        // process see the change at once.
        editor.apply();
    }

    /**
     * saves user data in shared preferences
     * @param context - app context
     * @param meteredPaywallUserData - the user data
     */
    private static void saveMeteredPaywallUserData(Context context, MeteredPaywallUserData meteredPaywallUserData){
        SharedPreferences sp = context.getSharedPreferences("MeteredPaywallUserData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The whole preferences file is cleared first, so only the categories in the given data
        // remain afterwards; every consumed category needs an entry in categoryData or toString
        // fails.
        editor.clear();
        editor.putBoolean("isRegistered", meteredPaywallUserData.isRegistered);
        editor.putStringSet("consumedCategories", meteredPaywallUserData.consumedCategories);

        for (String consumedCategory : meteredPaywallUserData.consumedCategories) {
            CategoryUserData categoryUserData = meteredPaywallUserData.categoryData.get(consumedCategory);
            String dataString = categoryUserData.toString();
            editor.putString("DATA:"+consumedCategory, dataString);
            editor.putString("ID:"+consumedCategory, categoryUserData.articleIds);
        }
        editor.apply();
    }

    /**
     * calculates the end of trial period
     * @param startMillis - start date/time in milliseconds
     * @param coverage - example 1d, 2w, 6m
     * @return end date/time in milliseconds
     */
    private static long getTrialPeriodEndTime(long startMillis, String coverage) {
        // Coverage is a number followed by a unit letter, except for a bare "m"; a null coverage
        // or a non-numeric prefix makes this throw.
        String coverageTmp = coverage.toLowerCase();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startMillis);

        // Day-based units count from midnight of the start day and end one second before a
        // midnight. For example, a start on the 15th at 14:30 with "1d" ends on the 15th at
        // 23:59:59, and "2w" ends at 23:59:59 on the 28th.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // A bare "m" means the current calendar month: a start on the 15th becomes the 1st at
        // midnight, then the 1st of the next month, then minus one second, which is the last
        // second of the start month.
        if (coverageTmp.equals("m")) {
            // at the end of current month
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, 1);
            calendar.add(Calendar.SECOND, -1);
        } else if (coverageTmp.endsWith("m")) {
            // "6m" adds six months to the start day's midnight and then steps back one second.
            calendar.add(Calendar.MONTH, Integer.parseInt(coverageTmp.substring(0, coverageTmp.length() - 1)));
            calendar.add(Calendar.SECOND, -1);
        } else if (coverageTmp.endsWith("w")) {
            calendar.add(Calendar.DAY_OF_MONTH, Integer.parseInt(coverageTmp.substring(0, coverageTmp.length() - 1)) * 7);
            calendar.add(Calendar.SECOND, -1);
        } else if (coverageTmp.endsWith("d")) {
            calendar.add(Calendar.DAY_OF_MONTH, Integer.parseInt(coverageTmp.substring(0, coverageTmp.length() - 1)));
            calendar.add(Calendar.SECOND, -1);
        } else if (coverageTmp.endsWith("s")) {
            // Seconds are counted from the exact start time, so the midnight truncation above is
            // discarded by building a fresh calendar.
            int seconds = Integer.parseInt(coverageTmp.substring(0, coverageTmp.length() - 1));
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(startMillis);
            calendar.add(Calendar.SECOND, seconds);
        }
        // A coverage with an unknown suffix falls through and returns midnight of the start day.
        return calendar.getTimeInMillis();
    }

    /**
     * resets the metered paywall to begin state
     * @param context - app context
     */
    public static void reset(Context context) {
        SharedPreferences sp = context.getSharedPreferences("MeteredPaywallUserData", Context.MODE_PRIVATE);
        if(sp!=null){
            SharedPreferences.Editor editor1 = sp.edit();
            // commit clears synchronously, so init below reads an empty file rather than racing a
            // pending write.
            editor1.clear().commit();
        }
        // Passing null keeps the current configuration; all categories are rebuilt from it with
        // zero counts.
        init(context, null);
    }

    /**
     * initializes metered paywall functionality
     * @param context - app context
     * @param meteredPaywallConfigData - metered paywall configuration
     */
    public static void init(Context context, MeteredPaywallConfigData meteredPaywallConfigData) {
        if (meteredPaywallConfigData != null) {
            MeteredPaywallUtil.meteredPaywallConfigData = meteredPaywallConfigData;
        }

        readMeteredPaywallUserData(context);

        // find lost categories, the user was able to read and remove them from user data, because they are no more defined
        HashSet<String> lostCategories = new HashSet<>(meteredPaywallUserData.consumedCategories);
        if(MeteredPaywallUtil.meteredPaywallConfigData!=null && MeteredPaywallUtil.meteredPaywallConfigData.meteredPaywallSections != null) {
            for (MeteredPaywallSection section : MeteredPaywallUtil.meteredPaywallConfigData.meteredPaywallSections.values()) {
                lostCategories.remove(section.name);
                CategoryUserData categoryUserData = meteredPaywallUserData.categoryData.get(section.name);
                if (categoryUserData == null) {
                    categoryUserData = new CategoryUserData();
                }
                categoryUserData.categoryName = section.name;
                // Copies the configured trial period so changes to the section take effect on the
                // next init.
                categoryUserData.trialPeriodDuration = section.trial_period;


                // The end is recomputed from the stored start, so a changed trial_period moves the
                // end of an already running trial.
                if (categoryUserData.startOfTrialPeriod >= 0) {
                    categoryUserData.endOfTrialPeriod = getTrialPeriodEndTime(categoryUserData.startOfTrialPeriod, section.trial_period);
                }

                // An end of -1 means no trial is running and is never treated as expired.
                boolean livesExpired = (categoryUserData.endOfTrialPeriod > 0) && (categoryUserData.endOfTrialPeriod < System.currentTimeMillis());

                if (livesExpired) {
                    // An expired trial restarts from scratch: the count goes to zero and the
                    // article ids are forgotten, although ids already loaded into
                    // consumedArticleIds stay there until consumeArticle clears them.
                    categoryUserData.endOfTrialPeriod = -1;
                    categoryUserData.startOfTrialPeriod = -1;
                    categoryUserData.noOfReadArticles = 0;
                    categoryUserData.articleIds = ";";
                }

                meteredPaywallUserData.categoryData.put(section.name, categoryUserData);
                // Configured sections always become consumed categories, even if nothing was read
                // yet, so they are saved and found by getBestCategoryUserData.
                meteredPaywallUserData.consumedCategories.add(section.name);
            }

            if (lostCategories.size() > 0) {
                SharedPreferences sp = context.getSharedPreferences("MeteredPaywallUserData", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                for (String lostCategory : lostCategories) {
                    editor.remove("DATE:" + lostCategory);
                    editor.remove("ID:" + lostCategory);
                    meteredPaywallUserData.consumedCategories.remove(lostCategory);
                    meteredPaywallUserData.categoryData.remove(lostCategory);
                }
                editor.putStringSet("consumedCategories", meteredPaywallUserData.consumedCategories);
                editor.commit();
            }
            // Saving only happens when sections are configured; with no sections the stored data
            // is loaded but left untouched.
            saveMeteredPaywallUserData(context, meteredPaywallUserData);
        }
    }

    /**
     * gets the user data object of a category
     * @param queryData - query data object of an article
     * @return the user data object of this article, if we have it
     */
    private static CategoryUserData getBestCategoryUserData(QueryData queryData) {
        CategoryUserData bestCategoryUserData = null;
        for (CategoryUserData categoryUserData : meteredPaywallUserData.categoryData.values()) {
            // Matches by string prefix and keeps the longest matching name. For example, with
            // sections "sport" and "sport/football", a story in "sport/football/cup" is counted
            // under "sport/football".
            if (queryData.storyCategory.startsWith(categoryUserData.categoryName)) {
                if (bestCategoryUserData == null || bestCategoryUserData.categoryName.length() < categoryUserData.categoryName.length()) {
                    bestCategoryUserData = categoryUserData;
                }
            }
        }
        // Null means no configured section is a prefix of the story category.
        return bestCategoryUserData;
    }

    /**
     * checks whether an article is readable
     * @param queryData - query data object of an article
     * @return yes
     *         if the article is readable
     *         no
     *         if the article is not readable and user has to do a purchase
     *         register
     *         if the article is not readable and user has to register
     */
    public static DynamicContentAccess isArticleReadable(QueryData queryData) {
        // Checks only, nothing is counted or saved; use consumeArticle to record a read.
        if (queryData.freeOfCharge) {
            return DynamicContentAccess.yes;
        }
        if (queryData.rightType == MeteredPaywallRight.RightType.free) {
            return DynamicContentAccess.yes;
        } else if (queryData.rightType == MeteredPaywallRight.RightType.purchase) {
            // Articles already counted stay readable even after the limits are reached.
            return DynamicContentAccess.no;
        } else if (meteredPaywallUserData.consumedArticleIds.contains(queryData.nodeXmlId)) {
            // if user can read not more trial articles, he can still read the articles, he already consumed
            return DynamicContentAccess.yes;
        }

        // we have to count readings on the most precise subcategory
        CategoryUserData categoryUserData = getBestCategoryUserData(queryData);

        if (categoryUserData == null) {
            // if there are no restrictions for this category, we are allowed
            return DynamicContentAccess.yes;
        } else {
            // Lookup by category name relies on init having created categoryData only from the
            // section map's values.
            MeteredPaywallSection meteredPaywallSection = meteredPaywallConfigData.meteredPaywallSections.get(categoryUserData.categoryName);

            // With 3 articles until registration and 2 until purchase, counts 0 to 2 give yes, 3
            // to 4 give register and 5 or more give no. This check ignores whether the user is
            // registered and whether the trial expired.
            if (categoryUserData.noOfReadArticles < meteredPaywallSection.free_articles_until_registration) {
                // trial articles
                return DynamicContentAccess.yes;
            } else if (categoryUserData.noOfReadArticles < meteredPaywallSection.free_articles_until_registration + meteredPaywallSection.free_articles_until_purchase) {
                // free articles - we need a registered user
                return DynamicContentAccess.register;
            } else {
                return DynamicContentAccess.no;
            }
        }
    }

    /**
     * consumes the article, which affects to decrease/consume the lives
     * @param context - app context
     * @param queryData - query data object of an article
     * @return yes
     *         if the article is readable
     *         no
     *         if the article is not readable and user has to do a purchase
     *         register
     *         if the article is not readable and user has to register
     */
    public static DynamicContentAccess consumeArticle(Context context, QueryData queryData) {
        // The early returns match isArticleReadable, so free, purchase-only and already consumed
        // articles are never counted twice.
        if (queryData.freeOfCharge) {
            return DynamicContentAccess.yes;
        }
        if (queryData.rightType == MeteredPaywallRight.RightType.free) {
            return DynamicContentAccess.yes;
        } else if (queryData.rightType == MeteredPaywallRight.RightType.purchase) {
            return DynamicContentAccess.no;
        } else if (meteredPaywallUserData.consumedArticleIds.contains(queryData.nodeXmlId)) {
            return DynamicContentAccess.yes;
        }
        CategoryUserData categoryUserData = getBestCategoryUserData(queryData);

        if (categoryUserData == null) {
            return DynamicContentAccess.yes;
        } else {
            DynamicContentAccess answer = DynamicContentAccess.no;

            MeteredPaywallSection meteredPaywallSection = meteredPaywallConfigData.meteredPaywallSections.get(categoryUserData.categoryName);
            // An end of -1 is also below the current time, so a category without a running trial
            // is reset here as well. On expiry, its ids are removed from consumedArticleIds so
            // those articles must be counted again.
            if (categoryUserData.endOfTrialPeriod < System.currentTimeMillis()) {
                categoryUserData.endOfTrialPeriod = -1;
                categoryUserData.startOfTrialPeriod = -1;
                categoryUserData.noOfReadArticles = 0;
                String[] articleIds = categoryUserData.articleIds.split(";");
                meteredPaywallUserData.consumedArticleIds.removeAll(Arrays.asList(articleIds));
                categoryUserData.articleIds = ";";
            }

            // A read within the registration allowance is always counted.
            if (categoryUserData.noOfReadArticles < meteredPaywallSection.free_articles_until_registration) {
                categoryUserData.noOfReadArticles += 1;
                answer = DynamicContentAccess.yes;

            } else if (categoryUserData.noOfReadArticles < meteredPaywallSection.free_articles_until_registration + meteredPaywallSection.free_articles_until_purchase) {
                // Within the purchase allowance, only registered users are counted; others get
                // register and nothing is saved.
                if (meteredPaywallUserData.isRegistered) {
                    categoryUserData.noOfReadArticles += 1;
                    answer = DynamicContentAccess.yes;
                } else {
                    return DynamicContentAccess.register;
                }
            } else {
                // Over both limits nothing is counted or saved.
                return DynamicContentAccess.no;
            }

            // The trial period starts on the first counted read after a reset, and its end is
            // computed from the section's trial_period.
            if (categoryUserData.startOfTrialPeriod < 0) {
                categoryUserData.startOfTrialPeriod = System.currentTimeMillis();
                categoryUserData.endOfTrialPeriod = getTrialPeriodEndTime(categoryUserData.startOfTrialPeriod, meteredPaywallSection.trial_period);
                LogUtils.i("Set trial period for category " + categoryUserData.categoryName + " to " + sdf.format(new Date(categoryUserData.startOfTrialPeriod)) + " - " + sdf.format(new Date(categoryUserData.endOfTrialPeriod)));
            }

            meteredPaywallUserData.consumedArticleIds.add(queryData.nodeXmlId);
            // Appending id plus ";" keeps the ";"-delimited format that readMeteredPaywallUserData
            // splits.
            categoryUserData.articleIds += queryData.nodeXmlId + ";";

            // update shared preferences
            SharedPreferences sp = context.getSharedPreferences("MeteredPaywallUserData", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            String dataString = categoryUserData.toString();
            editor.putString("DATA:" + categoryUserData.categoryName, dataString);
            editor.putString("ID:" + categoryUserData.categoryName, categoryUserData.articleIds);
            // Only this category's keys are written, synchronously; consumedCategories is left as
            // init saved it.
            editor.commit();
            return answer;
        }
    }

    /********************************************************************************************************************************************************************************************************************************************************************
     * classes
     **********************************************************************************************************************************************************************************************************************************************************************/
    /**
     * list of enumerations for dynamic content access
     */
    public enum DynamicContentAccess {
        yes,
        no,
        register
    }

    /**
     * a user right to access dynamic content
     */
    public static class MeteredPaywallRight {
        public String name;
        public RightType type;
        public String iconUrl;

        /**
         * free and purchase decide access directly; metered leaves the decision to the
         * per-category counts.
         */
        public enum RightType {
            free,
            metered,
            purchase
        }
    }

    /**
     * Limits for one category: trial_period uses the coverage format of getTrialPeriodEndTime, and
     * the two counts add up to the total free reads.
     */
    public static class MeteredPaywallSection {
        public String name = "";
        public String trial_period;
        public int free_articles_until_registration;
        public int free_articles_until_purchase;
    }

    /**
     * a wrapper to contain metered paywall configuration
     */
    public static class MeteredPaywallConfigData {
        /**
         * Defaults to off, which makes setRegistered do nothing.
         */
        public boolean metered_paywall_model = false;
        public Hashtable<String, MeteredPaywallRight> meteredPaywallRights;
        public Hashtable<String, MeteredPaywallSection> meteredPaywallSections;
        public String registrationform = "";
        /**
         * The defaults here are regular-expression strings.
         */
        public String checkUrl = ".*[?].*status=ok.*";
        public String checkurl_login = ".*main[?]params=.*mac=.*";
    }

    /**
     * a wrapper to save metered paywall user data
     */
    public static class MeteredPaywallUserData {
        /**
         * Ids of all counted articles across categories, used to let them be read again without
         * counting.
         */
        public HashSet<String> consumedArticleIds = new HashSet<String>();

        public HashSet<String> consumedCategories = new HashSet<String>();
        /**
         * Keyed by category name, the same names as in consumedCategories.
         */
        public Hashtable<String, CategoryUserData> categoryData = new Hashtable<String, CategoryUserData>();
        public boolean isRegistered;
    }

    /**
     * Per-category reading state; -1 in the start and end fields means no trial period is running.
     */
    public static class CategoryUserData {
        public String categoryName;
        public String trialPeriodDuration;
        public long noOfReadArticles = 0;
        public String articleIds = ";";
        public long startOfTrialPeriod = -1;
        public long endOfTrialPeriod = -1;

        /**
         * The serialized form omits trialPeriodDuration and articleIds; those are taken from the
         * configuration or stored under the "ID:" key.
         */
        public String toString() {
            String result = categoryName + ";" + noOfReadArticles + ";" + startOfTrialPeriod + ";" + endOfTrialPeriod;
            return result;
        }

        public void fromString(String strData) {

            // Expects at least four ";"-separated fields in toString order. A category name
            // containing ";" would shift the fields.
            String[] data = strData.split(";");
            categoryName = data[0];
            noOfReadArticles = Long.parseLong(data[1]);
            startOfTrialPeriod = Long.parseLong(data[2]);
            endOfTrialPeriod = Long.parseLong(data[3]);

        }
    }

}
