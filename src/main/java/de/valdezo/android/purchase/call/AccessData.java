/*
 * Holds a user identifier together with a list of strings, set once in the constructor and read
 * back through getters.
 */
package de.valdezo.android.purchase.call;

import java.util.List;

public class AccessData {
	String ident;
	List<String> dataList;

	public AccessData(String userIdent, List<String> dataList) {
		ident = userIdent;
		this.dataList = dataList;
	}

	public String getIdent() {
		return ident;
	}

	public List<String> getDataList() {
		return dataList;
	}

}
