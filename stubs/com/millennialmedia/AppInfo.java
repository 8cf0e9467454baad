// Stand-in for the Millennial Media SDK (com.millennialmedia), which no registry serves.
// Holds the app's site id; the stand-in only keeps it.
package com.millennialmedia;

public class AppInfo {

	private String siteId;

	public AppInfo setSiteId(String siteId) {
		this.siteId = siteId;
		return this;
	}
}
