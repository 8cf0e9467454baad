package inews.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.widget.TextView;

import inews.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * The app config: the sample stubs/content/appconfig.xml parsed through AppConfig, the defaults
 * callers rest on, and the same file served by the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    private static final String SAMPLE = "stubs/content/appconfig.xml";

    private static AppConfig sample() throws Exception {
        try (InputStream in = new FileInputStream(SAMPLE)) {
            return AppConfig.parse(in);
        }
    }

    private static AppConfig inline(String s) throws Exception {
        return AppConfig.parse(XmlUtils.parseXml(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
    }

    @Test
    public void sample_namesTheStandInServer() throws Exception {
        AppConfig c = sample();
        assertEquals("http://127.0.0.1:8765", c.baseURL);
        assertEquals("http://127.0.0.1:8765", c.globalPurchase_serverurl);
        assertEquals("http://127.0.0.1:8765/content/epaper/titles.xml", c.pdfTitlesUrl);
        assertTrue(c.siteUrl.startsWith("http://127.0.0.1:8765/content/"));
        assertTrue(c.supplementsUrl.startsWith("/content/"));
        assertEquals("http://127.0.0.1:8765/content/images/weather/", c.getWeatherIconBaseURL());
        assertEquals("", c.mode);
        assertEquals(8, c.epaperArchiveMinDate.length());
        assertNull(c.meteredPaywall);
    }

    @Test
    public void storeItem_ofOneDayOrLess_isSingleIssue() throws Exception {
        AppConfig c = sample();
        AppConfig.StoreItem single = c.storeItems.get(0), month = c.storeItems.get(1);
        assertEquals("demo_single", single.id);
        assertTrue(single.getDurationInDays() <= 1);
        assertTrue(month.getDurationInDays() > 1);
        assertTrue(single.active);

        AppConfig.StoreItem it = new AppConfig.StoreItem();
        assertEquals(1, it.getDurationInDays());
        it.duration = "2w";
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
        assertTrue(phone.items.get(phone.items.size() - 1).internView);

        AppConfig empty = inline("<appconfig/>");
        assertNotNull(empty.getBarInfo(true));
        assertSame(empty.getBarInfo(true), empty.getBarInfo(false));
        assertFalse(empty.getBarInfo(true).isBookmarksShown);
        AppConfig onlyPhone = inline("<appconfig><phone><bottom><home show='yes'/></bottom></phone></appconfig>");
        assertSame(onlyPhone.getBarInfo(true), onlyPhone.getBarInfo(false));
    }

    @Test
    public void defaults_areNonNullWhereCallersDereference() throws Exception {
        AppConfig c = inline("<appconfig/>");
        assertEquals("", c.mode);
        assertEquals("", c.epaperArchiveMinDate);
        assertEquals("", c.mArticleAdType);
        assertEquals("", c.globalPurchase_interstitial);
        assertEquals("", c.globalPurchase_object);
        assertEquals("", c.globalPurchase_aboServiceButton);
        assertTrue(c.pdfTitlesPublicationCount < 0);
        assertNotNull(c.storeItems);
        assertNotNull(c.messages);
        assertEquals(0xdcdcdc, c.toc.bgColor);
        assertEquals(0, c.toc.divColor);
        assertNull(c.sdf_publication_date);
        assertNull(c.getWeatherIconBaseURL());
        assertNull(c.getWeatherIcon("113"));
        assertNull(c.getMediaIcon(PDFTitle.MediaType.video));
    }

    @Test
    public void enumsAreTheXmlNames_andCacheIdsMatchTheirSavers() {
        assertEquals("internView", AppConfig.A.internView.toString());
        assertEquals("background", AppConfig.N.background.toString());
        // WeatherInfo saves downloaded icons as "wea_" + code; getWeatherIcon looks them up by this id.
        assertEquals("wea_113", AppConfig.getImageCacheID("wea_", "113"));
    }

    @Test
    public void messagesFontsAndPaywall_areParsed() throws Exception {
        AppConfig c = sample();
        assertEquals(835, c.messages.get(0).id);
        assertTrue(c.messages.get(0).value.length() > 0);
        assertEquals("dd.MM.yyyy HH:mm", c.sdf_publication_date.toPattern());

        TextView tv = new TextView(RuntimeEnvironment.getApplication());
        c.articleTitleFont.applyTo(tv, true);
        assertEquals(Typeface.BOLD, tv.getTypeface().getStyle() & Typeface.BOLD);
        assertEquals(0xff111111, tv.getCurrentTextColor());

        AppConfig p = inline("<appconfig><meteredPaywall model='yes'><right name='news' type='metered'/>"
                + "<section name='news' trial_period='1m' free_articles_until_registration='3' free_articles_until_purchase='2'/>"
                + "</meteredPaywall></appconfig>");
        assertTrue(p.meteredPaywall.metered_paywall_model);
        assertEquals(3, p.meteredPaywall.meteredPaywallSections.get("news").free_articles_until_registration);
    }

    @Test
    public void mediaIcon_isLoadedFromTheConfiguredUrl_andAbsentTypesGiveNull() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            String base = "http://127.0.0.1:" + server.getPort();
            AppConfig c = inline("<appconfig><server baseURL='" + base + "'/><mediaIcons>"
                    + "<icon type='plus' url='/content/images/media_plus.png'/></mediaIcons></appconfig>");
            assertNull(c.getMediaIcon(PDFTitle.MediaType.audio));
            Bitmap icon = c.getMediaIcon(AppConfig.MediaIconType.plus);
            for (int i = 0; icon == null && i < 100; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                icon = c.getMediaIcon(AppConfig.MediaIconType.plus);
            }
            assertNotNull(icon);
        } finally {
            server.stop();
        }
    }

    @Test
    public void standInServer_servesTheConfig_and404sTheRest() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            String base = "http://127.0.0.1:" + server.getPort();
            HttpURLConnection c = (HttpURLConnection) new URL(base + "/content/appconfig.xml").openConnection();
            assertEquals(200, c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                assertEquals(sample().pdfTitlesUrl, AppConfig.parse(in).pdfTitlesUrl);
            }
            HttpURLConnection missing = (HttpURLConnection) new URL(base + "/content/no-such-file.xml").openConnection();
            assertEquals(404, missing.getResponseCode());
            HttpURLConnection png = (HttpURLConnection) new URL(base + "/content/images/story1.png?w=10").openConnection();
            assertEquals(200, png.getResponseCode());
            assertEquals("image/png", png.getContentType());
        } finally {
            server.stop();
        }
    }
}
