/*
 * Builds JSON request bodies for purchase and user services and sends them over HTTP, returning
 * the response text. Each request body is a list whose first entry is a "service" map with the
 * caller's credentials, followed by one map per purchase or one user map, serialized with
 * JsonUtils. Every network call runs on a new background thread that appends response lines to a
 * StringBuffer, while the calling thread polls that buffer until it is non-empty or the abort
 * timeout passes. The base URLs live in static fields, so a setter must be called before any
 * request, and the value it sets is shared by every instance.
 */
package de.valdezo.android.purchase.call;

import android.os.Build;
import android.util.Log;

import cz.galrirex.inewshd.MainActivity;

import de.zalrevex.inews.util.AndroidUtils;
import de.zalrevex.inews.util.CommonUtils;
import de.zalrevex.inews.util.JsonUtils;
import de.zalrevex.inews.util.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

/**
 * Client for the purchase, user, admin and interstitial endpoints. Each public request method
 * blocks its caller for up to REQUEST_ABORT_TIMEOUT while a worker thread does the I/O, so it must
 * not be called on a thread that may not block.
 */
public class ServiceCallJson implements ServiceCallInterface {

    /**
     * Receives the SEVERE entries with stack traces for failed requests, next to the shorter
     * android.util.Log lines.
     */
    protected static final Logger logger = Logger.getLogger(ServiceCallJson.class.getName());
    /**
     * 50 * 1000 = 50000 ms. This is the longest time the calling thread polls for a response
     * before it gives up and returns an empty result.
     */
    private final long REQUEST_ABORT_TIMEOUT = 50 * 1000; // v ms
    /**
     * Static, so it is shared across instances and threads. It is set true on entering sendPost
     * and set false both by the worker thread and by every exit path of the caller.
     */
    private static boolean isWorking  = false;
    /**
     * Base address for the /services/ endpoints; sendPost and sendGet append
     * "/services/<command>/<name>" to it.
     */
    static String globalPurchaseServer = "";
    /**
     * Base address used only by sendGetInterstitials, which appends "/<command>/<name>" to it
     * without the /services segment.
     */
    static String globalPurchaseInterstitial = "";
    /**
     * Timestamp in milliseconds of the most recent sendPost call, refreshed at its start.
     */
    private long lastSendPost = System.currentTimeMillis();

    @Override
    public void setGlobalPurchaseServer(String _globalPurchaseServer) {
        // Although written through this, the field is static, so the new address applies to all
        // instances from now on.
        this.globalPurchaseServer = _globalPurchaseServer;
    }

    public void setGlobalPurchaseInterstitial(String globalPurchaseInterstitial) {
        // Writes the static interstitial base, so it takes effect for every instance.
        this.globalPurchaseInterstitial = globalPurchaseInterstitial;
    }

    private String getBaseURI() {
        return globalPurchaseServer;
    }

    private String getBaseInterstitialURI() {
        return globalPurchaseInterstitial;
    }

    @Override
    public RequestResult checkPurchase(String ident, List<List<String>> purchaseList, String login, String password, String tenant, String deviceId, String application, String versionIn, String deviceName) {
        String version = versionIn;
        try {
            // Any exception from logging is swallowed, so a logging failure never stops the
            // request.
            Log.d("ServiceCallJson", "checkPurchase() deviceId: " + deviceId + " application: " + application);
        } catch (Exception e) {
        }
        // The service map must come first; every request in this class puts the credentials at
        // index 0.
        List<Object> answerList = new ArrayList<>();
        answerList.add(createServiceMap(login, password, tenant));
        if (!purchaseList.isEmpty()) {
            for (List<String> purchase : purchaseList) {
                Map<String, Object> purchaseMap = new HashMap<>();
                answerList.add(purchaseMap);
                Map<String, Object> purchaseInnerMap = new HashMap<>();
                purchaseMap.put("purchase", purchaseInnerMap);

                // Built from Build fields, for example manufacturer "M", model "X" and SDK 33 give
                // "M_X_33".
                purchaseInnerMap.put("deviceType", Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.VERSION.SDK_INT);
                purchaseInnerMap.put("version", version);
                purchaseInnerMap.put("ident", ident);
                // Only null triggers the fallback to the device string; an empty deviceName is
                // sent as it is.
                if (deviceName == null) {
                    purchaseInnerMap.put("deviceName", Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.VERSION.SDK_INT);
                } else {
                    purchaseInnerMap.put("deviceName", deviceName);
                }
                if (deviceId != null)
                    purchaseInnerMap.put("appid", deviceId);
                if (CommonUtils.notEmpty(application))
                    purchaseInnerMap.put("application", application);

                // Because this put comes after the device fields, a first key such as "version" or
                // "ident" overwrites the value set above. Later pairs can overwrite keys in the
                // same way.
                purchaseInnerMap.put(purchase.get(0), purchase.get(1));
                // The bound size - 1 makes sure index + 1 exists. For
                // ["sku","a","page","3","x","y","z"] (size 7) the pairs at 2 and 4 are read, and
                // the trailing unpaired "z" is dropped.
                for (int index = 2; index < (purchase.size() - 1); index += 2) {
                    // The match ignores case, so "Page" and "ACCESSCOUNT" also get numeric
                    // conversion.
                    if (0 == purchase.get(index).compareToIgnoreCase("page") || 0 == purchase.get(index).compareToIgnoreCase("accesscount")) {
                        // a value that is not a number is sent as null
                        Integer toInt;
                        try {
                            // For example "3" becomes Integer 3, while "3a" or an out-of-range
                            // value lands in the catch and becomes null.
                            toInt = Integer.valueOf(purchase.get(index + 1));
                        } catch (NumberFormatException e) {
                            toInt = null;
                        }
                        purchaseInnerMap.put(purchase.get(index), toInt);
                    } else {
                        purchaseInnerMap.put(purchase.get(index), purchase.get(index + 1));
                    }
                }

            }
        } else {
            // With no purchases, a single purchase entry still carries the device, version and
            // ident fields, so the server always receives at least one purchase map.
            Map<String, Object> purchaseMap = new HashMap<>();
            answerList.add(purchaseMap);
            Map<String, Object> purchaseInnerMap = new HashMap<>();
            purchaseMap.put("purchase", purchaseInnerMap);
            purchaseInnerMap.put("deviceType", Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.VERSION.SDK_INT);
            purchaseInnerMap.put("version", version);
            purchaseInnerMap.put("ident", ident);
            if (deviceName == null) {
                purchaseInnerMap.put("deviceName", Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.VERSION.SDK_INT);
            } else {
                purchaseInnerMap.put("deviceName", deviceName);
            }
            if (deviceId != null)
                purchaseInnerMap.put("appid", deviceId);
            if (CommonUtils.notEmpty(application))
                purchaseInnerMap.put("application", application);
        }
        return sendPost("purchase", "checkPurchase", answerList);
    }

    /**
     * Sends the service map plus one purchase map per inner list to purchase/deletePurchase. An
     * empty purchaseList sends only the service map. There are no device fields here.
     */
    public RequestResult deletePurchase(String productId, List<List<String>> purchaseList, String login, String password, String tenant) {
        List<Object> answerList = new ArrayList<>();
        answerList.add(createServiceMap(login, password, tenant));
        for (List<String> purchase : purchaseList) {
            Map<String, Object> purchaseMap = new HashMap<>();
            answerList.add(purchaseMap);
            Map<String, Object> purchaseInnerMap = new HashMap<>();
            purchaseMap.put("purchase", purchaseInnerMap);
            purchaseInnerMap.put(purchase.get(0), purchase.get(1));
            // Set after the index 0 pair, so productId wins over a first key named "ident", but a
            // later pair with that key would still replace it.
            purchaseInnerMap.put("ident", productId);
            for (int index = 2; index < (purchase.size() - 1); index += 2) {
                if (0 == purchase.get(index).compareToIgnoreCase("page") || 0 == purchase.get(index).compareToIgnoreCase("accesscount")) {
                    // Unlike checkPurchase, a non-numeric "page" or "accesscount" value throws
                    // NumberFormatException out of this method and nothing is sent.
                    int toInt = StringHelper.toInt(purchase.get(index + 1));
                    purchaseInnerMap.put(purchase.get(index), toInt);
                } else {
                    purchaseInnerMap.put(purchase.get(index), purchase.get(index + 1));
                }
            }
        }
        RequestResult result = sendPost("purchase", "deletePurchase", answerList);
        return result;
    }

    @Override
    public RequestResult registerPurchase(String ident, List<List<String>> purchaseList, String login, String password, String tenant) {
        List<Object> answerList = new ArrayList<>();

        answerList.add(createServiceMap(login, password, tenant));
        for (List<String> purchase : purchaseList) {
            Map<String, Object> purchaseMap = new HashMap<>();
            answerList.add(purchaseMap);
            Map<String, Object> purchaseInnerMap = new HashMap<>();
            purchaseMap.put("purchase", purchaseInnerMap);

            purchaseInnerMap.put("type", purchase.get(1));
            purchaseInnerMap.put("ident", ident);
            for (int index = 2; index < (purchase.size() - 1); index += 2) {
                if (0 == purchase.get(index).compareToIgnoreCase("page") || 0 == purchase.get(index).compareToIgnoreCase("accesscount")) {
                    int toInt = StringHelper.toInt(purchase.get(index + 1));
                    purchaseInnerMap.put(purchase.get(index), toInt);
                } else {
                    purchaseInnerMap.put(purchase.get(index), purchase.get(index + 1));
                }
            }
        }
        RequestResult result = sendPost("purchase", "registerPurchase", answerList);
        return result;
    }

    @Override
    public RequestResult getUserData(String name, String login, String password, String tenant) {
        List<Object> answerList = new ArrayList<>();
        answerList.add(createServiceMap(login, password, tenant));
        UserData ud = new UserData(name);
        Map _purchaseMap = ud.getMapData();
        answerList.add(_purchaseMap);
        RequestResult result = sendPost("user", "getUserData", answerList);
        return result;
    }

    /**
     * Uses the same user/getUserData endpoint as getUserData, but the UserData is built from three
     * empty strings and the deviceId instead of a name.
     */
    public RequestResult getUserDataForDeviceId(String deviceId, String login, String password, String tenant) {
        List<Object> answerList = new ArrayList<>();
        answerList.add(createServiceMap(login, password, tenant));
        UserData ud = new UserData("","","",deviceId);
        Map _purchaseMap = ud.getMapData();
        answerList.add(_purchaseMap);
        RequestResult result = sendPost("user", "getUserData", answerList);
        return result;
    }

    @Override
    public RequestResult changePassword(String name, String newPassword, String login, String password, String tenant) {
        List<Object> answerList = new ArrayList<>();
        answerList.add(createServiceMap(login, password, tenant));
        UserData ud = new UserData(name, newPassword);
        Map _purchaseMap = ud.getMapData();
        answerList.add(_purchaseMap);
        RequestResult result = sendPost("user", "changePassword", answerList);
        return result;
    }

    @Override
    public RequestResult registerUser(String name, String password, List<String> purchaseList, String login, String password1, String tenant) {
        List<Object> answerList = new ArrayList<>();
        answerList.add(createServiceMap(login, password1, tenant));
        UserData ud = new UserData(name, password, purchaseList);
        Map _purchaseMap = ud.getMapData();
        answerList.add(_purchaseMap);
        RequestResult result = sendPost("user", "registerUser", answerList);
        return result;
    }

    @Override
    public RequestResult checkUser(String name, String password, String login, String password1, String tenant) {
        List<Object> answerList = new ArrayList<>();
        answerList.add(createServiceMap(login, password1, tenant));
        UserData ud = new UserData(name, password);
        Map _purchaseMap = ud.getMapData();
        answerList.add(_purchaseMap);
        RequestResult result = sendPost("user", "checkUser", answerList);
        return result;
    }

    /**
     * Makes a GET to admin/getNoAuth with no service map. It returns the response text, or an
     * empty string on failure or timeout.
     */
    public String getNoAuth() {
        List<Object> answerList = new ArrayList<>();
        String result = sendGet("admin", "getNoAuth", answerList);
        return result;
    }

    public String getInterstitials(String ident, String appname, String clientId) {
        // Builds the path as clientId/appname/ident under "interstitial". For example, base B,
        // clientId "c", appname "a" and ident "i" request "B/interstitial/c/a/i".
        String result = sendGetInterstitials("interstitial", clientId + "/" + appname + "/" + ident);
        return result;
    }

    @Override
    public RequestResult sendPost(String command, String name, String data) {
        isWorking = true;
        lastSendPost = System.currentTimeMillis();
        try {
            // StringBuffer is synchronized, so the worker can append while the caller reads its
            // length. A length above zero is the only completion signal between the two threads.
            final StringBuffer responseString = new StringBuffer();
            URL urlTmp;
            // For interstitial, every occurrence of "alfaGlobalPurchase" in the base is replaced.
            // A base ending in ".../alfaGlobalPurchase" becomes
            // ".../alfaGlobalPurchaseClient/services/interstitial/<name>".
            if (command.equals("interstitial")) {
                String urlAddress = getBaseURI().replace("alfaGlobalPurchase", "alfaGlobalPurchaseClient") + "/services/" + command + "/" + name;
                urlTmp = new URL(urlAddress);
            } else {
                // For example, command "purchase" and name "checkPurchase" give
                // "<base>/services/purchase/checkPurchase".
                String urlAddress = getBaseURI() + "/services/" + command + "/" + name;
                urlTmp = new URL(urlAddress);
            }

            AndroidUtils.getNetworkInfoForLog(MainActivity.instance);
            Log.d("ServiceCallJson", "sendPost() time: " + System.currentTimeMillis() + " url: " + urlTmp);
            final URL url = urlTmp;
            final String inputString = data;
            // Created before the thread so the worker can store resultCode in the same object that
            // the caller returns after a response arrives.
            RequestResult result = new RequestResult();
            // The caller never joins this thread. After a timeout it keeps running, and anything
            // it writes later is no longer seen.
            new Thread(() -> {
                isWorking = false;
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                LogUtils.i("ServiceCallJson sendPost new ThreadID: " + Thread.currentThread().getId() + " url: " + url);
                // The branch is chosen by whether the URL text contains "https" anywhere, and that
                // branch casts the connection to HttpsURLConnection.
                if (url.toString().contains("https")) {
                    HttpsURLConnection con = null;
                    try {
                        con = (HttpsURLConnection) url.openConnection();
                        con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        con.setRequestProperty("accept", "application/json; charset=utf-8");
                        con.setRequestMethod("POST");
                        con.setRequestProperty("Accept-Charset", "UTF-8");
                        con.setDoOutput(true);
                        con.setUseCaches(false);
                        // The body is written after connect. The response code is read before the
                        // input stream, so resultCode is already set when the first text reaches
                        // the buffer.
                        con.connect();

                        BufferedWriter bufferWriter = new BufferedWriter(new OutputStreamWriter(con.getOutputStream(), StandardCharsets.UTF_8));
                        bufferWriter.write(inputString);
                        bufferWriter.flush();
                        bufferWriter.close();
                        result.resultCode = con.getResponseCode();

                        BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(con.getInputStream(),StandardCharsets.UTF_8));
                        String inputLine;
                        // readLine strips line terminators, so a multi-line response is joined
                        // into one string with no line breaks.
                        while ((inputLine = inputStreamReader.readLine()) != null) {
                            responseString.append(inputLine);
                        }
                        inputStreamReader.close();
                        isWorking = false;

                    } catch (SSLHandshakeException e) {

                        Log.i("ServiceCallJson", "sendPost() url: " + url + " SSLHandshakeException: " + e.getMessage());
                        // SSL handshake failed: retry the request over plain http
                        HttpURLConnection con2 = null;
                        try {
                            URL fallbackUrl;
                            boolean interstitial = command.equals("interstitial");
                            if (interstitial) {
                                String urlAddress = getBaseURI().replace("https", "http").replace("alfaGlobalPurchase", "alfaGlobalPurchaseClient") + "/services/" + command + "/" + name;
                                fallbackUrl = new URL(urlAddress);
                            } else {
                                // The retry uses the same command and name and resends the same
                                // inputString, this time over plain HTTP.
                                String urlAddress = getBaseURI().replace("https", "http") + "/services/" + command + "/" + name;
                                fallbackUrl = new URL(urlAddress);
                            }
                            con2 = (HttpURLConnection) fallbackUrl.openConnection();
                            con2.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                            con2.setRequestProperty("accept", "application/json; charset=utf-8");
                            con2.setRequestMethod("POST");
                            con2.setRequestProperty("Accept-Charset", "UTF-8");
                            con2.setDoOutput(true);
                            con2.setUseCaches(false);
                            con2.connect();

                            BufferedWriter bufferWriter = new BufferedWriter(new OutputStreamWriter(con2.getOutputStream(), StandardCharsets.UTF_8));
                            bufferWriter.write(inputString);
                            bufferWriter.flush();
                            bufferWriter.close();
                            result.resultCode = con2.getResponseCode();

                            try {
                                Log.i("ServiceCallJson", "sendPost() url: " + url + " resultCode: " + con2.getResponseCode());
                            } catch (Exception ee) {
                            }

                            BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(con2.getInputStream(), StandardCharsets.UTF_8));
                            String inputLine;
                            while ((inputLine = inputStreamReader.readLine()) != null) {
                                responseString.append(inputLine);
                            }
                            inputStreamReader.close();
                            isWorking = false;

                        } catch (IOException ee) {
                            // The log line reports the original handshake message from e, while
                            // the logger records the retry's exception ee.
                            Log.d("ServiceCallJson", "sendPost() 1 could not get data for url: " + url + " Exception: " + e.getMessage());
                            logger.log(Level.SEVERE, "could not get data for url: " + url, ee);
                            // A single space ends the caller's wait at once, so a failed request
                            // returns resultValue " " instead of waiting out the timeout.
                            responseString.append(" ");
                            isWorking = false;
                        } catch (Exception ee) {
                            Log.d("ServiceCallJson", "sendPost() 2 could not get data for url: " + url + " Exception: " + e.getMessage());
                            logger.log(Level.SEVERE, "could not get data for url: " + url, ee);
                            isWorking = false;
                        } finally {
                            // Closes the fallback connection on every path of the retry.
                            con2.disconnect();
                            isWorking = false;
                        }
                    } catch (IOException e) {
                        logger.log(Level.SEVERE, "could not get data for url:" + url, e);
                        Log.d("ServiceCallJson", "sendPost() 3 could not get data for url: " + url + " Exception: " + e.getMessage());
                        // Same single-space marker as in the fallback, so the caller returns right
                        // away with resultValue " ".
                        responseString.append(" ");
                        isWorking = false;
                    } catch (Exception e) {
                        Log.d("ServiceCallJson", "sendPost() 4 could not get data for url: " + url + " Exception: " + e.getMessage());
                        logger.log(Level.SEVERE, "could not get data for url:" + url, e);
                        isWorking = false;
                    } finally {
                        con.disconnect();
                        isWorking = false;
                    }
                } else {
                    // The plain-HTTP branch catches only IOException, so any runtime exception
                    // ends the worker thread without a marker, and the caller times out.
                    HttpURLConnection con = null;
                    try {
                        con = (HttpURLConnection) url.openConnection();
                        con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        con.setRequestProperty("accept", "application/json; charset=utf-8");
                        con.setRequestMethod("POST");
                        con.setRequestProperty("Accept-Charset", "UTF-8");
                        con.setDoOutput(true);
                        con.setUseCaches(false);
                        con.connect();

                        BufferedWriter bufferWriter = new BufferedWriter(new OutputStreamWriter(con.getOutputStream(), StandardCharsets.UTF_8));
                        bufferWriter.write(inputString);
                        bufferWriter.flush();
                        bufferWriter.close();
                        result.resultCode = con.getResponseCode();

                        try {
                            // A second getResponseCode call returns the code already read rather
                            // than making another request.
                            Log.i("ServiceCallJson", "sendPost() url: " + url + " resultCode: " + con.getResponseCode());
                        } catch (Exception ee) {
                            isWorking = false;
                        }

                        BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
                        String inputLine;
                        while ((inputLine = inputStreamReader.readLine()) != null) {
                            responseString.append(inputLine);
                        }
                        inputStreamReader.close();
                        isWorking = false;

                    } catch (IOException e) {
                        logger.log(Level.SEVERE, "could not get data for url:" + url, e);
                        Log.d("ServiceCallJson", "sendPost() 5 could not get data for url: " + url + " Exception: " + e.getMessage());
                        responseString.append(" ");
                        isWorking = false;
                    } finally {
                        con.disconnect();
                        isWorking = false;
                    }

                }
            }).start();

            // The caller polls every 200 ms, so the 50000 ms window gives about 250 checks before
            // it gives up.
            long stopDate = System.currentTimeMillis() + REQUEST_ABORT_TIMEOUT;
            while (stopDate > System.currentTimeMillis()) {
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    isWorking = false;
                }
                if (responseString.length() > 0) {
                    LogUtils.i("ServiceCallJson sendPost new ThreadID: " + Thread.currentThread().getId() + " resultLen: " + responseString.length() + " thread done.");
                    isWorking = false;
                    break;
                }
            }
            // A response of only the " " failure marker still counts as text and is returned as
            // resultValue " ".
            if (responseString.length() > 0) {
                isWorking = false;
                result.resultValue = responseString.toString();
                Log.d("ServiceCallJson", "sendPost() new ThreadID: " + Thread.currentThread().getId() + " resultLen: " + responseString.length() + " ready done");
                return result;
            } else {
                isWorking = false;
                Log.d("ServiceCallJson", "sendPost() new ThreadID: " + Thread.currentThread().getId() + " timeout");
                // A timeout returns a new object, so any resultCode the worker stored in result is
                // not passed back.
                return new RequestResult();
            }
        } catch (IOException e) {
            isWorking = false;
            Log.d("ServiceCallJson", "sendPost() new ThreadID: " + Thread.currentThread().getId() + " IOException: " + e.getMessage());
            e.printStackTrace();
        } catch (Throwable t) {
            isWorking = false;
            Log.i("ServiceCallJson", "sendPost() new ThreadID: " + Thread.currentThread().getId() + " Throwable: " + t.getMessage());
            logger.log(Level.SEVERE, "sendPost()  error call service", t);
        }
        return new RequestResult();
    }

    /**
     * GETs command/name from the same base rule as sendPost. It returns the response text, " " on
     * an I/O failure in the worker, or "" on timeout or a bad URL. No request body is written.
     */
    public String sendGet(String command, String name, String data) {

        try {
            URL urlTmp;
            if (command.equals("interstitial")) {
                String urlAddress = getBaseURI().replace("alfaGlobalPurchase", "alfaGlobalPurchaseClient") + "/services/" + command + "/" + name;
                urlTmp = new URL(urlAddress);
            } else {
                String urlAddress = getBaseURI() + "/services/" + command + "/" + name;
                urlTmp = new URL(urlAddress);
            }

            Log.d("ServiceCallJson", "sendGet() url: " + urlTmp);
            final URL url = urlTmp;

            final StringBuffer responseString = new StringBuffer();
            new Thread(() -> {
                LogUtils.i("ServiceCallJson sendGet new ThreadID: " + Thread.currentThread().getId() + " url: " + url);
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                if (url.toString().contains("https")) {
                    HttpsURLConnection con = null;
                    try {
                        con = (HttpsURLConnection) url.openConnection();
                        con.setRequestProperty("Content-Type", "application/json");
                        con.setRequestProperty("Accept", "application/json");
                        // setRequestProperty replaces an earlier value for the same header, so the
                        // Accept header actually sent is "text/plain".
                        con.setRequestProperty("Accept", "text/plain");
                        con.setRequestMethod("GET");
                        con.setDoOutput(true);
                        con.setUseCaches(false);

                        con.connect();

                        // The response code is read only for logging; a failure here is ignored
                        // and the body is still read.
                        try {
                            Log.d("ServiceCallJson", "sendGet() url: " + url + " resultCode: " + con.getResponseCode());
                        } catch (IOException e) {
                        }

                        // No charset is given here, so the platform default is used; on Android
                        // that default is UTF-8.
                        BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String inputLine;
                        while ((inputLine = inputStreamReader.readLine()) != null) {
                            responseString.append(inputLine);
                        }
                        inputStreamReader.close();

                    } catch (IOException e) {
                        logger.log(Level.SEVERE, "could not get data for url:" + url, e);
                        responseString.append(" ");
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "could not get data for url:" + url, e);
                    } finally {
                        con.disconnect();
                    }
                } else {
                    HttpURLConnection con = null;
                    try {
                        con = (HttpURLConnection) url.openConnection();
                        con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        con.setRequestProperty("accept", "application/json; charset=utf-8");
                        // As in the https branch, this second put replaces the first, leaving
                        // accept as "text/plain".
                        con.setRequestProperty("accept", "text/plain");
                        con.setRequestMethod("GET");
                        con.setDoOutput(true);
                        con.setUseCaches(false);

                        con.connect();

                        try {
                            Log.d("ServiceCallJson", "sendGet() url: " + url + " resultCode: " + con.getResponseCode());
                        } catch (IOException e) {
                        }

                        BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
                        String inputLine;
                        while ((inputLine = inputStreamReader.readLine()) != null) {
                            responseString.append(inputLine);
                        }
                        inputStreamReader.close();

                    } catch (IOException e) {
                        // Writes the single-space marker so the caller stops polling early and
                        // returns " ".
                        logger.log(Level.SEVERE, "could not get data for url:" + url, e);
                        responseString.append(" ");
                    } finally {
                        con.disconnect();
                    }

                }
            }).start();

            // This poll runs every 50 ms inside the same 50000 ms window as sendPost.
            long stopDate = System.currentTimeMillis() + REQUEST_ABORT_TIMEOUT;
            while (stopDate > System.currentTimeMillis()) {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
                if (responseString.length() > 0) {
                    break;
                }
            }
            if (responseString.length() > 0) {
                return responseString.toString();
            } else {
                return "";
            }
        } catch (IOException e) {
            LogUtils.e("sendGet Exception: " + e.getMessage());
            e.printStackTrace();
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "error call service", t);
        }
        return "";
    }

    /**
     * GETs "<interstitial base>/<command>/<name>" with default connection settings and no extra
     * headers. It returns the text, " " on I/O failure, or "" on timeout or a bad URL.
     */
    public String sendGetInterstitials(String command, String name) {
        try {
            String urlAddress = getBaseInterstitialURI() + "/" + command + "/" + name;
            URL urlTmp = new URL(urlAddress);

            Log.d("ServiceCallJson", "sendGet() url: " + urlTmp);
            final URL url = urlTmp;

            final StringBuffer responseString = new StringBuffer();
            new Thread(() -> {
                LogUtils.i("ServiceCallJson sendGetInterstitials new Thread url: " + url);
                if (url.toString().contains("https")) {
                    HttpsURLConnection con = null;
                    try {
                        con = (HttpsURLConnection) url.openConnection();
                        con.connect();

                        BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String inputLine;
                        while ((inputLine = inputStreamReader.readLine()) != null) {
                            responseString.append(inputLine);
                        }
                        inputStreamReader.close();

                    } catch (IOException e) {
                        // The space lets the caller return at once; the following clause for other
                        // exceptions adds nothing, so the caller then times out with "".
                        logger.log(Level.SEVERE, "could not get data for url:" + url, e);
                        responseString.append(" ");
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "could not get data for url:" + url, e);
                    } finally {
                        con.disconnect();
                    }
                } else {
                    HttpURLConnection con = null;
                    try {
                        con = (HttpURLConnection) url.openConnection();
                        con.connect();

                        BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
                        String inputLine;
                        while ((inputLine = inputStreamReader.readLine()) != null) {
                            responseString.append(inputLine);
                        }
                        inputStreamReader.close();

                    } catch (IOException e) {
                        logger.log(Level.SEVERE, "could not get data for url:" + url, e);
                        responseString.append(" ");
                    } finally {
                        con.disconnect();
                    }

                }
            }).start();

            // Polls every 100 ms for up to 50000 ms.
            long stopDate = System.currentTimeMillis() + REQUEST_ABORT_TIMEOUT;
            while (stopDate > System.currentTimeMillis()) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                if (responseString.length() > 0) {
                    break;
                }
            }
            if (responseString.length() > 0) {
                return responseString.toString();
            } else {
                return "";
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "error call service", t);
        }
        return "";
    }


    @Override
    public Map<String, Object> createServiceMap(String login, String password, String tenant) {
        Map<String, Object> purchasesMap = new HashMap<>();
        Map<String, String> serviceInnerMap = new HashMap<>();
        serviceInnerMap.put("name", login);
        serviceInnerMap.put("password", password);
        serviceInnerMap.put("tenant", tenant);
        serviceInnerMap.put("os", "android");
        purchasesMap.put("service", serviceInnerMap);
        return purchasesMap;
    }

    /**
     * Serializes the list before sending. If JsonUtils throws, or the text is judged empty by
     * CommonUtils.isEmpty, no network call is made and an empty RequestResult is returned.
     */
    private RequestResult sendPost(String command, String name, List<Object> answerList) {
        String data = null;
        try {
            data = JsonUtils.toJsonString(answerList);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (data != null && !CommonUtils.isEmpty(data)) {
            // Overload resolution picks the String version here, because data is a String and not
            // a List.
            return sendPost(command, name, data);
        } else {
            return new RequestResult();
        }
    }

    /**
     * Serializes the list the same way as the POST helper. On failure, result stays "" and no
     * request is made.
     */
    private String sendGet(String command, String name, List<Object> answerList) {
        String data = null;
        try {
            data = JsonUtils.toJsonString(answerList);

        } catch (Exception e) {
            e.printStackTrace();
        }

        String result = "";
        if (data != null && !CommonUtils.isEmpty(data)) {
            result = sendGet(command, name, data);
        }
        // Prints the result to standard output on every call, whether it succeeded or not.
        System.out.println("GlobalPurchase Error stream result " + result);
        return result;
    }

    /**
     * Converts the page and accesscount values in deletePurchase and registerPurchase.
     */
    public static class StringHelper
    {
        /**
         * Uses Integer.parseInt, so "12" gives 12, while null, "12a" or a value beyond the int
         * range throws NumberFormatException to the caller.
         */
        public static int toInt(String number)
        {
            return Integer.parseInt(number);
        }
    }
}
