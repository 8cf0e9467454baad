/*
 * Builds Millennial Media ad views for an Activity, using the site ID from the AppConfig passed to
 * the constructor. getBanner creates a full-size RelativeLayout and initializes the SDK if it is
 * not yet running. It then attaches a 320x320 inline ad with the given refresh interval and
 * returns the container straight away, so the ad fills in later once the asynchronous request
 * completes. getInterstitial initializes the SDK and sets app info on each call, then loads an
 * interstitial that shows itself from its onLoaded callback. SDK exceptions in either method are
 * only logged.
 */
package de.valdezo.advertising;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.millennialmedia.AppInfo;
import com.millennialmedia.InlineAd;
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMSDK;
import com.millennialmedia.internal.AdPlacement;

import inews.model.AppConfig;

public class MillennialMedia
{
    /**
     * Source of mAdTechSiteID, which both methods use as the SDK site ID.
     */
    private AppConfig config;

    public MillennialMedia(AppConfig config)
    {
        this.config = config;
    }

    /**
     * When true, getBanner swaps in a fixed test placement and a test site ID; getInterstitial
     * never reads this flag.
     */
    boolean useTestID = false;

    /**
     * Returns a container that is still empty at return time; InlineAd fills it when the request
     * succeeds. The container is returned even if the SDK throws, so callers always get a View,
     * which may never show an ad. refresh is passed to setRefreshInterval unchanged.
     */
    public View getBanner(final Activity activity, String placementID, int refresh) {


        if (useTestID) {
            placementID = "300001";
        }

        RelativeLayout container = new RelativeLayout(activity);
        // MATCH_PARENT in both directions makes the container fill its parent.
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        try {
            // Initialization and app info run only on a call that finds the SDK uninitialized, so
            // later calls keep whatever site ID was set then.
            if (!MMSDK.isInitialized()) {
                MMSDK.initialize(activity.getApplication());

                Log.d("MillennialMedia", "getBanner() MMSDK config.mAdTechSiteID: " + config.mAdTechSiteID);
                // Optionally set the media Site ID here.
                AppInfo appInfo = new AppInfo();

                if (useTestID) {
                    appInfo.setSiteId("YOUR_TEST_SITE_ID");
                } else {
                    appInfo.setSiteId(config.mAdTechSiteID);
                }
                // App info is set before any ad instance is created below.
                MMSDK.setAppInfo(appInfo);
            }

            // Create the ad
            final InlineAd inlineAd = InlineAd.createInstance(placementID, container);
            // Set up our listener and request the ad
            inlineAd.setListener(new InlineAd.InlineListener() {
                // Only request failures are logged; this and the other callbacks do nothing.
                @Override
                public void onRequestSucceeded(InlineAd inlineAd) {
                }

                @Override
                public void onRequestFailed(InlineAd inlineAd, InlineAd.InlineErrorStatus errorStatus) {
                    Log.d("MillennialMedia", "MMSDK error: " + errorStatus.getErrorCode() + " # " + errorStatus.getDescription());
                }

                @Override
                public void onClicked(InlineAd inlineAd) {
                }

                @Override
                public void onAdLeftApplication(InlineAd inlineAd) {
                }

                @Override
                public void onExpanded(InlineAd inlineAd) {
                }

                @Override
                public void onCollapsed(InlineAd inlineAd) {
                }

                @Override
                public void onResized(InlineAd inlineAd, int width, int height, boolean finished) {
                }

                @Override
                public void onResize(InlineAd inlineAd, int width, int height) {
                }
            });

            // set refresh Millennial

            inlineAd.setRefreshInterval(refresh);

            // Get the adSize
            InlineAd.AdSize adSize = new InlineAd.AdSize(320, 320);

            // Set the metaData
            InlineAd.InlineAdMetadata inlineAdMetadata = new InlineAd.InlineAdMetadata().setAdSize(adSize);

            // The ad size is fixed at 320 by 320 whatever the container's real size; this log
            // shows the metadata sent with the request.
            Log.d("MillennialMedia", "getBanner() MMSDK getAdSize: " + inlineAdMetadata.getAdSize() + " Keywords: " + inlineAdMetadata.getKeywords() + " getSupportedOrientations: " + inlineAdMetadata.getSupportedOrientations());

            //Initiate the request to load the ad
            inlineAd.request(inlineAdMetadata);
        } catch (MMException e) {
            // Unable to check for or initialize SDK
            Log.d("MillennialMedia", "getBanner() MMSDK AD SDK not initialized Fehler: " + e.getMessage());
            // An MMException from initialize, createInstance or request skips the remaining steps,
            // but the container is still returned below.
            e.printStackTrace();
        }

        return container;
    }

    /**
     * Unlike getBanner, this does not check isInitialized, sets app info on every call and ignores
     * useTestID. It returns nothing; the ad appears whenever loading finishes.
     */
    public void getInterstitial(final Activity activity, String placementID) {


        // Display an ad
        try {



            // Make sure the SDK is initialized
            MMSDK.initialize(activity.getApplication());

            // Optionally set the media Site ID here.
            AppInfo appInfo = new AppInfo();
            appInfo.setSiteId(config.mAdTechSiteID);
            MMSDK.setAppInfo(appInfo);

            // Create the ad
            final InterstitialAd interstitialAd = InterstitialAd.createInstance(placementID);

            // Set up our listener and request the ad
            interstitialAd.setListener(new InterstitialAd.InterstitialListener() {
                // Showing from the load callback puts the ad on screen as soon as it has loaded,
                // non-immersive, over the given activity. An exception from show is caught here
                // because this code runs outside the outer try.
                @Override
                public void onLoaded(InterstitialAd interstitialAd) {

                    // Show the ad
                    // Set options if desired. Call show to display the ad.
                    AdPlacement.DisplayOptions displayOptions = new AdPlacement.DisplayOptions().setImmersive(false);
                    try {
                        interstitialAd.show(activity, displayOptions);
                        Log.d("MillennialMedia", "getInterstitial() MMSDK displayOptions: " + displayOptions);
                    } catch (MMException e) {
                        Log.d("MillennialMedia", "displayOptions: " + displayOptions + " Fehler: " + e.getMessage());
                        e.printStackTrace();
                    }
                }

                // Load and show failures, closing and expiry are all ignored, so nothing is
                // retried.
                @Override
                public void onLoadFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {
                }

                @Override
                public void onShown(InterstitialAd interstitialAd) {
                }

                @Override
                public void onShowFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {
                }

                @Override
                public void onClosed(InterstitialAd interstitialAd) {
                }

                @Override
                public void onClicked(InterstitialAd interstitialAd) {
                }

                @Override
                public void onAdLeftApplication(InterstitialAd interstitialAd) {
                }

                @Override
                public void onExpired(InterstitialAd interstitialAd) {
                }
            });

            // Load the ad, including any metadata you may want to associate with the request.
            interstitialAd.load(activity, new InterstitialAd.InterstitialAdMetadata());
        } catch (MMException e) {
            // Unable to check for or initialize SDK
            Log.d("MillennialMedia", "getInterstitial() Fehler: " + e.getMessage());
            // Covers exceptions from initialize, createInstance and load; no ad is shown.
            e.printStackTrace();
        }
    }

}
