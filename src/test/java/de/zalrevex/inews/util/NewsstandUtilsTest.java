/*
 * Checks that NewsstandUtils.getNewsStandContent fetches nothing when the saved newsstand config
 * rules it out, even though a connected network is active and a DataSource is ready.
 */
package de.zalrevex.inews.util;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cz.galrirex.inewshd.AppHost;
import cz.galrirex.inewshd.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NewsstandUtilsTest {

    /** With an edition to fetch, the newsstand settings still decide: automatic download off, or Wi-Fi only on a mobile network, fetch nothing. */
    @Test
    public void settingsOffOrNetworkExcludedFetchNothing() throws Exception {
        AppHost.serve();
        Context ctx = RuntimeEnvironment.getApplication();
        // The active network is a connected mobile one, so of the network flags only "mobile" can
        // allow a download; the second case depends on this.
        shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        DataSource ds = new DataSource(ctx);
        ds.init(ctx);
        ds.initParse(0xffffffff, false, true);

        GlobalPurchaseUtil.NewsstandConfig ns = GlobalPurchaseUtil.getNewsstandConfig(ctx);
        // First case: both network flags are on and "active" keeps the value getNewsstandConfig
        // returned, so the false result rests on automatic download being off.
        ns.wifi = ns.mobile = true;
        GlobalPurchaseUtil.setNewsstandConfig(ctx, ns);
        assertFalse(NewsstandUtils.getNewsStandContent(ctx, ds));

        // Second case: the same ns object is changed and saved again, with automatic download on
        // but mobile off while the network is mobile.
        ns.active = true;
        ns.mobile = false;
        GlobalPurchaseUtil.setNewsstandConfig(ctx, ns);
        assertFalse(NewsstandUtils.getNewsStandContent(ctx, ds));
    }
}
