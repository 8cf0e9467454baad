/*
 * Tracks a reader's login and subscription rights against a remote purchase service, and decides
 * whether an edition may be opened for a given day. It combines four sources: purchases confirmed
 * by the server, purchases queued locally that the server has not accepted yet, entitlements taken
 * from Play Billing, and the stored credentials. initSubscriptions must run first because nearly
 * every method reads the AppConfig it stores. reloadSubscriptions then restores the cached lists
 * from SharedPreferences and refreshes them from the network. All state is static and shared
 * across threads, and several branches show dialogs through MainActivity.instance on the UI
 * thread.
 */
package de.zalrevex.inews.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import cz.galrirex.inewshd.MainActivity;
import cz.galrirex.inewshd.R;
import cz.galrirex.security.GalrirexSecurity;

import de.valdezo.android.purchase.call.RequestResult;
import de.valdezo.android.purchase.call.ServiceCallJson;

import inews.model.AppConfig;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

/**
 * Every member is static, so the lists and flags below live for the whole process and every caller
 * sees the same ones.
 */
public class GlobalPurchaseUtil {

    /**
     * SharedPreferences file that holds the credentials, both cached purchase lists and the last
     * purchase time, under keys taken from SubscriberAttr names.
     */
    private static final String PREFS_NAME = "SubscriberFile";
    /**
     * Separate preferences file used only by getNewsstandConfig and setNewsstandConfig, under keys
     * from NewsstandConfigAttr.
     */
    private static final String NEWSSTAND_CFG = "Newsstand.cfg";

    /**
     * Created lazily by getServiceCallJson. registerPurchase reads this field directly, so some
     * earlier call must already have gone through getServiceCallJson.
     */
    private static ServiceCallJson serviceJson;
    /**
     * Assigned only in initSubscriptions. It stays null until then, and almost every method
     * dereferences it.
     */
    private static AppConfig config;
    /**
     * Turns a day into a yyyyMMdd number whose numeric order follows calendar order, so day ranges
     * can be checked with plain >= and <= on longs.
     */
    private static final SimpleDateFormat sdfDate2Long = new SimpleDateFormat("yyyyMMdd", Locale.GERMANY);

    /**
     * Cached login flag: null means not yet read from preferences. saveSubscriberData sets it to
     * whether the saved password is non-empty, and hasSubscriberData fills it on first use.
     */
    private static Boolean userHasSubscriberData;


    /**
     * Message ids the service returns under result[0].user.message.id or purchase.message.id; the
     * methods below choose their branch by comparing against these.
     */
    public static final int MSG_ID_USER_REGISTRATED = 701;
    public static final int MSG_ID_USER_VALID = 811;
    public static final int MSG_ID_USER_NOT_VALID = 812;
    public static final int MSG_ID_WRONG_PASSWORD = 805;
    public static final int MSG_ID_USER_DOES_NOT_EXIST = 804;

    public static final int MSG_ID_USER_OK = 709;

    /**
     * These ids, together with MSG_ID_USER_VERIFICATION, make getPurchases show a dialog and
     * return an empty list instead of the purchases.
     */
    public static final int MSG_ID_MAX_ACCESS_REACHED = 820;
    public static final int MSG_ID_NO_ACCESS_FOR_TIME = 821;
    public static final int MSG_ID_SUBSCRIPTION_NOT_ACTIVE = 823;
    public static final int MSG_ID_USER_VERIFICATION = 835;
    public static final int MSG_ID_NEEDS_REGISTRATION = 833;



    /**
     * Filled by checkPurchase with keys of the form edition + "_" + toDay after a refresh. It is
     * cleared on login, on resetPurchaseData and at the start of registerPurchase.
     */
    public static Hashtable<String, Boolean> htCheckedPurchases = new Hashtable<String, Boolean>();

    /**
     * One entitlement: an object and edition, an inclusive day range fromDay..toDay in yyyyMMdd
     * form, an expireDate that the requested end day must not pass, and a per-weekday mask.
     */
    public static class GlobalPurchase {

        public GlobalPurchase() {
        }

        public String obj;
        public String edition;
        public long fromDay;
        public long toDay;
        /**
         * Far-future default, so a purchase that carries no expiry always passes the to-date check
         * in checkPurchase and getActivePurchasedEditions.
         */
        public long expireDate = 20991231l;
        /**
         * Indexed Monday = 0 through Sunday = 6, the same index checkPurchase computes. Leaving
         * every entry true allows every day.
         */
        public boolean[] weekdays = {true, true, true, true, true, true, true};
        String type;
        public String storeItemId;

        @Override
        public String toString() {
            // Produces obj.edition[fromDay|toDay]xexpireDate, which is used only for log output.
            return obj + "." + edition + "[" + fromDay + "|" + toDay + "]x" + expireDate;
        }

        /**
         * Writes obj under the key "object". weekdays and type are not written, so an entry
         * rebuilt by fromJson allows every weekday. Returns null if the stringer fails.
         */
        public String toJson() {
            JSONStringer str = new JSONStringer();
            try {
                str.object();
                str.key("object").value(obj);
                str.key("edition").value(edition);
                str.key("storeItemId").value(storeItemId);
                str.key("fromDay").value(fromDay);
                str.key("toDay").value(toDay);
                str.key("expireDate").value(expireDate);
                str.endObject();
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtils.w("could not string purchase", e);
                return null;
            }
            return str.toString();
        }

        /**
         * Uses the same keys as the single-object form, wrapped in an array. Returns null on
         * failure, and saveSubscriptionsLocal stores whatever comes back.
         */
        public static String toJson(List<GlobalPurchase> list) {
            JSONStringer str = new JSONStringer();
            try {
                str.array();
                for (GlobalPurchase purchase : list) {
                    str.object();
                    str.key("object").value(purchase.obj);
                    str.key("edition").value(purchase.edition);
                    str.key("storeItemId").value(purchase.storeItemId);
                    str.key("fromDay").value(purchase.fromDay);
                    str.key("toDay").value(purchase.toDay);
                    str.key("expireDate").value(purchase.expireDate);
                    str.endObject();
                }
                str.endArray();
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtils.w("could not string purchase list", e);
                return null;
            }
            return str.toString();
        }

        /**
         * Every key is required, because getString and getLong throw when a key is missing. On the
         * first JSONException the loop stops and the entries parsed so far are returned. An empty
         * or non-array string therefore yields an empty list rather than null.
         */
        public static List<GlobalPurchase> fromJson(String json) {
            List<GlobalPurchase> list = new ArrayList<GlobalPurchase>();
            JSONTokener tokener = new JSONTokener(json);
            JSONArray array;
            try {
                array = new JSONArray(tokener);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    GlobalPurchase purchase = new GlobalPurchase();
                    purchase.obj = obj.getString("object");
                    purchase.edition = obj.getString("edition");
                    purchase.storeItemId = obj.getString("storeItemId");
                    purchase.fromDay = obj.getLong("fromDay");
                    purchase.toDay = obj.getLong("toDay");
                    purchase.expireDate = obj.getLong("expireDate");
                    list.add(purchase);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return list;
        }

    }

    /**
     * Returns the current time; a new Date is created on each call.
     */
    public static Date getActualDate() {
        return new Date();
    }

    /**
     * The service URL is read from config only when the client is first created, so a config
     * replaced later does not change the endpoint.
     */
    private static ServiceCallJson getServiceCallJson() {

        if (serviceJson == null) {
            serviceJson = new ServiceCallJson();
            serviceJson.setGlobalPurchaseServer(config.globalPurchase_serverurl + "/alfaGlobalPurchase");
        }
        return serviceJson;
    }



    /**
     * Asks the service about a login name with a fixed device string in the second argument, the
     * slot where userLogin passes the passphrase. The result is true only when the reply id is
     * MSG_ID_WRONG_PASSWORD, which means the service knows the name but rejected the credential.
     * Any other id, a parse failure or a network failure gives false.
     */
    public static boolean checkUserNameExists(String loginID) {

        LogUtils.d("checkUserNameExists()");
        try {

            String deviceId = "0912-a8387-5992-4711";
            RequestResult requestResult = getServiceCallJson().checkUser(loginID, deviceId, config.globalPurchase_user, config.globalPurchase_password,
                    config.globalPurchase_tenant);
            // A null result becomes "", which makes the JSONArray constructor throw. That lands in
            // the catch, so a missing reply reads as "name not found".
            String responseJson = requestResult.resultValue != null ? requestResult.resultValue : "";
            LogUtils.i("checkUserNameExists() returned json:" + responseJson);
            // Expected shape: [ { result: [ { user: { success, message: { id, text }, ... } } ] }
            // ]. A missing level at any step throws and is caught below.
            JSONArray rootArray = new JSONArray(responseJson);
            JSONObject rootObject = rootArray.getJSONObject(0);
            boolean success = rootObject.getJSONArray("result").getJSONObject(0).getJSONObject("user").getBoolean("success");
            String messageText = rootObject.getJSONArray("result").getJSONObject(0).getJSONObject("user").getJSONObject("message").getString("text");
            int msgId = Integer.parseInt(rootObject.getJSONArray("result").getJSONObject(0).getJSONObject("user").getJSONObject("message").getString("id"));
            if (msgId == MSG_ID_WRONG_PASSWORD) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Looks up a login on the server. Only MSG_ID_USER_VALID produces a result: ident, abono and
     * password from the reply are stored as the current subscriber and returned. Every other id,
     * and any exception, returns null and leaves the stored credentials unchanged.
     */
    public static GlobalPurchaseUserData getUserData(String loginID) {

        Log.d(GlobalPurchaseUtil.class.getSimpleName(), "getUserData(" + loginID + ")");
        GlobalPurchaseUserData userData = null;
        try {
            RequestResult requestResult = getServiceCallJson().getUserData(loginID, config.globalPurchase_user, config.globalPurchase_password,
                    config.globalPurchase_tenant);
            String responseJson = requestResult.resultValue != null ? requestResult.resultValue : "";

            try {
                LogUtils.i("getUserData() " + GalrirexSecurity.md5(config.globalPurchase_user) + " " + GalrirexSecurity.md5(config.globalPurchase_password));
            } catch (Exception e) {
            }

            // Only the length of the reply is logged, not its content.
            LogUtils.i("getUserData() returned json: " + responseJson.length());

            JSONArray rootArray = new JSONArray(responseJson);
            JSONObject rootObject = rootArray.getJSONObject(0);
            boolean success = rootObject.getJSONArray("result").getJSONObject(0).getJSONObject("user").getBoolean("success");
            String messageText = rootObject.getJSONArray("result").getJSONObject(0).getJSONObject("user").getJSONObject("message").getString("text");
            int msgId = Integer.parseInt(rootObject.getJSONArray("result").getJSONObject(0).getJSONObject("user").getJSONObject("message").getString("id"));
            if (msgId == MSG_ID_USER_VALID) {

            	LogUtils.i("getUserData() MSG_ID_USER_VALID");
            	
                String ident = rootObject.getJSONArray("result").getJSONObject(0).getJSONObject("user").getString("ident");
                String abono = rootObject.getJSONArray("result").getJSONObject(0).getJSONObject("user").getString("abono");
                String password = rootObject.getJSONArray("result").getJSONObject(0).getJSONObject("user").getString("password");

                userData = new GlobalPurchaseUserData();
                userData.checked = true;
                userData.userName = ident;
                userData.password = password;
                userData.subscriberNo = abono;
                
                LogUtils.i("getUserData() MSG_ID_USER_VALID id " + ident);
                
                // Persisting here replaces whatever credentials were stored before, and sets the
                // cached login flag from the password in the reply.
                saveSubscriberData(userData);
            }

        } catch (Exception e) {
        	LogUtils.i("getUserData() Exception:" + e.getMessage());
            LogUtils.e(e);
        }

        return userData;

    }

    /**
     * Writes an empty GlobalPurchaseUserData, so hasSubscriberData turns false because the
     * password is empty. It then clears the in-memory and persisted purchase list. The uncommitted
     * list and the billing-derived list are left untouched.
     */
    public static void resetPurchaseData() {
        saveSubscriberData(new GlobalPurchaseUserData());
        purchaseList.clear();
        saveSubscriptionsLocal(purchaseList, SubscriberAttr.subscriber_loaded_data);
        htCheckedPurchases.clear();
    }

    /**
     * Returns the server's success flag. MSG_ID_USER_OK additionally stores the credentials, and
     * MSG_ID_USER_VERIFICATION shows a dialog. An empty id with an empty passphrase switches to
     * anonymous access instead of calling checkUser.
     */
    public static boolean userLogin(String loginID, String passphrase) {

        htCheckedPurchases.clear();
        LogUtils.i("userLogin:" + loginID);
        boolean loggedIn = false;

        try {
            LogUtils.i("userLogin() " + GalrirexSecurity.md5(loginID) + " " + GalrirexSecurity.md5(passphrase));
        } catch (Exception e) {
        }


        // Both fields empty acts as a logout. After resetting, the anonymous abono from getNoAuth,
        // if any, is used to load purchases into purchaseList. The method still returns false
        // because nobody is logged in.
        if (loginID.length() == 0 && passphrase.length() == 0) {
            resetPurchaseData();

            String abono = getNoAuth();
            if (abono.length() > 0) {
                List<GlobalPurchase> gpList = getPurchases("noauth", abono);
                Log.d(GlobalPurchaseUtil.class.getSimpleName(), "Refreshed: " + gpList);
                purchaseList = gpList;
            }
            return false;
        }

        try {
            LogUtils.d("userLogin() checkUser");
            RequestResult requestResult = getServiceCallJson().checkUser(loginID, passphrase, config.globalPurchase_user, config.globalPurchase_password,
                    config.globalPurchase_tenant);
            String responseJson = requestResult.resultValue != null ? requestResult.resultValue : "";

            Log.d(GlobalPurchaseUtil.class.getSimpleName(), "Login SSO checkUser() returned json:" + responseJson);

            try {
                LogUtils.i("userLogin() " + GalrirexSecurity.md5(loginID) + " " + GalrirexSecurity.md5(passphrase));
            } catch (Exception e) {
            }

            // Same reply shape as checkUserNameExists. Any missing level throws into the catch
            // below, which returns false.
            JSONArray rootArray = new JSONArray(responseJson);
            JSONObject rootObject = rootArray.getJSONObject(0);
            boolean success = rootObject.getJSONArray("result").getJSONObject(0).getJSONObject("user").getBoolean("success");
            int msgId = Integer.parseInt(rootObject.getJSONArray("result").getJSONObject(0).getJSONObject("user").getJSONObject("message").getString("id"));
            String loginUserID;
            // abono is preferred as the subscriber number. When that key is absent, getString
            // throws and ident is used instead. If both are missing, the outer catch handles it.
            try {
                loginUserID = rootObject.getJSONArray("result").getJSONObject(0).getJSONObject("user").getString("abono");
            } catch (JSONException e) {
                loginUserID = rootObject.getJSONArray("result").getJSONObject(0).getJSONObject("user").getString("ident");
            }

            // Reads a top-level success key only for the log. getBoolean throws when it is absent,
            // which also routes control to the catch.
            Log.i("GlobalPurchaseUtil", "Login checkUser() success? = " + rootObject.getBoolean("success"));

            // Builds the new credentials before touching storage, so the previous user can be
            // compared by name.
            if (msgId == MSG_ID_USER_OK) {


                GlobalPurchaseUserData lastSubscriberData = getSubscriberData();
                GlobalPurchaseUserData subscriberData = new GlobalPurchaseUserData();
                subscriberData.userName = loginID;
                subscriberData.password = passphrase;
                subscriberData.subscriberNo = loginUserID;
                subscriberData.checked = true;

                // Switching to a different user wipes that user's purchases first.
                // lastSubscriberData is null only when MainActivity.instance is null.
                if (lastSubscriberData != null && !subscriberData.userName.equals(lastSubscriberData.userName)) {
                    resetPurchaseData();
                }

                // Must come after resetPurchaseData, because the reset writes empty credentials
                // and would otherwise overwrite the ones saved here.
                saveSubscriberData(subscriberData);
                loggedIn = true;

            } else if (msgId == MSG_ID_USER_VERIFICATION) {

                // The dialog is posted to the UI thread because this method runs on a worker
                // thread. A non-empty message configured for id 835 replaces the string resource.
                // The web button appears only when a label is configured, and the title falls back
                // to the generic error string.
                MainActivity.instance.runOnUiThread(() -> {

                    AlertDialog.Builder d = new AlertDialog.Builder(MainActivity.instance);
                    String msgTxt = MainActivity.instance.getString(R.string.gp_err_835);
                    for (AppConfig.Message msgObj : config.messages) {
                        if (MSG_ID_USER_VERIFICATION == msgObj.id && msgObj.value.length() > 0) {
                            msgTxt = msgObj.value;
                        }
                    }

                    if (config.globalPurchase_aboServiceButton.length() > 0) {
                        d.setNegativeButton(config.globalPurchase_aboServiceButton, (dialog, which) -> {
                            MainActivity.openExternalWebView(config.globalPurchase_aboServiceUrl);
                    });
                    }

                    if (config.globalPurchase_aboServiceTitle.length() > 0) {
                        d.setTitle(config.globalPurchase_aboServiceTitle)
                                .setMessage(msgTxt)
                                .setPositiveButton(R.string.ok, null);
                    } else {
                        d.setTitle(MainActivity.instance.getString(R.string.error))
                                .setMessage(msgTxt)
                                .setPositiveButton(R.string.ok, null);
                    }
                    d.create().show();
                });


            }
            // Only the in-memory list is cleared here; the persisted copy keeps the last loaded
            // purchases.
            if (!success && purchaseList != null) {
                purchaseList.clear();
            }
            return success;

        } catch (Exception e) {
            Log.i("GlobalPurchaseUtil", "Login checkUser() fehlgeschlagen: " + e.getMessage());
            e.printStackTrace();
           
            // loggedIn is true only if the credentials were already saved before the exception, in
            // which case the list is kept and true is returned.
            if (!loggedIn && purchaseList != null) {
                purchaseList.clear();
            }
            return loggedIn;
        }
    }

    /**
     * Upper-cases the id before sending it. The reply is parsed exactly as in getUserData: on
     * MSG_ID_USER_VALID the returned credentials are saved and returned, otherwise null.
     */
    public static GlobalPurchaseUserData getUserDataForDeviceId(String id) {
        Log.d(GlobalPurchaseUtil.class.getSimpleName(), "getUserDataForDeviceId(" + id + ")");
        id = id.toUpperCase();
        GlobalPurchaseUserData userData = null;
        try {
            RequestResult requestResult = getServiceCallJson().getUserDataForDeviceId(id, config.globalPurchase_user, config.globalPurchase_password,
                    config.globalPurchase_tenant);
            String responseJson = requestResult.resultValue != null ? requestResult.resultValue : "";
            JSONArray rootArray = new JSONArray(responseJson);
            JSONObject rootObject = rootArray.getJSONObject(0);
            boolean success = rootObject.getJSONArray("result").getJSONObject(0).getJSONObject("user").getBoolean("success");
            String messageText = rootObject.getJSONArray("result").getJSONObject(0).getJSONObject("user").getJSONObject("message").getString("text");
            int msgId = Integer.parseInt(rootObject.getJSONArray("result").getJSONObject(0).getJSONObject("user").getJSONObject("message").getString("id"));

            if (msgId == MSG_ID_USER_VALID) {
                String ident = rootObject.getJSONArray("result").getJSONObject(0).getJSONObject("user").getString("ident");
                String abono = rootObject.getJSONArray("result").getJSONObject(0).getJSONObject("user").getString("abono");
                String password = rootObject.getJSONArray("result").getJSONObject(0).getJSONObject("user").getString("password");

                userData = new GlobalPurchaseUserData();
                userData.checked = true;
                userData.userName = ident;
                userData.password = password;
                userData.subscriberNo = abono;
                saveSubscriberData(userData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return userData;

    }

    /**
     * Revalidates the stored credentials with the service and returns its success flag. It returns
     * false when no credentials are stored or when the call or parsing throws. The stored user
     * name is sent when present, otherwise the stored subscriber number.
     */
    public static boolean checkUser() {
        Log.d(GlobalPurchaseUtil.class.getSimpleName(), "checkUser()");
        if (hasSubscriberData()) {
            Log.d(GlobalPurchaseUtil.class.getSimpleName(), "checkUser() hasSubscriberData(): " + hasSubscriberData());
            GlobalPurchaseUtil.GlobalPurchaseUserData userData = getSubscriberData();
            String loginID = userData.userName;
            String subscriberNo = userData.subscriberNo;
            String passphrase = userData.password;
            try {

                RequestResult requestResult = getServiceCallJson().checkUser(CommonUtils.isEmpty(loginID) ? subscriberNo : loginID, passphrase,
                        config.globalPurchase_user, config.globalPurchase_password, config.globalPurchase_tenant);
                String responseJson = requestResult.resultValue != null ? requestResult.resultValue : "";

                LogUtils.i("returned checkUser: " + (CommonUtils.isEmpty(loginID) ? subscriberNo : loginID));
                JSONArray rootArray = new JSONArray(responseJson);
                JSONObject rootObject = rootArray.getJSONObject(0);
                boolean success = rootObject.getJSONArray("result").getJSONObject(0).getJSONObject("user").getBoolean("success");
                String messageID = rootObject.getJSONArray("result").getJSONObject(0).getJSONObject("user").getJSONObject("message").getString("id");

                Log.i(GlobalPurchaseUtil.class.getSimpleName(), "returned checkUser:" + success + " Message: " + messageID);
                switch (Integer.parseInt(messageID)) {
                    case MSG_ID_USER_OK:
                        LogUtils.i("GlobalPurchaseUtil checkUser MSG_ID_USER_OK");
                        // optString avoids an exception here: abono wins, then ident, and if both
                        // are empty the previously stored subscriber number is kept.
                        String abono = rootObject.getJSONArray("result").getJSONObject(0).getJSONObject("user").optString("abono", "");
                        if (abono.length() > 0) {
                            userData.subscriberNo = abono;
                        } else {
                            String ident = rootObject.getJSONArray("result").getJSONObject(0).getJSONObject("user").optString("ident", "");
                            if (ident.length() > 0) {
                                userData.subscriberNo = ident;
                            }
                        }
                        // Marks the credentials as confirmed and writes them back, which also
                        // refreshes the cached login flag.
                        userData.checked = true;
                        saveSubscriberData(userData);
                        break;
                    case MSG_ID_USER_DOES_NOT_EXIST:
                        LogUtils.i("GlobalPurchaseUtil checkUser MSG_ID_USER_DOES_NOT_EXIST");
                    case MSG_ID_USER_NOT_VALID:
                        LogUtils.i("GlobalPurchaseUtil checkUser MSG_ID_USER_NOT_VALID");
                        // Writes empty credentials, so later calls to hasSubscriberData return
                        // false until a new login.
                        resetPurchaseData();
                        purchaseList.clear();
                    case MSG_ID_USER_VERIFICATION:
                        LogUtils.i("GlobalPurchaseUtil checkUser MSG_ID_USER_VERIFICATION");
                        // Same dialog as in userLogin, posted to the UI thread with the configured
                        // message for id 835 if one exists.
                        MainActivity.instance.runOnUiThread(() -> {
                            AlertDialog.Builder d = new AlertDialog.Builder(MainActivity.instance);
                            String msgTxt = MainActivity.instance.getString(R.string.gp_err_835);
                            for (AppConfig.Message msgObj : config.messages) {
                                if (MSG_ID_USER_VERIFICATION == msgObj.id && msgObj.value.length() > 0) {
                                    msgTxt = msgObj.value;
                                }
                            }

                            if (config.globalPurchase_aboServiceButton.length() > 0) {
                                d.setNegativeButton(config.globalPurchase_aboServiceButton, (dialog, which) -> {
                            MainActivity.openExternalWebView(config.globalPurchase_aboServiceUrl);
                        });
                            }

                            if (config.globalPurchase_aboServiceTitle.length() > 0) {
                                d.setTitle(config.globalPurchase_aboServiceTitle)
                                        .setMessage(msgTxt)
                                        .setPositiveButton(R.string.ok, null);
                            } else {
                                d.setTitle(MainActivity.instance.getString(R.string.error))
                                        .setMessage(msgTxt)
                                        .setPositiveButton(R.string.ok, null);
                            }
                            d.create().show();
                        });
                    default:
                        LogUtils.i("GlobalPurchaseUtil checkUser default: break!");
                }
                // The returned value is the server's success flag, regardless of which message id
                // was handled.
                return success;
            } catch (Exception e) {
                LogUtils.e("GlobalPurchaseUtil checkUser Exception: " + e.getMessage());
                e.printStackTrace();
            }
        }

        LogUtils.e("GlobalPurchaseUtil checkUser return false!");
        return false;
    }

    /**
     * Asks the service whether anonymous access applies to this device. It returns the abono only
     * when both success and noauth are true. It returns "" when the reply is a single space, when
     * either flag is false, and on any exception; callers treat "" as "no anonymous access".
     */
    public static String getNoAuth() {
        Log.d(GlobalPurchaseUtil.class.getSimpleName(), "getNoAuth()");
        try {
            String jsonString = getServiceCallJson().getNoAuth();
            if (jsonString.equals(" ")) {
                return "";
            }
            JSONObject rootObject = new JSONObject(jsonString);
            boolean success = rootObject.getBoolean("success");
            boolean noauth = rootObject.getBoolean("noauth");
            if (success && noauth) {
                return rootObject.getString("abono");
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }


    /**
     * First checks purchaseList for a purchase whose day range contains etag and whose edition is
     * allowed. If none matches, it asks Play Billing for active subscriptions and blocks until the
     * answer arrives. The result is true if any billed product id appears in
     * MainActivity.getStoreSubscriptionsIds().
     */
    public static boolean hasValidSubscription(Date etag) {
        Log.i(GlobalPurchaseUtil.class.getSimpleName(), "hasValidSubscription()");
        int len = config.storeItems.size();
        int lenPl = purchaseList.size();

        // Allowed editions are the globalPurchaseName of every configured store item. This set is
        // used only when no single edition is configured.
        List<String> listEdition = new ArrayList<String>();
        boolean checkResult = false;

        for (int i = 0; i < len; i++) {
            listEdition.add(config.storeItems.get(i).globalPurchaseName);
        }

        // A configured globalPurchase_edition narrows the check to that one edition name, matched
        // exactly.
        if (config.globalPurchase_edition.length() > 0) {
            for (int i = 0; i < lenPl; i++) {
                if (GlobalPurchaseUtil.date2Long(etag) >= purchaseList.get(i).fromDay && GlobalPurchaseUtil.date2Long(etag) <= purchaseList.get(i).toDay
                        && config.globalPurchase_edition.equals(purchaseList.get(i).edition)) {
                    return true;
                }
            }
        } else {
            for (int i = 0; i < lenPl; i++) {
                if (GlobalPurchaseUtil.date2Long(etag) >= purchaseList.get(i).fromDay && GlobalPurchaseUtil.date2Long(etag) <= purchaseList.get(i).toDay
                        && listEdition.contains(purchaseList.get(i).edition)) {
                    return true;
                }
            }
        }

        final List<String> subs = MainActivity.getStoreSubscriptionsIds();

        // The one-element array lets the callback write a value the waiting loop can see: 0 still
        // waiting, 1 answered without a match, 2 match found.
        final int[] resultFound = new int[]{0};
        try {
            MainActivity.instance.mGoogleBillingServiceConnection.mBillingClient.queryPurchasesAsync("subs", (billingResult, list) -> {
                for (Purchase purchase : list) {
                    LogUtils.i("hasValidSubscription mGoogleBillingServiceConnection purchase: " + purchase);
                    for (String sku : subs) {
                        LogUtils.i("hasValidSubscription mGoogleBillingServiceConnection sku: " + sku);
                        for (String purchaseSku : purchase.getSkus()) {
                            LogUtils.i("hasValidSubscription mGoogleBillingServiceConnection sku: " + sku + " purchaseSku: " + purchaseSku);
                            // break leaves only the innermost loop. The check after the sku loops
                            // sets 1 only while the value is still 0, so a found 2 is never
                            // lowered.
                            if (sku.equals(purchaseSku)) {
                                resultFound[0] = 2;
                                break;
                            }
                        }
                    }
                    if (resultFound[0] == 0) {
                        resultFound[0] = 1;
                    }

                }
                // Covers an empty purchase list, where the loop body never runs. Without it the
                // wait below would spin forever.
                if (resultFound[0] == 0) {
                    resultFound[0] = 1;
                }

            });

            // The calling thread sleeps in 100 ms steps until the callback has written 1 or 2.
            // There is no timeout.
            while (resultFound[0] == 0) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    LogUtils.e("Error while waiting");
                }
            }
            switch (resultFound[0]) {
                case 2:
                    checkResult = true;
                    break;
                case 1:
                    checkResult = false;
            }

        } catch (IllegalStateException e) {
            Log.d("hasValidSubscription", "IAB helper is not setup");
            return false;
        }
        return checkResult;
    }

    /**
     * Loads the purchases of the stored subscriber from the service. On success the fresh list is
     * persisted and returned. On a non-200 status or an exception, the cached list from the last
     * successful load is returned instead. Without stored credentials, only the cache is read.
     * Callers assign the result to the static purchaseList themselves.
     */
    public static List<GlobalPurchase> getPurchases() {

        Log.i(GlobalPurchaseUtil.class.getSimpleName(), "getPurchases() hasSubscriberData(): " + hasSubscriberData());

        // This local list shadows the static purchaseList, so nothing here changes the shared list
        // directly.
        List<GlobalPurchase> purchaseList = new ArrayList<GlobalPurchase>();

        if (hasSubscriberData()) {
            GlobalPurchaseUserData userData = getSubscriberData();
            String loginID = userData.userName;
            String subscriberNo = userData.subscriberNo;
            try {

                // The filter is a list of flat key/value sequences. Here it asks for items of type
                // Product for the configured object.
                List<List<String>> filter = new ArrayList<List<String>>();

                List<String> subFilter = new ArrayList<String>();
                subFilter.add("type");
                subFilter.add("Product");
                subFilter.add("object");
                subFilter.add(config.globalPurchase_object);
                filter.add(subFilter);

                String bluetoothName = null;
                String deviceID = MainActivity.getDeviceID();

                String version = "";
                try {
                    version = MainActivity.instance.getPackageManager().getPackageInfo(MainActivity.instance.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e2) {
                    e2.printStackTrace();
                }

                try {
                    // The device name goes along with the request. On API level 29 or lower it
                    // comes from the secure setting "bluetooth_name", otherwise from
                    // Settings.Global.DEVICE_NAME. If the read fails, null is sent.
                    if (android.os.Build.VERSION.SDK_INT <= 29) {
                        bluetoothName = Settings.Secure.getString(MainActivity.instance.getContentResolver(), "bluetooth_name");
                    } else {
                        bluetoothName = Settings.Global.getString(MainActivity.instance.getContentResolver(), Settings.Global.DEVICE_NAME);
                    }
                    LogUtils.i("getPurchases() deviceName : " + bluetoothName);
                } catch (Exception ex) {
                    Log.i(GlobalPurchaseUtil.class.getSimpleName(), "getPurchases() bluetoothName: " + bluetoothName);
                }

                Log.i(GlobalPurchaseUtil.class.getSimpleName(), "getPurchases() 2 start...");
                // The subscriber number is preferred as the account key; the login name is used
                // only when it is empty.
                RequestResult requestResult = getServiceCallJson().checkPurchase(!CommonUtils.isEmpty(subscriberNo) ? subscriberNo : loginID, filter,
                        config.globalPurchase_user, config.globalPurchase_password,
                        config.globalPurchase_tenant, deviceID, config.globalPurchase_application, version, bluetoothName);
                Log.i(GlobalPurchaseUtil.class.getSimpleName(), "getPurchases() 2 ende...");

                Log.i(GlobalPurchaseUtil.class.getSimpleName(), "getPurchases() requestResult.resultCode: " + requestResult.resultCode);

                // Any status other than 200 shows a toast on the UI thread and returns the cached
                // list. The cache is not overwritten, so it keeps the last good answer.
                if (requestResult.resultCode != 200) {
                    MainActivity.instance.runOnUiThread(() -> {
                        String msgTxt = MainActivity.instance.getResources().getString(R.string.gp_service_not_available);
                        Toast.makeText(MainActivity.instance, msgTxt, Toast.LENGTH_SHORT).show();
                    });
                    return restoreSubscriptionsLocal(SubscriberAttr.subscriber_loaded_data);
                }


                String responseJson = requestResult.resultValue != null ? requestResult.resultValue : "";

                LogUtils.i("getPurchases() returned json: " + responseJson.length());
                JSONArray rootArray = new JSONArray(responseJson);
                // An empty array, or a first element without "result", produces no purchases. The
                // empty list is still persisted below, replacing the cache.
                if (rootArray.length() > 0 && rootArray.getJSONObject(0).has("result")) {
                    JSONArray rootObjectArray = rootArray.getJSONObject(0).getJSONArray("result");

                    for (int i = 0; i < rootObjectArray.length(); i++) {
                        JSONObject purchaseObject = rootObjectArray.getJSONObject(i).getJSONObject("purchase");

                        // With an object configured, purchases for other objects are skipped. An
                        // empty setting accepts every object.
                        if (config.globalPurchase_object.length() > 0 && !config.globalPurchase_object.equals(purchaseObject.getString("object"))) {
                            continue;
                        }

                        try {
                            if (purchaseObject.has("message")) {
                                int msgId = Integer.parseInt(purchaseObject.getJSONObject("message").getString("id"));
                                // A blocking message discards the whole answer, including
                                // purchases already added from earlier items. It returns an empty
                                // list without persisting it, so the cache keeps the previous
                                // purchases.
                                if (msgId == MSG_ID_MAX_ACCESS_REACHED ||
                                        msgId == MSG_ID_NO_ACCESS_FOR_TIME ||
                                        msgId == MSG_ID_SUBSCRIPTION_NOT_ACTIVE ||
                                        msgId == MSG_ID_NEEDS_REGISTRATION ||
                                        msgId == MSG_ID_USER_VERIFICATION) {
                                    MainActivity.instance.runOnUiThread(() -> {
                                        AlertDialog.Builder d = new AlertDialog.Builder(MainActivity.instance);
                                        String msgTxt = "";
                                        // A configured text for the same id wins, and the last
                                        // matching entry is the one used. Only when none is
                                        // configured does the string resource apply; for
                                        // MSG_ID_MAX_ACCESS_REACHED, the resource is formatted
                                        // with the login id.
                                        for (AppConfig.Message msgObj : config.messages) {
                                            if (msgId == msgObj.id) {
                                                msgTxt = msgObj.value;
                                            }
                                        }
                                        if (msgTxt.length() == 0) {
                                            if (msgId == MSG_ID_MAX_ACCESS_REACHED) {
                                                msgTxt = MainActivity.instance.getResources().getString(R.string.gp_msg_max_access_reached, loginID);
                                            } else if (msgId == MSG_ID_NO_ACCESS_FOR_TIME) {
                                                msgTxt = MainActivity.instance.getResources().getString(R.string.gp_msg_no_access_for_time);
                                            } else if (msgId == MSG_ID_SUBSCRIPTION_NOT_ACTIVE) {
                                                msgTxt = MainActivity.instance.getResources().getString(R.string.gp_msg_subscription_not_active);
                                            } else if (msgId == MSG_ID_NEEDS_REGISTRATION) {
                                                msgTxt = MainActivity.instance.getResources().getString(R.string.gp_err_833);
                                            } else if (msgId == MSG_ID_USER_VERIFICATION) {
                                                msgTxt = MainActivity.instance.getResources().getString(R.string.gp_err_835);
                                            }
                                            Log.i(GlobalPurchaseUtil.class.getSimpleName(), "getPurchases() msgTxt: " + msgTxt);
                                        }
                                        // Here the web button is always added with the configured
                                        // label, unlike in userLogin, where it depends on the
                                        // label being non-empty.
                                        if (msgId == MSG_ID_USER_VERIFICATION) {
                                            d.setNegativeButton(config.globalPurchase_aboServiceButton, (dialog, which) -> {
                                                MainActivity.openExternalWebView(config.globalPurchase_aboServiceUrl);
                                        });
                                            d.setTitle(config.globalPurchase_aboServiceTitle)
                                                    .setMessage(msgTxt)
                                                    .setPositiveButton(R.string.ok, null);
                                        } else {
                                            d.setTitle(R.string.dlg_title_error)
                                                    .setMessage(msgTxt)
                                                    .setPositiveButton(R.string.ok, null);
                                        }

                                        d.create().show();
                                    });

                                    purchaseList.clear();

                                    return purchaseList;
                                } else if (msgId == MSG_ID_USER_DOES_NOT_EXIST || msgId == MSG_ID_USER_NOT_VALID) {
                                    Log.i(GlobalPurchaseUtil.class.getSimpleName(), "getPurchases() msgId: " + msgId);
                                    purchaseList.clear();

                                    resetPurchaseData();

                                    return purchaseList;
                                }

                            }
                        } catch (Exception e) {
                            Log.i(GlobalPurchaseUtil.class.getSimpleName(), "getPurchases() Exception: " + e.getMessage());
                            LogUtils.e(e);
                        }

                        GlobalPurchaseUtil.GlobalPurchase pur = new GlobalPurchaseUtil.GlobalPurchase();
                        pur.edition = purchaseObject.getString("edition");
                        pur.obj = purchaseObject.getString("object");
                        // A missing fromDay becomes 0 and a missing toDay the far-future default,
                        // so an item without a range counts as valid for every day.
                        pur.fromDay = Long.parseLong(purchaseObject.optString("fromDay", "0"));
                        pur.toDay = Long.parseLong(purchaseObject.optString("toDay", "20991231"));
                        try {
                            // The weekdays string is a comma list of booleans starting with
                            // Monday. For example, "true,true,true,true,true,false,false" allows
                            // Monday through Friday. A shorter list leaves the remaining days
                            // true. An eighth value overflows the array, and the exception is
                            // caught after the first seven have been set.
                            if (config.globalPurchase_weekdays) {
                                String weekdaysString = purchaseObject.optString("weekdays");
                                if (weekdaysString != null) {
                                    List<String> weekdays = Arrays.asList(weekdaysString.split(","));
                                    for (int j = 0; j < weekdays.size(); j++) {
                                        pur.weekdays[j] = Boolean.parseBoolean(weekdays.get(j));
                                    }
                                }


                            }
                        } catch(NullPointerException | ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }

                        // With MainActivity.jsFakeData set, every purchase ends on the day parsed
                        // from MainActivity.fakeDate instead of the server's toDay.
                        if (MainActivity.jsFakeData) {
                            pur.toDay = Long.parseLong(MainActivity.fakeDate);
                        }

                        // Only the first eight characters are used as the yyyyMMdd expiry, so a
                        // longer timestamp keeps just its day part. A shorter string falls back to
                        // the far-future default.
                        String expireTimeStamp = purchaseObject.optString("expireTimeStamp", "20991231");
                        if (expireTimeStamp.length() >= 8) {
                            pur.expireDate = Long.parseLong(expireTimeStamp.substring(0, 8));
                        } else {
                            pur.expireDate = 20991231l;
                        }
                        purchaseList.add(pur);
                    }
                }

                // Persisted only after every item has parsed, so the cache never holds a partly
                // read answer.
                saveSubscriptionsLocal(purchaseList, SubscriberAttr.subscriber_loaded_data);

                JSONArray rootArray1 = new JSONArray(responseJson);
                JSONObject rootObject = rootArray1.getJSONObject(0);
                boolean success = rootObject.getBoolean("success");
                return purchaseList;
            } catch (Exception e) {
                Log.i(GlobalPurchaseUtil.class.getSimpleName(), "getPurchases() Exception: " + e.getMessage());
                e.printStackTrace();
                // Any exception thrown during the request or parsing falls back to the cached
                // list.
                purchaseList = restoreSubscriptionsLocal(SubscriberAttr.subscriber_loaded_data);
            }
        } else {
            purchaseList = restoreSubscriptionsLocal(SubscriberAttr.subscriber_loaded_data);
        }
        return purchaseList;
    }

    /**
     * Same request and parsing as the no-argument form, but it uses the given ids instead of the
     * stored credentials; the noauth path calls it with the anonymous abono. It does not check the
     * status code. It persists only when a result array is present. Callers assign the returned
     * list to purchaseList.
     */
    public static List<GlobalPurchase> getPurchases(String loginID, String subscriberNo) {
        Log.d(GlobalPurchaseUtil.class.getSimpleName(), "getPurchases() hasSubscriberData(): " + hasSubscriberData());
        List<GlobalPurchase> purchaseList = new ArrayList<GlobalPurchase>();
        try {
            List<List<String>> filter = new ArrayList<List<String>>();

            List<String> subFilter = new ArrayList<String>();
            subFilter.add("type");
            subFilter.add("Product");
            subFilter.add("object");
            subFilter.add(config.globalPurchase_object);
            filter.add(subFilter);

            String bluetoothName = null;
            String deviceID = MainActivity.getDeviceID();

            String version = "";
            try {
                version = MainActivity.instance.getPackageManager().getPackageInfo(MainActivity.instance.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e2) {
                e2.printStackTrace();
            }
            try {
                if (android.os.Build.VERSION.SDK_INT <= 29) {
                    bluetoothName = Settings.Secure.getString(MainActivity.instance.getContentResolver(), "bluetooth_name");
                } else {
                    bluetoothName = Settings.Global.getString(MainActivity.instance.getContentResolver(), Settings.Global.DEVICE_NAME);
                }
            } catch (Exception ex) {
                Log.i(GlobalPurchaseUtil.class.getSimpleName(), "getPurchases() bluetoothName: " + bluetoothName);
            }

            Log.i(GlobalPurchaseUtil.class.getSimpleName(), "getPurchases() 1 start...");
            RequestResult requestResult = getServiceCallJson().checkPurchase(!CommonUtils.isEmpty(subscriberNo) ? subscriberNo : loginID, filter,
                    config.globalPurchase_user, config.globalPurchase_password,
                    config.globalPurchase_tenant, deviceID, config.globalPurchase_application, version, bluetoothName);
            Log.i(GlobalPurchaseUtil.class.getSimpleName(), "getPurchases() 1 ende...");

            String responseJson = requestResult.resultValue != null ? requestResult.resultValue : "";

            LogUtils.i("getPurchases() returned json: " + responseJson.length());
            JSONArray rootArray = new JSONArray(responseJson);
            if (rootArray.length() > 0 && rootArray.getJSONObject(0).has("result")) {
                JSONArray rootObjectArray = rootArray.getJSONObject(0).getJSONArray("result");
                for (int i = 0; i < rootObjectArray.length(); i++) {
                    JSONObject purchaseObject = rootObjectArray.getJSONObject(i).getJSONObject("purchase");

                    // Skips purchases for other objects whenever an object is configured, exactly
                    // as in the no-argument form.
                    if (config.globalPurchase_object.length() > 0 && !config.globalPurchase_object.equals(purchaseObject.getString("object"))) {
                        continue;
                    }

                    try {
                        if (purchaseObject.has("message")) {
                            int msgId = Integer.parseInt(purchaseObject.getJSONObject("message").getString("id"));
                            // A blocking message id shows the dialog and returns an empty list
                            // without touching the cache.
                            if (msgId == MSG_ID_MAX_ACCESS_REACHED ||
                                    msgId == MSG_ID_NO_ACCESS_FOR_TIME ||
                                    msgId == MSG_ID_SUBSCRIPTION_NOT_ACTIVE ||
                                    msgId == MSG_ID_NEEDS_REGISTRATION ||
                                    msgId == MSG_ID_USER_VERIFICATION) {
                                MainActivity.instance.runOnUiThread(() -> {
                                    AlertDialog.Builder d = new AlertDialog.Builder(MainActivity.instance);
                                    String msgTxt = "";
                                    for (AppConfig.Message msgObj : config.messages) {
                                        if (msgId == msgObj.id) {
                                            msgTxt = msgObj.value;
                                        }
                                    }
                                    if (msgTxt.length() == 0) {
                                        if (msgId == MSG_ID_MAX_ACCESS_REACHED) {
                                            msgTxt = MainActivity.instance.getResources().getString(R.string.gp_msg_max_access_reached, loginID);
                                        } else if (msgId == MSG_ID_NO_ACCESS_FOR_TIME) {
                                            msgTxt = MainActivity.instance.getResources().getString(R.string.gp_msg_no_access_for_time);
                                        } else if (msgId == MSG_ID_SUBSCRIPTION_NOT_ACTIVE) {
                                            msgTxt = MainActivity.instance.getResources().getString(R.string.gp_msg_subscription_not_active);
                                        } else if (msgId == MSG_ID_NEEDS_REGISTRATION) {
                                            msgTxt = MainActivity.instance.getResources().getString(R.string.gp_err_833);
                                        } else if (msgId == MSG_ID_USER_VERIFICATION) {
                                            msgTxt = MainActivity.instance.getResources().getString(R.string.gp_err_835);
                                        }
                                    }
                                    if (msgId == MSG_ID_USER_VERIFICATION) {
                                        d.setNegativeButton(config.globalPurchase_aboServiceButton, (dialog, which) -> {
                                            MainActivity.openExternalWebView(config.globalPurchase_aboServiceUrl);
                                    });
                                        d.setTitle(config.globalPurchase_aboServiceTitle)
                                                .setMessage(msgTxt)
                                                .setPositiveButton(R.string.ok, null);
                                    } else {
                                        d.setTitle(R.string.dlg_title_error)
                                                .setMessage(msgTxt)
                                                .setPositiveButton(R.string.ok, null);
                                    }

                                    d.create().show();
                                });

                                purchaseList.clear();

                                return purchaseList;
                            } else if (msgId == MSG_ID_USER_DOES_NOT_EXIST || msgId == MSG_ID_USER_NOT_VALID) {
                                purchaseList.clear();

                                resetPurchaseData();

                                return purchaseList;
                            }

                        }
                    } catch (Exception e) {
                        LogUtils.e(e);
                    }

                    GlobalPurchaseUtil.GlobalPurchase pur = new GlobalPurchaseUtil.GlobalPurchase();
                    pur.edition = purchaseObject.getString("edition");
                    pur.obj = purchaseObject.getString("object");
                    // Defaults and the weekday parsing match the no-argument form, so both paths
                    // build identical GlobalPurchase entries from the same reply.
                    pur.fromDay = Long.parseLong(purchaseObject.optString("fromDay", "0"));
                    pur.toDay = Long.parseLong(purchaseObject.optString("toDay", "20991231"));
                    try {
                        if (config.globalPurchase_weekdays) {
                            String weekdaysString = purchaseObject.optString("weekdays");
                            if (weekdaysString != null) {
                                List<String> weekdays = Arrays.asList(weekdaysString.split(","));
                                for (int j = 0; j < weekdays.size(); j++) {
                                    pur.weekdays[j] = Boolean.parseBoolean(weekdays.get(j));
                                }
                            }


                        }
                    } catch(NullPointerException | ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }

                    if (MainActivity.jsFakeData) {
                        pur.toDay = Long.parseLong(MainActivity.fakeDate);
                    }

                    String expireTimeStamp = purchaseObject.optString("expireTimeStamp", "20991231");
                    if (expireTimeStamp.length() >= 8) {
                        pur.expireDate = Long.parseLong(expireTimeStamp.substring(0, 8));
                    } else {
                        pur.expireDate = 20991231l;
                    }
                    purchaseList.add(pur);
                }
                // Persisting sits inside the result check, so a reply without results leaves the
                // cache as it was.
                saveSubscriptionsLocal(purchaseList, SubscriberAttr.subscriber_loaded_data);
            }

            JSONArray rootArray1 = new JSONArray(responseJson);
            JSONObject rootObject = rootArray1.getJSONObject(0);
            boolean success = rootObject.getBoolean("success");
            return purchaseList;
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the cached list from the last successful load is returned instead.
            purchaseList = restoreSubscriptionsLocal(SubscriberAttr.subscriber_loaded_data);
        }
        return purchaseList;
    }

    /**
     * Purchases confirmed by the server, in memory. It is replaced by the reload paths and by
     * userLogin, appended to by registerPurchase, and cleared on logout or a failed check.
     * checkPurchase reads it first.
     */
    private static List<GlobalPurchase> purchaseList = new ArrayList<GlobalPurchase>();

    /**
     * Purchases made on the device that the server has not accepted yet. They are persisted under
     * subscriber_uncommited_data and retried by handleUncomittedSubscriptions.
     */
    private static List<GlobalPurchase> uncomittedPurchaseList = new ArrayList<GlobalPurchase>();

    /**
     * Entitlements taken from Play Billing through registerGlobalPurchase. They live only in
     * memory and are emptied by cleanStoreItems.
     */
    private static final List<GlobalPurchase> purchaseStoreList = new ArrayList<GlobalPurchase>();


    /**
     * Returns the first configured store item whose id matches ignoring case, or null when the id
     * is null or nothing matches. Null entries in the config list are skipped.
     */
    public static AppConfig.StoreItem getStoreItemForId(String storeItemId) {

        if (storeItemId == null)
            return null;

        for (AppConfig.StoreItem storeItem : config.storeItems) {
            if (storeItem != null && storeItem.id.toLowerCase().compareToIgnoreCase(storeItemId.toLowerCase()) == 0) {
                return storeItem;
            }
        }

        return null;
    }

    /**
     * Same lookup by globalPurchaseName. The argument must not be null, and the first match wins
     * when several items share a name.
     */
    public static AppConfig.StoreItem getAnyStoreItemForGlobalPurchaseName(String globalPurchaseName) {

        for (AppConfig.StoreItem storeItem : config.storeItems) {
            if (storeItem != null && storeItem.globalPurchaseName.toLowerCase().compareToIgnoreCase(globalPurchaseName.toLowerCase()) == 0) {
                return storeItem;
            }
        }

        return null;
    }

    /**
     * Appends without de-duplication, so each billing pass in checkPurchase adds the same
     * subscription again. It also records the current time as the last purchase time.
     */
    public static void registerGlobalPurchase(GlobalPurchase purchase) {
        Log.d("", "registerGlobalPurchase purchase.edition: " + purchase.edition +
                " edition.name: " + purchase.storeItemId +
                " from: " + purchase.fromDay +
                " to:" + purchase.toDay);
        purchaseStoreList.add(purchase);

        Date actDate = new Date();
        saveLastPurchaseTime(actDate);
    }

    /**
     * Reports a local purchase to the service and returns true only when the service accepted it.
     * On an empty reply, success=false, an exception, or when no credentials are stored, the
     * purchase is queued as uncommitted instead. It clears htCheckedPurchases first so stale
     * checks are not reused.
     */
    private static boolean registerPurchase(final AppConfig.StoreItem edition, Date from, Date to) {
        Log.d(GlobalPurchaseUtil.class.getSimpleName(), "registerPurchase(" + edition + "," + from + "," + to + ")");
        htCheckedPurchases.clear();

        List<List<String>> filter = new ArrayList<List<String>>();

        if (edition != null) {
            // A "1m" item ends one month after from minus one day, and "1y" twelve months after
            // minus one day. For example, a start on the 31st followed by a 30-day month is
            // clamped by Calendar to the 30th, then becomes the 29th. Other durations keep the
            // passed end.
            if ("1m".equals(edition.duration)) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(from);
                cal.add(Calendar.MONTH, 1);
                cal.add(Calendar.DAY_OF_MONTH, -1);
                to = cal.getTime();
            }
            if ("1y".equals(edition.duration)) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(from);
                cal.add(Calendar.MONTH, 12);
                cal.add(Calendar.DAY_OF_MONTH, -1);
                to = cal.getTime();
            }
        }

        List<String> subFilter = new ArrayList<String>();
        // Without stored credentials there is no account to register against, so the purchase goes
        // straight to the uncommitted queue.
        if (hasSubscriberData()) {
            long fromLong = date2Long(from);
            long toLong = date2Long(to);

            if (edition != null) {
                String ed = edition.globalPurchaseName;
                if ("1m".equals(edition.duration)) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(from);
                    cal.add(Calendar.MONTH, 1);
                    cal.add(Calendar.DAY_OF_MONTH, -1);
                    to = cal.getTime();
                }
                if ("1y".equals(edition.duration)) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(from);
                    cal.add(Calendar.MONTH, 12);
                    cal.add(Calendar.DAY_OF_MONTH, -1);
                    to = cal.getTime();
                }

                GlobalPurchaseUserData userData = getSubscriberData();
                try {
                    String subscriberNo = userData.subscriberNo;

                    // The filter is one flat key/value sequence. With an access type configured,
                    // only that value follows "accessType". Otherwise "buy" follows, plus an
                    // edition pair naming the purchase's globalPurchaseName.
                    subFilter.add("type");
                    subFilter.add("Product");
                    subFilter.add("application");
                    subFilter.add("app");
                    subFilter.add("ident");
                    subFilter.add(subscriberNo);
                    subFilter.add("accessType");
                    if (edition.globalPurchaseAccessType.length() > 0) {
                        subFilter.add(edition.globalPurchaseAccessType);
                    } else {
                        subFilter.add("buy");
                        subFilter.add("edition");
                        subFilter.add(ed);
                    }
                    subFilter.add("fromDay");
                    subFilter.add("" + fromLong);
                    subFilter.add("toDay");
                    subFilter.add("" + toLong);

                    subFilter.add("object");
                    subFilter.add(config.globalPurchase_object);

                    filter.add(subFilter);

                    RequestResult requestResult = serviceJson.registerPurchase(subscriberNo, filter, config.globalPurchase_user, config.globalPurchase_password,
                            config.globalPurchase_tenant);
                    String responseJson = requestResult.resultValue != null ? requestResult.resultValue : "";
                    LogUtils.i("registerPurchase() returned json:" + responseJson);

                    // An empty reply counts as not accepted. The purchase is kept for a later
                    // retry rather than lost.
                    if (CommonUtils.isEmpty(responseJson)) {
                        addToUncomittedPurchaseList(edition, from, to);
                        return false;
                    }

                    JSONArray rootArray = new JSONArray(responseJson);
                    JSONObject rootObject = rootArray.getJSONObject(0);
                    boolean success = rootObject.getBoolean("success");
                    if (!success) {
                        addToUncomittedPurchaseList(edition, from, to);
                        return false;
                    }
                    // Accepted purchases are added to the in-memory list right away; they reach
                    // the persisted cache on the next getPurchases.
                    GlobalPurchase pur = getPurchase(ed, edition.id, from, to);
                    GlobalPurchaseUtil.purchaseList.add(pur);

                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    addToUncomittedPurchaseList(edition, from, to);
                    return false;
                }
            } else {
                // Reached only for a null edition with stored credentials: it returns false and
                // queues nothing.
                return false;
            }
        } else {
            addToUncomittedPurchaseList(edition, from, to);
            return false;
        }
    }

    /**
     * Appends to the uncommitted list and rewrites the whole persisted copy, so the queue survives
     * a restart.
     */
    private static void addToUncomittedPurchaseList(AppConfig.StoreItem edition, Date from, Date to) {
        GlobalPurchase pur = getPurchase(edition.globalPurchaseName, edition.id, from, to);
        uncomittedPurchaseList.add(pur);
        saveSubscriptionsLocal(uncomittedPurchaseList, SubscriberAttr.subscriber_uncommited_data);
    }

    /**
     * Builds an entry for the configured object with yyyyMMdd days. expireDate and weekdays keep
     * their defaults: far-future expiry, every day allowed.
     */
    private static GlobalPurchase getPurchase(String edition, String storeItemId, Date from, Date to) {
        GlobalPurchase pur = new GlobalPurchase();
        pur.edition = edition;
        pur.storeItemId = storeItemId;
        pur.obj = config.globalPurchase_object;
        pur.fromDay = date2Long(from);
        pur.toDay = date2Long(to);
        return pur;
    }

    /**
     * Formats in the default time zone and parses the result as a number, so the value is always
     * eight digits for four-digit years.
     */
    public static long date2Long(Date date) {
        return Long.parseLong(sdfDate2Long.format(date));
    }

    /**
     * Inverse of date2Long. A value that does not parse as yyyyMMdd is logged, and the epoch, new
     * Date(0), is returned.
     */
    public static Date long2Date(long fromDay) {
        try {
            return sdfDate2Long.parse("" + fromDay);
        } catch (Exception e) {
            LogUtils.e(e.getMessage(), e);
        }
        return new Date(0);
    }


    /**
     * Creates an account on the service. Only MSG_ID_USER_REGISTRATED returns data, with
     * subscriberNo taken from abono and checked set; every other outcome returns null. Nothing is
     * persisted here. Only number and JSON exceptions are caught; others reach the caller.
     */
    public static GlobalPurchaseUserData registerUser(String loginName, String password) {
        Log.d(GlobalPurchaseUtil.class.getSimpleName(), "registerUser(" + loginName + ")");
        GlobalPurchaseUserData userData = new GlobalPurchaseUserData();
        userData.userName = loginName;
        userData.password = password;
        userData.checked = false;
        try {
            RequestResult requestResult = getServiceCallJson().registerUser(loginName, password, new ArrayList<>(), config.globalPurchase_user,
                    config.globalPurchase_password, config.globalPurchase_tenant);
            String responseJson = requestResult.resultValue != null ? requestResult.resultValue : "";
            LogUtils.i("registerUser() returned json:" + responseJson);

            JSONArray rootArray = new JSONArray(responseJson);
            JSONObject rootObject = rootArray.getJSONObject(0);
            boolean success = rootObject.getJSONArray("result").getJSONObject(0).getJSONObject("user").getBoolean("success");
            String messageText = rootObject.getJSONArray("result").getJSONObject(0).getJSONObject("user").getJSONObject("message").getString("text");
            int msgId = Integer.parseInt(rootObject.getJSONArray("result").getJSONObject(0).getJSONObject("user").getJSONObject("message").getString("id"));
            if (msgId == MSG_ID_USER_REGISTRATED) {
                userData.subscriberNo = rootObject.getJSONArray("result").getJSONObject(0).getJSONObject("user").getString("abono");
                userData.checked = true;
                return userData;
            }

        } catch (NumberFormatException | JSONException e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * The answer depends on the edition name alone: it is the active flag of the first store item
     * with a matching editionName, ignoring case, and true when none matches.
     */
    public static boolean isEditonToBuy(final String id, final String edition, final Date fromDate, final Date toDate) {
        for (AppConfig.StoreItem se : config.storeItems) {
            if (se.editionName.compareToIgnoreCase(edition) == 0) {
                return se.active;
            }
        }
        return true;
    }

    /**
     * Credentials as stored in preferences. A non-empty password is what hasSubscriberData treats
     * as "logged in".
     */
    public static class GlobalPurchaseUserData {
        public String userName = "";
        public String password = "";
        public String subscriberNo = "";

        public boolean checked = false;
    }

    /**
     * The constant names are the SharedPreferences keys, through toString(). Renaming a constant
     * would make stored data unreachable.
     */
    public enum SubscriberAttr {

        subscriber_user, subscriber_number, subscriber_password, subscriber_checked, subscriber_uncommited_data, subscriber_loaded_data, subscriber_last_purchase



    }

    /**
     * The names are used as keys in the newsstand preferences file, so they must stay unchanged
     * for saved settings to load.
     */
    public enum NewsstandConfigAttr {

        active, mobile, wifi, bluetooth, roaming, prefered_edition_id, prefered_edition_name, push_categories, category_push_active;

    }

    public static class NewsstandConfig {

        public boolean active;
        public boolean wifi;
        public boolean mobile;
        public boolean bluetooth;
        public boolean roaming;
        public String preferedEditionId;
        public String preferedEditionName;
        public Set<String> pushCategories;
        public boolean categoryPushActive;
    }

    /**
     * Returns the id of the first store item whose editionName matches ignoring case, or "" when
     * none does. It reads MainActivity.dataSource's config, not the config stored here.
     */
    public static String getIssues(String preferedEditionName) {
        AppConfig config = MainActivity.dataSource.getConfig();
        for (final AppConfig.StoreItem nextItem : config.storeItems) {
            if (nextItem.editionName.equalsIgnoreCase(preferedEditionName)) {
                return nextItem.id;
            }
        }
        return "";
    }

    /**
     * Counts store items sharing an id. checkPurchase treats a count above one as a product that
     * covers several editions.
     */
    public static int countEditionID(String otherEdition) {
        AppConfig config = MainActivity.dataSource.getConfig();
        int count = 0;
        for (final AppConfig.StoreItem nextItem : config.storeItems) {
            if (nextItem.id.equalsIgnoreCase(otherEdition)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Collects the edition names of every store item with the given id, in config order. The
     * result is empty when nothing matches.
     */
    public static List<String> getEdtionListWihID(String preferedEditionID) {
        AppConfig config = MainActivity.dataSource.getConfig();
        List<String> idList = new ArrayList<>();
        for (final AppConfig.StoreItem nextItem : config.storeItems) {
            if (nextItem.id.equalsIgnoreCase(preferedEditionID)) {
                idList.add(nextItem.editionName);
            }
        }
        return idList;
    }

    /**
     * Decides whether the edition may be opened for day f with end day to. It tries, in order: the
     * server list, the uncommitted queue, the billing-derived list, then a live Play Billing
     * query, stopping at the first that allows it. When no store item has this edition name, it
     * returns true without checking anything.
     */
    public static boolean checkPurchase(String o, String edition, Date f, Date to) {
        Log.i(GlobalPurchaseUtil.class.getSimpleName(), "checkPurchase(" + o + "," + edition + "," + f + ", " + to + ")");

        boolean result = true;

        // Converts the day of f into the weekdays index with Monday = 0. For Sunday, DAY_OF_WEEK
        // is 1 and Monday is 2, giving -1, which becomes 6 after adding 7.
        Calendar aktuellerTag = Calendar.getInstance();
        aktuellerTag.setFirstDayOfWeek(Calendar.MONDAY);
        aktuellerTag.setTime(f);
        int dayOfWeek = aktuellerTag.get(Calendar.DAY_OF_WEEK) - aktuellerTag.getFirstDayOfWeek();
        if (dayOfWeek < 0) {
            dayOfWeek += 7;
        }

        int len = config.storeItems.size();
        Date today = new Date();

        Log.i(GlobalPurchaseUtil.class.getSimpleName(), "checkPurchase(" + o + "," + edition + "," + f + ", " + to + ") OBJ: " + o.toString());

        // For object "WLZ" only: if no loaded purchase still runs through today, the list is
        // refetched with a blocking network call, and each purchase is recorded in
        // htCheckedPurchases.
        if (o.contentEquals("WLZ")) {
            MainActivity.lastDate = today;
            boolean matchFound = false;
            for (int i = 0; i < purchaseList.size(); i++) {
                if (GlobalPurchaseUtil.date2Long(today) <= purchaseList.get(i).toDay) {
                    matchFound = true;
                    break;
                }
            }

            Log.d(GlobalPurchaseUtil.class.getSimpleName(), "checkPurchase() edition: " + edition + " etag: " + GlobalPurchaseUtil.date2Long(today) + " found in purchaseList(len: " + purchaseList.size() + "): " + matchFound);
            if (!matchFound) {
                purchaseList.clear();
                // getPurchases returns a new list, which replaces the shared one.
                purchaseList = getPurchases();

                for (int j = 0; j < purchaseList.size(); j++) {

                    LogUtils.i("checkPurchase() purchaseList(" + j + ") fromDay: " + purchaseList.get(j).fromDay + " toDay: " + purchaseList.get(j).toDay);
                    htCheckedPurchases.put(purchaseList.get(j).edition + "_" + purchaseList.get(j).toDay, true);
                }
                for (Map.Entry<String, Boolean> mapElement : htCheckedPurchases.entrySet()) {
                    String key = mapElement.getKey();
                    boolean value = ((Boolean) mapElement.getValue()).booleanValue();

                    LogUtils.i("checkPurchase htCheckedPurchases(len: " + htCheckedPurchases.size() + "): key: " + key + " value: " + value);
                }


            }
        }
        String globalPurchaseName = "";
        List<String> foundStoreItems = new ArrayList<>();
        // The last matching store item supplies globalPurchaseName, while the ids of all matches
        // are collected for the uncommitted check.
        if (len > 0) {
            for (final AppConfig.StoreItem nextItem : config.storeItems) {

                if (nextItem.editionName.compareToIgnoreCase(edition) == 0) {
                    globalPurchaseName = nextItem.globalPurchaseName;
                    foundStoreItems.add(nextItem.id);
                    LogUtils.i("checkPurchase foundStoreItems add: " + nextItem.id);
                }
            }
        }

        // Without a matching store item, result stays at its initial true and the checks below are
        // skipped.
        if (globalPurchaseName.length() > 0) {
            result = false;
            for (int i = 0; i < purchaseList.size(); i++) {
                // An empty o matches any object. The edition must equal globalPurchaseName
                // exactly. f must lie within fromDay..toDay, and to must not pass expireDate.
                if ((o.length() == 0 || purchaseList.get(i).obj.equals(o)) && purchaseList.get(i).edition.equals(globalPurchaseName)
                        && GlobalPurchaseUtil.date2Long(f) >= purchaseList.get(i).fromDay && GlobalPurchaseUtil.date2Long(f) <= purchaseList.get(i).toDay
                        && GlobalPurchaseUtil.date2Long(to) <= purchaseList.get(i).expireDate) {

                    // A matching purchase still depends on its weekday flag. A false flag does not
                    // stop the search, so a later purchase may allow the day.
                    result = purchaseList.get(i).weekdays[dayOfWeek];
                    LogUtils.i("checkPurchase foundStoreItems dayOfWeek: " + dayOfWeek + " add: " + result);

                    if (result) {
                        break;
                    }
                }
            }

            if (result) {
                return result;
            }

            // Also accepts entries whose storeItemId belongs to the edition, and compares the
            // edition ignoring case. The loop has no break, so the last matching entry decides.
            for (int i = 0; i < uncomittedPurchaseList.size(); i++) {
                if ((o.length() == 0 || uncomittedPurchaseList.get(i).obj.equals(o))
                        && (uncomittedPurchaseList.get(i).edition.compareToIgnoreCase(globalPurchaseName) == 0 || foundStoreItems.contains(uncomittedPurchaseList.get(i).storeItemId))
                        && GlobalPurchaseUtil.date2Long(f) >= uncomittedPurchaseList.get(i).fromDay && GlobalPurchaseUtil.date2Long(f) <= uncomittedPurchaseList.get(i).toDay
                        && GlobalPurchaseUtil.date2Long(to) <= uncomittedPurchaseList.get(i).expireDate) {
                    LogUtils.i("checkPurchase uncomittedPurchaseList foundStoreItems dayOfWeek: " + dayOfWeek + " add: " + result);
                    try {
                        result = uncomittedPurchaseList.get(i).weekdays[dayOfWeek];
                    } catch (Exception e) {
                    }
                }
            }
            if (!result) {
                // The billing-derived list is consulted only if nothing has allowed access yet;
                // again, the last match decides.
                for (int i = 0; i < purchaseStoreList.size(); i++) {
                    if ((o.length() == 0 || purchaseStoreList.get(i).obj.equals(o)) && purchaseStoreList.get(i).edition.equals(globalPurchaseName)
                            && GlobalPurchaseUtil.date2Long(f) >= purchaseStoreList.get(i).fromDay && GlobalPurchaseUtil.date2Long(f) <= purchaseStoreList.get(i).toDay
                            && GlobalPurchaseUtil.date2Long(to) <= purchaseStoreList.get(i).expireDate) {
                        result = purchaseStoreList.get(i).weekdays[dayOfWeek];
                        LogUtils.i("checkPurchase purchaseStoreList foundStoreItems dayOfWeek: " + dayOfWeek + " add: " + result);
                    }
                }
            }

            // Queries Play Billing and registers every billed subscription that maps to a store
            // item into purchaseStoreList, for later calls. The calling thread waits for the
            // answer.
            if (!result) {
                final int[] resultFound = new int[]{0};
                try {
                    LogUtils.i("checkPurchase mGoogleBillingServiceConnection");

                    MainActivity.instance.mGoogleBillingServiceConnection.mBillingClient.queryPurchasesAsync("subs", (billingResult, purchaseList) -> {
                        LogUtils.i("checkPurchase mGoogleBillingServiceConnection purchaseList.size: " + purchaseList.size());
                        LogUtils.i("checkPurchase mGoogleBillingServiceConnection purchaseList: " + purchaseList.toString());
                        LogUtils.i("checkPurchase mGoogleBillingServiceConnection billingResult: " + billingResult);
                        for (Purchase purchase : purchaseList) {
                            LogUtils.i("checkPurchase mGoogleBillingServiceConnection purchase: " + purchase);

                            for (String purchaseSku : purchase.getSkus()) {
                                final AppConfig.StoreItem storeItem = getStoreItemForId(purchaseSku);
                                // skus without a configured store item cannot be mapped to an edition
                                if (storeItem == null) {
                                    continue;
                                }
                                final String editionId = getIssues(storeItem.editionName);
                                LogUtils.i("checkPurchase mGoogleBillingServiceConnection sku: " + purchaseSku + " isAutoRenewing: " + purchase.isAutoRenewing());

                                // The window starts at midnight of the purchase time and lasts the
                                // item's duration in days. For an acknowledged auto-renewing
                                // subscription, it starts at today's midnight instead, so it
                                // always covers the current day.
                                final Date startDate = CommonUtils.getDateForMidnight(new Date(purchase.getPurchaseTime()));
                                Date endDate = CommonUtils.addDays(startDate, storeItem.getDurationInDays());


                                if (purchase.isAutoRenewing() && purchase.isAcknowledged()) {
                                    Date t = new Date();
                                    Date newStartDate = CommonUtils.getDateForMidnight(t);
                                    endDate = CommonUtils.addDays(newStartDate, storeItem.getDurationInDays());
                                }


                                GlobalPurchase gp = new GlobalPurchase();
                                gp.edition = storeItem.editionName;
                                gp.storeItemId = storeItem.id;
                                gp.fromDay = startDate.getTime();
                                gp.toDay = endDate.getTime();
                                gp.obj = o;
                                gp.type = "Product";
                                LogUtils.i("checkPurchase mGoogleBillingServiceConnection edition: " + gp.edition + " storeItemId: " + gp.storeItemId);
                                LogUtils.i("checkPurchase mGoogleBillingServiceConnection getDurationInDays(): " + storeItem.getDurationInDays());
                                LogUtils.i("checkPurchase mGoogleBillingServiceConnection startDate: " + startDate + " endDate: " + endDate);
                                LogUtils.i("checkPurchase mGoogleBillingServiceConnection fromDay: " + gp.fromDay + " toDay: " + gp.toDay);
                                LogUtils.i("checkPurchase mGoogleBillingServiceConnection obj: " + gp.obj);
                                registerGlobalPurchase(gp);


                                int cntEditionWithSameID = countEditionID(editionId);
                                // When several store items share this id, a purchase covering the
                                // day opens any edition. Otherwise the billed item's editionName
                                // must equal the requested edition exactly.
                                if (cntEditionWithSameID > 1){
                                    // The window is half-open: the start instant is included and
                                    // the end is not. For a 30-day item, f at midnight 30 days
                                    // after the start is already outside.
                                    if (f.before(endDate) && (f.after(startDate) || f.equals(startDate))) {
                                        LogUtils.i("checkPurchase mGoogleBillingServiceConnection cntEditionWithSameID: " + cntEditionWithSameID + " edition: " + edition + " startDate: " + startDate + " endDate: " + endDate);
                                        resultFound[0] = 2;
                                        // break leaves only the product-id loop. The 0-to-1 step
                                        // after it cannot overwrite a 2.
                                        break;
                                    }

                                }else{
                                    if (storeItem.editionName.equals(edition)) {
                                        if (f.before(endDate) && (f.after(startDate) || f.equals(startDate))) {
                                            LogUtils.i("checkPurchase mGoogleBillingServiceConnection edition: " + edition + " startDate: " + startDate + " endDate: " + endDate);
                                            resultFound[0] = 2;
                                            break;
                                        }
                                    }
                                }


                            }
                            if (resultFound[0] == 0) {
                                resultFound[0] = 1;
                            }
                        }
                        // An empty purchase list must still move the flag off 0, or the wait below
                        // would never end.
                        if (resultFound[0] == 0) {
                            resultFound[0] = 1;
                        }
                    });
                    LogUtils.i("checkPurchase mGoogleBillingServiceConnection 1 resultFound[" + resultFound[0] + "]: " + result);
                    try {
                        LogUtils.i("checkPurchase mGoogleBillingServiceConnection resultFound[0]: " + resultFound[0]);
                    } catch (Exception e) {
                    }
                    // Sleeps in 100 ms steps until the callback has answered. There is no timeout.
                    while (resultFound[0] == 0) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            LogUtils.e("Error while waiting");
                        }
                    }
                    switch (resultFound[0]) {
                        case 2:
                            LogUtils.i("checkPurchase mGoogleBillingServiceConnection 2 resultFound[" + resultFound[0] + "]: " + true);
                            result = true;
                            break;
                        case 1:
                            result = false;
                    }


                } catch (IllegalStateException | NullPointerException e) {
                    LogUtils.i("checkPurchase hasValidSubscription IAB helper is not setup");
                }
            }
        }
        LogUtils.i("checkPurchase(): check edition " + edition + " : " + GlobalPurchaseUtil.date2Long(f) + ", result=" + result);
        return result;
    }


    /**
     * Collects the editions of purchases running on today whose expiry is not before to2. Each
     * server edition name is mapped to the editionName of the first store item using it, and
     * unmapped names are kept as they are. The HashSet removes duplicates, so the order of the
     * returned list is unspecified.
     */
    public static List<String> getActivePurchasedEditions(Date today, Date to2) {
        Set<String> set = new HashSet<>();

        for (int i = 0; i < purchaseList.size(); i++) {
            if (GlobalPurchaseUtil.date2Long(today) >= purchaseList.get(i).fromDay && GlobalPurchaseUtil.date2Long(today) <= purchaseList.get(i).toDay
                    && GlobalPurchaseUtil.date2Long(to2) <= purchaseList.get(i).expireDate) {
                set.add(purchaseList.get(i).edition);
                LogUtils.i("getActivePurchasedEditions purchaseList: " + purchaseList.get(i).edition);
            }
        }

        List<String> editionList = new ArrayList<String>(set);
        for (int j = 0; j < editionList.size(); j++) {
            final AppConfig.StoreItem storeItem = getAnyStoreItemForGlobalPurchaseName(editionList.get(j));
            if ( storeItem != null){
                editionList.set(j,storeItem.editionName);
                LogUtils.i("getActivePurchasedEditions purchaseList: " + storeItem.editionName);
            }
        }

        return editionList;

    }


    /**
     * Retries every queued purchase with registerPurchase and keeps only those still refused.
     * Items whose store item no longer exists stay queued without a retry. It always returns true.
     */
    public static boolean handleUncomittedSubscriptions() {
        List<GlobalPurchase> currentUncomittedPurchases = new ArrayList<>();
        // Iterates a copy, because a refused registerPurchase appends to uncomittedPurchaseList
        // through addToUncomittedPurchaseList. Those extra appends are discarded when the list is
        // replaced below.
        List<GlobalPurchase> pl = new ArrayList<>(uncomittedPurchaseList);

        for (GlobalPurchase purchase : pl) {
            AppConfig.StoreItem storeItem = GlobalPurchaseUtil.getStoreItemForId(purchase.storeItemId);
            // The days round-trip through long2Date, and registerPurchase recomputes the end for
            // "1m" and "1y" items from the start day.
            boolean committed = storeItem != null && GlobalPurchaseUtil.registerPurchase(storeItem, long2Date(purchase.fromDay), long2Date(purchase.toDay));
            if (!committed) {
                currentUncomittedPurchases.add(purchase);
            }
        }

        uncomittedPurchaseList = currentUncomittedPurchases;
        saveSubscriptionsLocal(currentUncomittedPurchases, SubscriberAttr.subscriber_uncommited_data);
        return true;
    }

    /**
     * Stored as epoch milliseconds. apply() writes asynchronously, so a read on the same process
     * still sees the new value.
     */
    public static void saveLastPurchaseTime(Date date) {
        SharedPreferences settings = MainActivity.instance.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(SubscriberAttr.subscriber_last_purchase.toString(), date.getTime());
        editor.apply();

    }

    /**
     * Returns the epoch when no purchase time was ever saved, since the default is 0.
     */
    public static Date getLastPurchaseTime() {
        SharedPreferences settings = MainActivity.instance.getSharedPreferences(PREFS_NAME, 0);
        return new Date(settings.getLong(SubscriberAttr.subscriber_last_purchase.toString(), 0));
    }

    /**
     * Replaces the stored list for the given key as a whole. A null from toJson is stored too, and
     * later reads that key as missing.
     */
    private static void saveSubscriptionsLocal(List<GlobalPurchase> list, SubscriberAttr subscriberAttr) {
        SharedPreferences settings = MainActivity.instance.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        String list2Json = GlobalPurchase.toJson(list);
        editor.putString(subscriberAttr.toString(), list2Json);
        editor.apply();
    }

    /**
     * A missing or empty entry gives a new empty list. A malformed entry gives whatever fromJson
     * could read before failing.
     */
    private static List<GlobalPurchase> restoreSubscriptionsLocal(SubscriberAttr subscriberAttr) {
        SharedPreferences settings = MainActivity.instance.getSharedPreferences(PREFS_NAME, 0);
        String json = settings.getString(subscriberAttr.toString(), "");
        if (json.length() == 0) {
            return new ArrayList<>();
        }
        List<GlobalPurchase> list = GlobalPurchase.fromJson(json);
        return list;
    }

    /**
     * Drops all billing-derived entitlements; they are rebuilt the next time checkPurchase queries
     * Play Billing.
     */
    public static void cleanStoreItems() {
        Log.d(GlobalPurchaseUtil.class.getSimpleName(), "cleanStoreItems() purchaseStoreList.clear()");
        purchaseStoreList.clear();

    }

    /**
     * Convenience form with no completion message.
     */
    public static boolean reloadSubscriptions() {
        Log.d(GlobalPurchaseUtil.class.getSimpleName(), "reloadSubscriptions()");
        return reloadSubscriptions(null, 0);
    }

    /**
     * Restores both cached lists synchronously, so checks work right away, then refreshes on a new
     * thread and returns true immediately. With credentials stored, the order is: checkUser, then
     * retry queued purchases, then refetch, so the fresh list includes anything just committed.
     * Without credentials, the anonymous path runs only when config allows it, and the handler is
     * then never notified.
     */
    public static boolean reloadSubscriptions(final Handler handler, final int messageId) {
        Log.d(GlobalPurchaseUtil.class.getSimpleName(), "reloadSubsribtions()");
        purchaseList = restoreSubscriptionsLocal(SubscriberAttr.subscriber_loaded_data);
        uncomittedPurchaseList = restoreSubscriptionsLocal(SubscriberAttr.subscriber_uncommited_data);

        try {
            LogUtils.i("reloadSubscriptions purchaseList: " + purchaseList.size() + " uncomittedPurchaseList: " + uncomittedPurchaseList.size());
        } catch (Exception ex) {
        }


        if (hasSubscriberData()) {
            new Thread(() -> {
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                LogUtils.i("GlobalPurchaseUtil reloadSubscriptions new ThreadID: " + Thread.currentThread().getId());
                try {
                    // Gives the worker thread a Looper before the network calls and dialog posts
                    // run.
                    Looper.prepare();
                    if (checkUser()) {
                        handleUncomittedSubscriptions();
                        List<GlobalPurchase> gpList = getPurchases();
                        Log.d(GlobalPurchaseUtil.class.getSimpleName(), "Reload: " + gpList);
                        purchaseList = gpList;
                        // MainActivity.sendMsg(1) is sent only after a successful refresh. The
                        // handler below is messaged in every outcome, including exceptions.
                        MainActivity.sendMsg(1);
                    } else {
                        purchaseList.clear();
                    }
                } catch (Exception e) {
                    LogUtils.e(e);
                }
                if (handler != null) {
                    handler.sendEmptyMessage(messageId);
                }
            }).start();
        } else {
            // Anonymous access reloads purchases for the abono returned by getNoAuth, or empties
            // the list when there is none.
            if (config.globalPurchase_noAuth) {
                new Thread(() -> {
                    try {
                        Looper.prepare();
                        String abono = getNoAuth();
                        if (abono.length() > 0) {
                            List<GlobalPurchase> gpList = getPurchases("noauth", abono);
                            Log.d(GlobalPurchaseUtil.class.getSimpleName(), "Reload noauth: " + gpList);
                            purchaseList = gpList;
                            MainActivity.sendMsg(1);
                        } else {
                            purchaseList.clear();
                        }
                    } catch (Exception e) {
                        LogUtils.e(e);
                    }
                    if (handler != null) {
                        handler.sendEmptyMessage(messageId);
                    }
                }).start();
            }
        }

        return true;
    }


    /**
     * Same steps as reloadSubscriptions, run on the caller's thread, which blocks until done.
     * Looper.prepare throws on a thread that already has a Looper; that exception lands in the
     * catch and skips the refresh, so the caller must be a thread without one. A failed user check
     * also unsubscribes from the "newsstand" topic.
     */
    public static boolean reloadSubscriptionsSync(final Handler handler, final int messageId) {
        Log.d(GlobalPurchaseUtil.class.getSimpleName(), "reloadSubsribtions()");
        purchaseList = restoreSubscriptionsLocal(SubscriberAttr.subscriber_loaded_data);
        uncomittedPurchaseList = restoreSubscriptionsLocal(SubscriberAttr.subscriber_uncommited_data);

        try {
            LogUtils.i("reloadSubscriptionsSync hasSubscriberData(): " + hasSubscriberData() +
                    " purchaseList: " + purchaseList.size() +
                    " uncomittedPurchaseList: " + uncomittedPurchaseList.size());
        } catch (Exception ex) {
        }

        if (hasSubscriberData()) {
            try {
                Looper.prepare();


                if (checkUser()) {
                    handleUncomittedSubscriptions();
                    List<GlobalPurchase> gpList = getPurchases();
                    Log.d(GlobalPurchaseUtil.class.getSimpleName(), "Reload sync: " + gpList);
                    purchaseList = gpList;
                } else {
                    purchaseList.clear();
                    // Unsubscribing is asynchronous; the listener only logs whether the request
                    // succeeded.
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("newsstand")
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    String msg = "NewsStand subscribed";
                                    if (!task.isSuccessful()) {
                                        msg = "Topic subscription failed";
                                    }
                                    Log.d("Firebase", msg);
                                }
                            });


                }

            } catch (Exception e) {
                LogUtils.e(e);
            }
            if (handler != null) {
                handler.sendEmptyMessage(messageId);
            }
        } else {
            if (config.globalPurchase_noAuth) {
                try {
                    Looper.prepare();
                    String abono = getNoAuth();
                    if (abono.length() > 0) {
                        List<GlobalPurchase> gpList = getPurchases("noauth", abono);
                        Log.d(GlobalPurchaseUtil.class.getSimpleName(), "Reload sync noauth: " + gpList);
                        purchaseList = gpList;
                    } else {
                        purchaseList.clear();
                    }
                } catch (Exception e) {
                    LogUtils.e(e);
                }
                if (handler != null) {
                    handler.sendEmptyMessage(messageId);
                }
            }
        }

        return true;
    }


    /**
     * Must be called before any other method here, since it installs the config they read. It then
     * starts the asynchronous reload.
     */
    public static boolean initSubscriptions(AppConfig config) {
        GlobalPurchaseUtil.config = config;
        return reloadSubscriptions();
    }

    /**
     * Writes the four credential keys and caches whether a password exists. It also stores a
     * SHA-256 hex digest of the user name under "uuid2" in a second private preferences file. An
     * empty password therefore counts as logged out.
     */
    public static void saveSubscriberData(GlobalPurchaseUserData subscriberData) {
        Log.i(GlobalPurchaseUtil.class.getSimpleName(), "Save: " + subscriberData.userName);
        SharedPreferences settings = MainActivity.instance.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SubscriberAttr.subscriber_user.toString(), subscriberData.userName);
        editor.putString(SubscriberAttr.subscriber_number.toString(), subscriberData.subscriberNo);
        editor.putString(SubscriberAttr.subscriber_password.toString(), subscriberData.password);
        editor.putBoolean(SubscriberAttr.subscriber_checked.toString(), subscriberData.checked);

        try {
            Log.i(GlobalPurchaseUtil.class.getSimpleName(), "saveSubscriberData tk: " + GalrirexSecurity.md5(subscriberData.password));
        } catch (Exception e) {
        }
        Log.i(GlobalPurchaseUtil.class.getSimpleName(), "saveSubscriberData subscriberData.checked: " + subscriberData.checked);



        try {
            SharedPreferences sharedPreferencesPrivate = MainActivity.instance.getSharedPreferences("", Context.MODE_PRIVATE);

            String usernameHash = "";
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] byteHash = digest.digest(subscriberData.userName.getBytes());
            BigInteger bigInt = new BigInteger(1, byteHash);
            // %064x left-pads with zeros so the hex string is always 64 characters, even when the
            // digest starts with a zero byte.
            usernameHash = String.format("%064x", bigInt);

            sharedPreferencesPrivate.edit()
                    .putString("uuid2", usernameHash)
                    .apply();
        } catch (NoSuchAlgorithmException e) {
            Log.e("GlobalPurchaseUtil", "saveSubscriberData Exception: " + e.getMessage());
            e.printStackTrace();
        }


        // Committed after the digest step, so a missing SHA-256 algorithm does not stop the
        // credentials from being saved.
        editor.apply();
        // Updating the cache here keeps hasSubscriberData consistent without reading preferences
        // again.
        userHasSubscriberData = subscriberData.password.length() != 0;
    }

    /**
     * Reads preferences only the first time; afterwards only saveSubscriberData changes the
     * answer.
     */
    public static boolean hasSubscriberData() {
        if (userHasSubscriberData == null) {
            userHasSubscriberData = !CommonUtils.isEmpty(MainActivity.instance.getSharedPreferences(PREFS_NAME, 0).getString(SubscriberAttr.subscriber_password.toString(), ""));
        }
        return userHasSubscriberData;
    }

    /**
     * Returns null when MainActivity.instance is null. A missing checked flag reads as true.
     */
    public static GlobalPurchaseUserData getSubscriberData() {
        if (MainActivity.instance != null) {
            SharedPreferences settings = MainActivity.instance.getSharedPreferences(PREFS_NAME, 0);
            GlobalPurchaseUserData subscriber = new GlobalPurchaseUserData();
            subscriber.userName = settings.getString(SubscriberAttr.subscriber_user.toString(), "");
            subscriber.subscriberNo = settings.getString(SubscriberAttr.subscriber_number.toString(), "");
            subscriber.password = settings.getString(SubscriberAttr.subscriber_password.toString(), "");
            subscriber.checked = settings.getBoolean(SubscriberAttr.subscriber_checked.toString(), true);
            return subscriber;
        } else {
            return null;
        }

    }

    /**
     * Missing keys default to off, except wifi, which defaults to on. A missing category set
     * becomes an empty set, so callers never see null.
     */
    public static NewsstandConfig getNewsstandConfig(Context context) {
        SharedPreferences settings = context.getSharedPreferences(NEWSSTAND_CFG, 0);
        NewsstandConfig nsCfg = new NewsstandConfig();

        nsCfg.active = settings.getBoolean(NewsstandConfigAttr.active.toString(), false);
        nsCfg.mobile = settings.getBoolean(NewsstandConfigAttr.mobile.toString(), false);
        nsCfg.wifi = settings.getBoolean(NewsstandConfigAttr.wifi.toString(), true);
        nsCfg.bluetooth = settings.getBoolean(NewsstandConfigAttr.bluetooth.toString(), false);
        nsCfg.roaming = settings.getBoolean(NewsstandConfigAttr.roaming.toString(), false);
        nsCfg.preferedEditionId = settings.getString(NewsstandConfigAttr.prefered_edition_id.toString(), "");
        nsCfg.preferedEditionName = settings.getString(NewsstandConfigAttr.prefered_edition_name.toString(), "");
        nsCfg.pushCategories = settings.getStringSet(NewsstandConfigAttr.push_categories.toString(), null);
        if (nsCfg.pushCategories == null) {
            nsCfg.pushCategories = new HashSet<>();
        }
        nsCfg.categoryPushActive = settings.getBoolean(NewsstandConfigAttr.category_push_active.toString(), false);
        return nsCfg;
    }

    /**
     * Writes every field in one apply() call. A null category set is stored as empty. It always
     * returns true.
     */
    public static boolean setNewsstandConfig(Context context, NewsstandConfig nsCfg) {
        SharedPreferences settings = context.getSharedPreferences(NEWSSTAND_CFG, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(NewsstandConfigAttr.active.toString(), nsCfg.active);
        editor.putBoolean(NewsstandConfigAttr.mobile.toString(), nsCfg.mobile);
        editor.putBoolean(NewsstandConfigAttr.wifi.toString(), nsCfg.wifi);
        editor.putBoolean(NewsstandConfigAttr.bluetooth.toString(), nsCfg.bluetooth);
        editor.putBoolean(NewsstandConfigAttr.roaming.toString(), nsCfg.roaming);
        editor.putString(NewsstandConfigAttr.prefered_edition_id.toString(), nsCfg.preferedEditionId);
        editor.putString(NewsstandConfigAttr.prefered_edition_name.toString(), nsCfg.preferedEditionName);
        editor.putStringSet(NewsstandConfigAttr.push_categories.toString(), (nsCfg.pushCategories != null ? nsCfg.pushCategories : new HashSet<>()));
        editor.putBoolean(NewsstandConfigAttr.category_push_active.toString(), nsCfg.categoryPushActive);
        editor.apply();
        return true;
    }

}
