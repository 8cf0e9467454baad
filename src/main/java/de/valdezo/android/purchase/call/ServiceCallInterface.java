/*
 * Declares calls to a purchase server: setting its base URL, sending a raw POST, and user and
 * purchase operations that take an encryption key and return a RequestResult. Purchase lists use
 * the same list-of-string-lists shape as PurchaseData.
 */
package de.valdezo.android.purchase.call;

import java.util.List;
import java.util.Map;

public interface ServiceCallInterface {
	
	public void setGlobalPurchaseServer(String url);
	/**
	 * Posts the data with a public key and reports the outcome as a code plus value.
	 */
	public RequestResult sendPost(String url, String data, String publickey);
    public Map<String, Object> createServiceMap(String code, String pkg, String version);
    public RequestResult registerUser(String ident, String abono, List<String> dataList, String productId, String canal, String encryptKey);
	public RequestResult checkUser(String ident, String abono, String productId, String canal, String encryptKey);
	public RequestResult getUserData(String ident, String abono, String productId, String encryptKey);
	public RequestResult changePassword(String ident, String abono, String oldpassword, String newpassword, String encryptKey);
	/**
	 * Besides the purchase list, also takes product name, app version and OS.
	 */
	public RequestResult checkPurchase(String purchaseAccessIdentifier, List<List<String>> purchaseList, String productId,
									   String canal, String abono, String encryptKey, String prodname, String appversion,
									   String os);
	public RequestResult registerPurchase(String userIdent, List<List<String>> purchaseList, String productId, String canal, String encryptKey);
	
}
