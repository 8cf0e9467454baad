// Stand-in for the Adnuntius Android SDK (com.adnuntius.android.sdk), which no registry serves.
// Callback of AdnuntiusAdWebView.loadFromApi.
package com.adnuntius.android.sdk;

public interface CompletionHandler {

	void onComplete(int responseCode);

	void onFailure(String errorMessage);
}
