/*
 * Holds a user's identifier with an optional password, abono, app ID and list of strings, and
 * getMapData turns them into a nested map under the key "user" for sending. Optional string fields
 * default to empty and are left out of the map while empty, so constructors that omit them yield a
 * map carrying only ident.
 */
package de.valdezo.android.purchase.call;

import de.zalrevex.inews.util.CommonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserData {
	/**
	 * Empty defaults mean unset; getMapData leaves empty values out.
	 */
	String abono = "";
	String ident;
	String password = "";
	String appId = "";
	/**
	 * May stay null when a constructor without a list is used; getMapData checks for that.
	 */
	List<String> dataList;

	public UserData(String userIdent) {
		this.ident = userIdent;
	}

    public UserData(String ident, String password, List<String> dataList) {
        this.ident = ident;
        this.password = password;
        this.dataList = dataList;
    }

    public UserData(String ident, String password) {
		this.ident = ident;
		this.password = password;
	}

	public UserData(String userIdent, String passWord, String abono, List<String> dataList) {
		this.ident = userIdent;
		this.password = passWord;
		this.abono = abono;
		this.dataList = dataList;
	}
	public UserData(String ident, List<String> dataList) {
		this.ident = ident;
		this.dataList= dataList;
	}

	public UserData(String ident, String password, String abono) {
		this.ident = ident;
		this.password = password;
		this.abono = abono;
	}

	public UserData(String ident, String password, String abono, String appId) {
		this.ident = ident;
		this.password = password;
		this.abono = abono;
		this.appId = appId;
	}

	public String getIdent() {
		return ident;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Example: ident "a", password "p", dataList [k1, v1, k2] gives {user={ident=a, password=p,
	 * datalist={k1=v1}}}. The trailing k2 has no partner and is dropped because the loop stops at
	 * size - 1. A repeated key keeps the later value.
	 */
	public Map<String, Object> getMapData() {
		Map<String, Object> newMap = new HashMap<>();
		Map<String, Object> userMap = new HashMap<>();
		newMap.put("user", userMap);
		// ident is added unconditionally, so a null ident is stored as a null value.
		userMap.put("ident", getIdent());

		if (getPassword() != null && !CommonUtils.isEmpty(getPassword())) {
			userMap.put("password", getPassword());
		}
		if (getAbono() != null && !CommonUtils.isEmpty(getAbono())) {
			userMap.put("abono", getAbono());
		}
		if (CommonUtils.notEmpty(appId)) {
			userMap.put("appId", appId);
		}

		if (getDataList() != null && getDataList().size() > 0) {
			Map<String, String> dataMap = new HashMap<>();
			// The inner map goes into userMap before it is filled, so entries added by the loop
			// appear in the result.
			userMap.put("datalist", dataMap);
			// the data list holds alternating key/value entries
			for (int i = 0; i < getDataList().size() - 1; i+=2) {
				dataMap.put(getDataList().get(i), getDataList().get(i + 1));
			}
		}
		return newMap;
	}

	public List<String> getDataList() {
		return dataList;
	}

	String getAbono() {
		return abono;
	}

	String getAppId() {
		return appId;
	}
}
