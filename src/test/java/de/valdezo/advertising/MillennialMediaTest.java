/*
 * Builds MillennialMedia from an AppConfig with only a site id and checks that, with no ad
 * available, the banner stays an empty full-width RelativeLayout and the interstitial starts no
 * activity and shows no dialog, while the error is logged with the placement id.
 */
package de.valdezo.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import inews.model.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Millennial Media with the SDK stand-in, which has no ad to serve. */
@RunWith(RobolectricTestRunner.class)
public class MillennialMediaTest {

	@Test
	public void bannerContainerStaysEmptyAndInterstitialShowsNothing() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		AppConfig cfg = new AppConfig();
		cfg.mAdTechSiteID = "site-7";
		MillennialMedia mm = new MillennialMedia(cfg);

		View banner = mm.getBanner(a, "203", 30);
		assertTrue(banner instanceof RelativeLayout);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, banner.getLayoutParams().width);
		mm.getInterstitial(a, "204");
		// Idling runs the callbacks posted to the main looper, such as the no-ad error, before
		// anything is asserted.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, ((ViewGroup) banner).getChildCount());
		assertTrue(ShadowLog.getLogsForTag("MillennialMedia").stream()
				.anyMatch(l -> l.msg.equals("MMSDK error: 1 # No ad found for placement 203")));
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
