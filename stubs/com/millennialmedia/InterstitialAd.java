// Stand-in for the Millennial Media SDK (com.millennialmedia.InterstitialAd), which no registry serves.
// No ad service is rebuilt: load reports, on the main thread, the failure an SDK reports when
// it has no ad; show on an ad that never loaded throws MMException.
package com.millennialmedia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.millennialmedia.internal.AdPlacement;

public class InterstitialAd {

	public interface InterstitialListener {
		void onLoaded(InterstitialAd interstitialAd);
		void onLoadFailed(InterstitialAd interstitialAd, InterstitialErrorStatus errorStatus);
		void onShown(InterstitialAd interstitialAd);
		void onShowFailed(InterstitialAd interstitialAd, InterstitialErrorStatus errorStatus);
		void onClosed(InterstitialAd interstitialAd);
		void onClicked(InterstitialAd interstitialAd);
		void onAdLeftApplication(InterstitialAd interstitialAd);
		void onExpired(InterstitialAd interstitialAd);
	}

	/** What the listener is told; the app's listener reads nothing of it. */
	public static class InterstitialErrorStatus {
	}

	public static class InterstitialAdMetadata {
	}

	private final String placementId;
	private InterstitialListener listener;

	private InterstitialAd(String placementId) {
		this.placementId = placementId;
	}

	public static InterstitialAd createInstance(String placementId) throws MMException {
		MMSDK.checkInitialized();
		return new InterstitialAd(placementId);
	}

	public void setListener(InterstitialListener listener) {
		this.listener = listener;
	}

	/** Asks for an ad; none is served, so the listener is told loading failed. */
	public void load(Context context, InterstitialAdMetadata metadata) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null) {
				listener.onLoadFailed(this, new InterstitialErrorStatus());
			}
		});
	}

	public void show(Context context, AdPlacement.DisplayOptions options) throws MMException {
		throw new MMException("Interstitial ad for placement " + placementId + " is not loaded");
	}
}
