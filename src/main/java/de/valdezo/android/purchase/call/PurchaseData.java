/*
 * Carries a user identifier, app ID, device type and a list of purchases, where each purchase is
 * itself a list of strings. The constructor takes the purchase list last, after the three strings.
 */
package de.valdezo.android.purchase.call;

import java.util.List;

public class PurchaseData {
    String ident;
    List<List<String>> purchaseList;
    String appid;
    String deviceType;

    public PurchaseData(String ident, String appid, String deviceType, List<List<String>> purchaseList) {
        this.ident = ident;
        this.appid = appid;
        this.deviceType = deviceType;
        this.purchaseList = purchaseList;
    }

    public String getIdent() {
        return ident;
    }

    public String getAppid() {
        return appid;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public List<List<String>> getPurchaseList() {
        return purchaseList;
    }

}
