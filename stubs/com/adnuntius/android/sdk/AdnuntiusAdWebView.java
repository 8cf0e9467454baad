// Stand-in for the Adnuntius Android SDK (com.adnuntius.android.sdk), which no registry serves.
// No ad server is rebuilt: the view stays an empty WebView and every request completes, on the
// main thread, as a no-fill (HTTP 204 No Content: nothing served, not an error).
package com.adnuntius.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.net.HttpURLConnection;

public class AdnuntiusAdWebView extends WebView {

	public static final int NO_CONTENT = HttpURLConnection.HTTP_NO_CONTENT;

	public AdnuntiusAdWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadFromApi(String adRequestJson, CompletionHandler handler) {
		new Handler(Looper.getMainLooper()).post(() -> handler.onComplete(NO_CONTENT));
	}
}
