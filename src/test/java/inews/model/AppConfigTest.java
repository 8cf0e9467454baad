/*
 * Parses AppConfig from the sample file or from inline XML, and checks the values its callers
 * depend on. These are store item durations, bar info choice and fallback, messages, fonts,
 * paywall sections and media icon loading. The sample path is relative, so the tests need the
 * project root as their working directory.
 */
package inews.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.widget.TextView;

import cz.galrirex.inewshd.AppHost;

import inews.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The app config: the sample stubs/content/appconfig.xml and inline configs parsed through
 * AppConfig, and the rules its callers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    private static final String SAMPLE = "stubs/content/appconfig.xml";

    /**
     * Opens the sample by its relative path and closes the stream once AppConfig.parse has read
     * it.
     */
    private static AppConfig sample() throws Exception {
        try (InputStream in = new FileInputStream(SAMPLE)) {
            return AppConfig.parse(in);
        }
    }

    /**
     * Uses the Element overload of AppConfig.parse, whereas sample passes the stream itself.
     */
    private static AppConfig inline(String s) throws Exception {
        return AppConfig.parse(XmlUtils.parseXml(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
    }

    @Test
    public void storeItem_ofOneDayOrLess_isSingleIssue() throws Exception {
        AppConfig c = sample();
        AppConfig.StoreItem single = c.storeItems.get(0), month = c.storeItems.get(1);
        assertEquals("demo_single", single.id);
        // An item lasting one day or less counts as a single issue; the first sample item does and
        // the second does not.
        assertTrue(single.getDurationInDays() <= 1);
        assertTrue(month.getDurationInDays() > 1);
        assertTrue(single.active);

        AppConfig.StoreItem it = new AppConfig.StoreItem();
        // A new item with no duration set counts as one day.
        assertEquals(1, it.getDurationInDays());
        it.duration = "2w";
        // Units: 2w is 2 × 7 = 14 days; 1y is 365 days.
        assertEquals(14, it.getDurationInDays());
        it.duration = "1y";
        assertEquals(365, it.getDurationInDays());
    }

    @Test
    public void getBarInfo_picksPhoneOrTablet_andIsNeverNull() throws Exception {
        AppConfig c = sample();
        BarInfo phone = c.getBarInfo(true), tablet = c.getBarInfo(false);
        assertFalse(phone.isTablet);
        assertTrue(tablet.isTablet);
        assertTrue(phone.isBookmarksShown);
        assertTrue(phone.useBgColor);
        assertEquals(48, phone.items.get(0).width);
        // The sixth item of the tablet bar is marked for an internal view.
        assertTrue(tablet.items.get(5).internView);

        AppConfig empty = inline("<appconfig/>");
        assertNotNull(empty.getBarInfo(true));
        // With no phone or tablet section, a non-null BarInfo is still returned, and it is the
        // same object for both kinds.
        assertSame(empty.getBarInfo(true), empty.getBarInfo(false));
        assertFalse(empty.getBarInfo(true).isBookmarksShown);
        AppConfig onlyPhone = inline("<appconfig><phone><bottom><home show='yes'/></bottom></phone></appconfig>");
        // With only a phone section, that BarInfo also serves tablets.
        assertSame(onlyPhone.getBarInfo(true), onlyPhone.getBarInfo(false));
    }

    @Test
    public void messagesFontsAndPaywall_areParsed() throws Exception {
        AppConfig c = sample();
        assertEquals(835, c.messages.get(0).id);
        assertTrue(c.messages.get(0).value.length() > 0);
        assertEquals("dd.MM.yyyy HH:mm", c.sdf_publication_date.toPattern());

        TextView tv = new TextView(RuntimeEnvironment.getApplication());
        c.articleTitleFont.applyTo(tv, true);
        // Only the bold bit is masked, since the style may also carry italic.
        assertEquals(Typeface.BOLD, tv.getTypeface().getStyle() & Typeface.BOLD);
        // The expected colour includes full alpha.
        assertEquals(0xff111111, tv.getCurrentTextColor());

        AppConfig p = inline("<appconfig><meteredPaywall model='yes'><right name='news' type='metered'/>"
                + "<section name='news' trial_period='1m' free_articles_until_registration='3' free_articles_until_purchase='2'/>"
                + "</meteredPaywall></appconfig>");
        assertTrue(p.meteredPaywall.metered_paywall_model);
        // Sections are keyed by their name attribute; the count is read as an integer.
        assertEquals(3, p.meteredPaywall.meteredPaywallSections.get("news").free_articles_until_registration);
    }

    @Test
    public void mediaIcon_isLoadedFromTheConfiguredUrl_andAbsentTypesGiveNull() throws Exception {
        // Starts the local content server that the baseURL below points at.
        AppHost.serve();
        AppConfig c = inline("<appconfig><server baseURL='http://127.0.0.1:" + StandInServer.DEFAULT_PORT + "'/><mediaIcons>"
                + "<icon type='plus' url='/content/images/media_plus.png'/></mediaIcons></appconfig>");
        // No audio icon is configured, so this gives null; this call uses the MediaType overload,
        // the check below the MediaIconType one.
        assertNull(c.getMediaIcon(PDFTitle.MediaType.audio));
        // The plus icon is fetched from baseURL plus its url attribute without blocking this call,
        // so the test polls until it is non-null.
        assertTrue(AppHost.waitFor(() -> c.getMediaIcon(AppConfig.MediaIconType.plus) != null));
    }
}
