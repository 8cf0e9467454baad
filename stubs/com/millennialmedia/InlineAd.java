// Stand-in for the Millennial Media SDK (com.millennialmedia.InlineAd), which no registry serves.
// No ad service is rebuilt: a request leaves the container empty and the listener hears,
// on the main thread, the failure an SDK reports when it has no ad to show.
package com.millennialmedia;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class InlineAd {

	public interface InlineListener {
		void onRequestSucceeded(InlineAd inlineAd);
		void onRequestFailed(InlineAd inlineAd, InlineErrorStatus errorStatus);
		void onClicked(InlineAd inlineAd);
		void onAdLeftApplication(InlineAd inlineAd);
		void onExpanded(InlineAd inlineAd);
		void onCollapsed(InlineAd inlineAd);
		void onResized(InlineAd inlineAd, int width, int height, boolean toOriginalSize);
		void onResize(InlineAd inlineAd, int width, int height);
	}

	public static class InlineErrorStatus {

		public static final int NO_AD_FOUND = 1;

		private final int errorCode;
		private final String description;

		public InlineErrorStatus(int errorCode, String description) {
			this.errorCode = errorCode;
			this.description = description;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public String getDescription() {
			return description;
		}
	}

	public static class AdSize {

		public final int width;
		public final int height;

		public AdSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public String toString() {
			return width + "x" + height;
		}
	}

	public static class InlineAdMetadata {

		private AdSize adSize;
		private String keywords;
		private String supportedOrientations;

		public InlineAdMetadata setAdSize(AdSize adSize) {
			this.adSize = adSize;
			return this;
		}

		public AdSize getAdSize() {
			return adSize;
		}

		public String getKeywords() {
			return keywords;
		}

		public String getSupportedOrientations() {
			return supportedOrientations;
		}
	}

	private final String placementId;
	private final ViewGroup container;
	private InlineListener listener;
	private int refreshInterval;

	private InlineAd(String placementId, ViewGroup container) {
		this.placementId = placementId;
		this.container = container;
	}

	public static InlineAd createInstance(String placementId, ViewGroup container) throws MMException {
		MMSDK.checkInitialized();
		if (container == null) {
			throw new MMException("Unable to create inline ad: no container view");
		}
		return new InlineAd(placementId, container);
	}

	public void setListener(InlineListener listener) {
		this.listener = listener;
	}

	public void setRefreshInterval(int refreshInterval) {
		this.refreshInterval = refreshInterval;
	}

	/** Asks for an ad; none is served, so the listener is told the request failed. */
	public void request(InlineAdMetadata metadata) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null) {
				listener.onRequestFailed(this, new InlineErrorStatus(InlineErrorStatus.NO_AD_FOUND,
						"No ad found for placement " + placementId));
			}
		});
	}
}
