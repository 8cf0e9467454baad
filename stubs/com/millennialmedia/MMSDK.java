// Stand-in for the Millennial Media SDK (com.millennialmedia), which no registry serves.
// Keeps the initialised flag and the AppInfo; no ad service is contacted.
package com.millennialmedia;

import android.app.Application;

public class MMSDK {

	private static boolean initialized;
	private static AppInfo appInfo;

	public static boolean isInitialized() {
		return initialized;
	}

	public static void initialize(Application application) {
		initialized = application != null;
	}

	public static void setAppInfo(AppInfo info) {
		appInfo = info;
	}

	static void checkInitialized() throws MMException {
		if (!initialized) {
			throw new MMException("Millennial Media SDK is not initialized");
		}
	}
}
