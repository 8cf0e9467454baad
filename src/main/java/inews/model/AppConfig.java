/*
 * Turns one configuration XML document into a flat settings object and then serves values derived
 * from it. The static parse methods build a fresh AppConfig one section at a time. A section is
 * read only when its element exists, and string and int settings also keep their defaults when an
 * attribute is missing, so a partial document still gives a usable object. After parsing, an
 * instance resolves relative URLs against baseURL or defaultURL and picks the phone or tablet bar.
 * It also lazily loads media and weather icons through the shared image cache. The three
 * media-icon maps are the only state that changes after parse, and all access to them holds the
 * instance lock.
 */
package inews.model;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import cz.galrirex.inewshd.DataSource;
import cz.galrirex.inewshd.ImageLoadingTask;
import cz.galrirex.inewshd.MainActivity;

import de.zalrevex.inews.util.LogUtils;
import de.zalrevex.inews.util.MeteredPaywallUtil;

import inews.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The app configuration, parsed from the XML at the manifest's APPCONFIG_URL. Every setting is an
 * attribute (names in A) of a child element of the root (names in N); the phone and tablet bars are
 * the phone and tablet elements, read by BarInfo.parse. Anything missing keeps its default.
 */
public class AppConfig {

    /**
     * XML attribute names; toString() is the exact name.
     */
    public enum A {
        /**
         * Attributes are found through toString(), which for an enum constant is its declared
         * name, so renaming a constant changes the attribute it reads; mixed spellings such as
         * checkUrl and checkurl_login must stay exactly as the XML writes them.
         */
        baseURL, defaultURL, mode,
        titlesUrl, zippedArticlesUrl, statistics, showInterstitials, titlesObject, newMode, viewActive, showEditMode,
        titlesPublicationCount, publicationCount, archiveMinDate, archiveActive, startDay,
        asHtml, showFullImage, scaleOnServer, mediaMinElements, text2SpeechLanguage, adType, adID, ivwCountUrl, dateFormat,
        name, size, color, style, adTechSiteID, bgColor, divColor, url, iconBaseURL, newFormat, type,
        enabled, serverurl, interstitial, user, password, tenant, application, object, edition, weekdays, noAuth,
        aboServiceButton, aboServiceTitle, aboServiceUrl,
        id, editionName, globalPurchaseName, title, duration, globalPurchaseAccessType, active, value,
        model, registrationform, checkUrl, checkurl_login, iconUrl, trial_period,
        free_articles_until_registration, free_articles_until_purchase,
        internView, navigation
    }

    /**
     * XML element names; toString() is the exact name.
     */
    public enum N {
        /**
         * Each constant's name is the element name looked up, so case and spelling must match the
         * XML exactly.
         */
        server, epaper, article, titleFont, subtitleFont, storyFont, pubDateFont, ads, toc, site, ticker, weather,
        supplements, mediaIcons, icon, globalPurchase, store, item, messages, message, meteredPaywall, right, section,
        phone, tablet, background, image
    }

    /**
     * The icon of the single "open all media" button; media nodes use their PDFTitle.MediaType.
     */
    public enum MediaIconType {
        /**
         * getMediaIcon(MediaIconType) looks icons up by name(), so the config's icon type for this
         * button must be "plus".
         */
        plus
    }

    /**
     * A text font: name (font family or file name; callers pick the typeface from it), size in dp
     * (0 = keep), colour and style.
     */
    public static class FontInf {
        public String name = "";
        /**
         * A value of 0 or below leaves the view's own size in applyTo; parse stores whatever
         * getAttributeFloat returns.
         */
        public float size;
        public int color;
        /**
         * Needed because every int, 0 included, is a valid colour; only a present color attribute
         * sets it.
         */
        public boolean hasColor;
        public Item.FontStyle style = Item.FontStyle.plain;

        /**
         * Sets style and colour on the view, and the size too when withSize is set.
         */
        public void applyTo(TextView tv, boolean withSize) {
            // A null view is ignored rather than failing.
            if (tv == null)
                return;
            // Bold and italic map to their Typeface constants and every other style maps to
            // NORMAL; passing the view's current typeface keeps its family and changes only the
            // style.
            int st = style == Item.FontStyle.bold ? Typeface.BOLD : style == Item.FontStyle.italic ? Typeface.ITALIC : Typeface.NORMAL;
            tv.setTypeface(tv.getTypeface(), st);
            // An unset size (0) keeps the view's size even when withSize is true.
            if (withSize && size > 0)
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
            if (hasColor)
                tv.setTextColor(color);
        }

        /**
         * A null element gives a null font, so each article font stays null when its child element
         * is missing. The style must be an Item.FontStyle constant name, because Enum.valueOf
         * throws IllegalArgumentException for anything else, and that exception leaves
         * AppConfig.parse.
         */
        static FontInf parse(Element el) {
            if (el == null)
                return null;
            FontInf f = new FontInf();
            f.name = str(el, A.name, "");
            f.size = XmlUtils.getAttributeFloat(el, A.size);
            // The colour is set only when the attribute exists, so an absent colour leaves
            // hasColor false instead of applying 0.
            if (el.hasAttribute(A.color.toString())) {
                f.hasColor = true;
                f.color = XmlUtils.getAttributeOpaqueHexColor(el, A.color);
            }
            String s = XmlUtils.getAttribute(el, A.style);
            if (s != null)
                f.style = Item.FontStyle.valueOf(s);
            return f;
        }
    }

    /**
     * Background gradient of a layout item (Item.gradient); the config sample names none.
     */
    public static class Gradient {
    }

    /**
     * An in-app product. Several items may share an id (one SKU unlocking several editions).
     */
    public static class StoreItem {
        /**
         * parse gives every one of these "" when its attribute is missing, so they are never null
         * on parsed items.
         */
        public String id = "", editionName = "", globalPurchaseName = "", title = "", duration = "", globalPurchaseAccessType = "";
        public boolean active;

        /**
         * duration is a count and a unit: "1d", "2w", "1m", "1y" (d=1, w=7, m=30, y=365 days); a plain
         * number is days. Empty or unreadable gives 1. One day or less is a single issue, more a
         * subscription.
         */
        public int getDurationInDays() {
            // The value is trimmed and lower-cased first, so " 2W " is read as "2w".
            String d = duration == null ? "" : duration.trim().toLowerCase(Locale.ROOT);
            if (d.length() == 0)
                return 1;
            int unit = 1;
            // The last character picks the unit, for example "2w" gives unit 7 and count "2", so
            // 14 days. A value without a unit letter gets "d" appended so that the substring below
            // still drops exactly one character: "10" becomes "10d" and gives 10.
            switch (d.charAt(d.length() - 1)) {
                case 'd': unit = 1; break;
                case 'w': unit = 7; break;
                case 'm': unit = 30; break;
                case 'y': unit = 365; break;
                default: d = d + "d";
            }
            try {
                // Only the unit letter is removed. A lone unit such as "m" leaves an empty count,
                // which counts as 1 and gives 30. A non-numeric count such as "xw" throws
                // NumberFormatException and gives 1.
                String n = d.substring(0, d.length() - 1);
                return (n.length() == 0 ? 1 : Integer.parseInt(n)) * unit;
            } catch (NumberFormatException e) {
                return 1;
            }
        }

        @Override
        public String toString() {
            return "StoreItem[" + id + ", " + editionName + ", " + duration + "]";
        }
    }

    /**
     * A text that replaces the built-in one for the purchase server's message id.
     */
    public static class Message {
        public int id;
        public String value = "";
    }

    /**
     * Colours of the table of contents; divColor 0 means unset.
     */
    public static class TocInfo {
        /**
         * This default stays unless the toc element carries bgColor; divColor likewise stays 0
         * without its attribute.
         */
        public int bgColor = 0xdcdcdc;
        public int divColor;
    }

    // server
    public String baseURL = "", defaultURL = "", mode = "";
    // e-paper
    public String pdfTitlesUrl = "", zippedArticlesUrl = "", pdfTitlesObject = "", epaperArchiveMinDate = "";
    /**
     * These are read with getAttributeBool without passing the field's value as a default, and
     * they stay false when the epaper element is missing.
     */
    public boolean epaperStatistics, showInterstitials, retrieveTitlesNewMode, epaperViewActive, epaperShowEditMode, epaperArchiveActive;
    /** Below 0: use publicationCount. */
    public int pdfTitlesPublicationCount = -1, publicationCount = 7, startDay;
    // article
    public boolean article_as_html_view, articleShowfullimage, scaleOnServer;
    /**
     * The default of 1 stays when the article element or its mediaMinElements attribute is
     * missing.
     */
    public int mediaMinElementsArticleCount = 1;
    public String text2SpeechLanguage = "", mArticleAdType = "", mArticleAdID = "", ivwArticleCountUrl = "";
    public FontInf articleTitleFont, articleSubtitleFont, articleStoryFont, articlePubDateFont;
    /** null hides publication dates. */
    public SimpleDateFormat sdf_publication_date;
    public String mAdTechSiteID = "";
    public TocInfo toc = new TocInfo();
    // content named by the config
    public String siteUrl = "", tickerUrl = "", weatherUrl = "", supplementsUrl = "";
    /**
     * This is read with getAttributeBool directly from the supplements element.
     */
    public boolean supplementsNewFormat;
    // purchases
    public List<StoreItem> storeItems = new ArrayList<StoreItem>();
    public List<Message> messages = new ArrayList<Message>();
    public boolean globalPurchase_enabled, globalPurchase_weekdays, globalPurchase_noAuth;
    public String globalPurchase_serverurl = "", globalPurchase_interstitial = "", globalPurchase_user = "",
            globalPurchase_password = "", globalPurchase_tenant = "", globalPurchase_application = "",
            globalPurchase_object = "", globalPurchase_edition = "",
            globalPurchase_aboServiceButton = "", globalPurchase_aboServiceTitle = "", globalPurchase_aboServiceUrl = "";
    /** null when the config has no metered paywall (model off). */
    public MeteredPaywallUtil.MeteredPaywallConfigData meteredPaywall;

    /**
     * This is null when the weather element has no iconBaseURL, and getWeatherIcon then returns
     * null for every code.
     */
    private String weatherIconBaseURL;
    /**
     * Either bar may be null after parse; getBarInfo substitutes the other one or an empty bar.
     */
    private BarInfo phoneBar, tabletBar;
    /**
     * Maps an icon type name to the URL given by an icon element; a type missing here has no icon
     * at all.
     */
    private final Map<String, String> mediaIconUrls = new HashMap<String, String>();
    /**
     * Holds icons already decoded, by type name; it is filled from the image cache or by a
     * download callback.
     */
    private final Map<String, Bitmap> mediaIcons = new HashMap<String, Bitmap>();
    /** When each icon's download last started; a failed one is tried again after ICON_RETRY_MS. */
    private final Map<String, Long> mediaIconsRequested = new HashMap<String, Long>();
    /**
     * One minute must pass before the same icon is downloaded again.
     */
    private static final long ICON_RETRY_MS = 60000;

    /**
     * Parses the stream into a DOM and reads its root element; XML and IO errors propagate
     * unchanged.
     */
    public static AppConfig parse(InputStream in) throws SAXException, IOException, ParserConfigurationException {
        return parse(XmlUtils.parseXml(in).getDocumentElement());
    }

    /**
     * Builds a new instance on every call. Each section overwrites defaults only when its element
     * exists, in the fixed order server, epaper, article, ads, toc, content URLs, icons,
     * purchases, messages, paywall, bars.
     */
    public static AppConfig parse(Element root) {
        AppConfig c = new AppConfig();

        Element e = XmlUtils.getSingleChildElement(root, N.server);
        if (e != null) {
            c.baseURL = str(e, A.baseURL, c.baseURL);
            c.defaultURL = str(e, A.defaultURL, c.defaultURL);
            c.mode = str(e, A.mode, c.mode);
        }

        e = XmlUtils.getSingleChildElement(root, N.epaper);
        if (e != null) {
            c.pdfTitlesUrl = str(e, A.titlesUrl, c.pdfTitlesUrl);
            c.zippedArticlesUrl = str(e, A.zippedArticlesUrl, c.zippedArticlesUrl);
            c.epaperStatistics = XmlUtils.getAttributeBool(e, A.statistics);
            c.showInterstitials = XmlUtils.getAttributeBool(e, A.showInterstitials);
            c.pdfTitlesObject = str(e, A.titlesObject, c.pdfTitlesObject);
            c.retrieveTitlesNewMode = XmlUtils.getAttributeBool(e, A.newMode);
            c.epaperViewActive = XmlUtils.getAttributeBool(e, A.viewActive);
            c.epaperShowEditMode = XmlUtils.getAttributeBool(e, A.showEditMode);
            // integer() keeps the current value only when the attribute is absent, so this stays
            // at -1 and publicationCount applies.
            c.pdfTitlesPublicationCount = integer(e, A.titlesPublicationCount, c.pdfTitlesPublicationCount);
            c.publicationCount = integer(e, A.publicationCount, c.publicationCount);
            c.epaperArchiveMinDate = str(e, A.archiveMinDate, c.epaperArchiveMinDate);
            c.epaperArchiveActive = XmlUtils.getAttributeBool(e, A.archiveActive);
            c.startDay = integer(e, A.startDay, c.startDay);
        }

        e = XmlUtils.getSingleChildElement(root, N.article);
        if (e != null) {
            c.article_as_html_view = XmlUtils.getAttributeBool(e, A.asHtml);
            c.articleShowfullimage = XmlUtils.getAttributeBool(e, A.showFullImage);
            c.scaleOnServer = XmlUtils.getAttributeBool(e, A.scaleOnServer);
            c.mediaMinElementsArticleCount = integer(e, A.mediaMinElements, c.mediaMinElementsArticleCount);
            c.text2SpeechLanguage = str(e, A.text2SpeechLanguage, c.text2SpeechLanguage);
            c.mArticleAdType = str(e, A.adType, c.mArticleAdType);
            c.mArticleAdID = str(e, A.adID, c.mArticleAdID);
            c.ivwArticleCountUrl = str(e, A.ivwCountUrl, c.ivwArticleCountUrl);
            // A missing or empty dateFormat leaves sdf_publication_date null; the pattern uses the
            // device's default locale.
            String df = XmlUtils.getAttribute(e, A.dateFormat);
            if (df != null && df.length() > 0)
                c.sdf_publication_date = new SimpleDateFormat(df, Locale.getDefault());
            // Each font is null when its child element is missing, through FontInf.parse(null).
            c.articleTitleFont = FontInf.parse(XmlUtils.getSingleChildElement(e, N.titleFont));
            c.articleSubtitleFont = FontInf.parse(XmlUtils.getSingleChildElement(e, N.subtitleFont));
            c.articleStoryFont = FontInf.parse(XmlUtils.getSingleChildElement(e, N.storyFont));
            c.articlePubDateFont = FontInf.parse(XmlUtils.getSingleChildElement(e, N.pubDateFont));
        }

        e = XmlUtils.getSingleChildElement(root, N.ads);
        if (e != null)
            c.mAdTechSiteID = str(e, A.adTechSiteID, c.mAdTechSiteID);

        e = XmlUtils.getSingleChildElement(root, N.toc);
        if (e != null) {
            if (e.hasAttribute(A.bgColor.toString()))
                c.toc.bgColor = XmlUtils.getAttributeOpaqueHexColor(e, A.bgColor);
            if (e.hasAttribute(A.divColor.toString()))
                c.toc.divColor = XmlUtils.getAttributeOpaqueHexColor(e, A.divColor);
        }

        // Each of these takes the url attribute of its element and keeps "" when str gets no
        // value.
        c.siteUrl = str(XmlUtils.getSingleChildElement(root, N.site), A.url, c.siteUrl);
        c.tickerUrl = str(XmlUtils.getSingleChildElement(root, N.ticker), A.url, c.tickerUrl);
        e = XmlUtils.getSingleChildElement(root, N.weather);
        c.weatherUrl = str(e, A.url, c.weatherUrl);
        // This is the raw value with no default, so a missing attribute gives null here.
        c.weatherIconBaseURL = XmlUtils.getAttribute(e, A.iconBaseURL);
        e = XmlUtils.getSingleChildElement(root, N.supplements);
        c.supplementsUrl = str(e, A.url, c.supplementsUrl);
        c.supplementsNewFormat = XmlUtils.getAttributeBool(e, A.newFormat);

        // Only icons with both type and url are kept, and a later icon with the same type replaces
        // the earlier one in the map.
        e = XmlUtils.getSingleChildElement(root, N.mediaIcons);
        if (e != null)
            for (Element ic : XmlUtils.getElementByTagName(e, N.icon))
                if (ic.hasAttribute(A.type.toString()) && ic.hasAttribute(A.url.toString()))
                    c.mediaIconUrls.put(ic.getAttribute(A.type.toString()), ic.getAttribute(A.url.toString()));

        // These strings fall back to a literal "" rather than to the field, which comes to the
        // same thing because the fields start as "".
        e = XmlUtils.getSingleChildElement(root, N.globalPurchase);
        if (e != null) {
            c.globalPurchase_enabled = XmlUtils.getAttributeBool(e, A.enabled);
            c.globalPurchase_weekdays = XmlUtils.getAttributeBool(e, A.weekdays);
            c.globalPurchase_noAuth = XmlUtils.getAttributeBool(e, A.noAuth);
            c.globalPurchase_serverurl = str(e, A.serverurl, "");
            c.globalPurchase_interstitial = str(e, A.interstitial, "");
            c.globalPurchase_user = str(e, A.user, "");
            c.globalPurchase_password = str(e, A.password, "");
            c.globalPurchase_tenant = str(e, A.tenant, "");
            c.globalPurchase_application = str(e, A.application, "");
            c.globalPurchase_object = str(e, A.object, "");
            c.globalPurchase_edition = str(e, A.edition, "");
            c.globalPurchase_aboServiceButton = str(e, A.aboServiceButton, "");
            c.globalPurchase_aboServiceTitle = str(e, A.aboServiceTitle, "");
            c.globalPurchase_aboServiceUrl = str(e, A.aboServiceUrl, "");
        }

        // Creates one StoreItem per item element, in document order; items sharing an id stay
        // separate entries.
        e = XmlUtils.getSingleChildElement(root, N.store);
        if (e != null)
            for (Element it : XmlUtils.getElementByTagName(e, N.item)) {
                StoreItem si = new StoreItem();
                si.id = str(it, A.id, "");
                si.editionName = str(it, A.editionName, "");
                si.globalPurchaseName = str(it, A.globalPurchaseName, "");
                si.title = str(it, A.title, "");
                si.duration = str(it, A.duration, "");
                si.globalPurchaseAccessType = str(it, A.globalPurchaseAccessType, "");
                // active defaults to true here, unlike the other booleans, so an item is inactive
                // only when the attribute says so.
                si.active = XmlUtils.getAttributeBool(it, A.active, true);
                c.storeItems.add(si);
            }

        e = XmlUtils.getSingleChildElement(root, N.messages);
        if (e != null)
            for (Element m : XmlUtils.getElementByTagName(e, N.message)) {
                Message msg = new Message();
                msg.id = XmlUtils.getAttributeInt(m, A.id);
                msg.value = str(m, A.value, "");
                c.messages.add(msg);
            }

        // meteredPaywall stays null only without the element; with it, parseMeteredPaywall always
        // returns an object, whatever the model attribute says.
        e = XmlUtils.getSingleChildElement(root, N.meteredPaywall);
        if (e != null)
            c.meteredPaywall = parseMeteredPaywall(e);

        // Each bar gets its own BarInfo; getBarInfo later covers a missing one.
        e = XmlUtils.getSingleChildElement(root, N.phone);
        if (e != null) {
            c.phoneBar = new BarInfo();
            c.phoneBar.parse(e);
        }
        e = XmlUtils.getSingleChildElement(root, N.tablet);
        if (e != null) {
            c.tabletBar = new BarInfo();
            c.tabletBar.parse(e);
        }
        return c;
    }

    /**
     * Rights and sections are keyed by name in Hashtables, so a second entry with the same name
     * replaces the first, and a missing name becomes the key "".
     */
    private static MeteredPaywallUtil.MeteredPaywallConfigData parseMeteredPaywall(Element e) {
        MeteredPaywallUtil.MeteredPaywallConfigData d = new MeteredPaywallUtil.MeteredPaywallConfigData();
        d.metered_paywall_model = XmlUtils.getAttributeBool(e, A.model);
        d.registrationform = str(e, A.registrationform, d.registrationform);
        d.checkUrl = str(e, A.checkUrl, d.checkUrl);
        d.checkurl_login = str(e, A.checkurl_login, d.checkurl_login);
        d.meteredPaywallRights = new Hashtable<String, MeteredPaywallUtil.MeteredPaywallRight>();
        for (Element r : XmlUtils.getElementByTagName(e, N.right)) {
            MeteredPaywallUtil.MeteredPaywallRight right = new MeteredPaywallUtil.MeteredPaywallRight();
            right.name = str(r, A.name, "");
            // A missing type counts as "free", while a value that is not a RightType constant name
            // makes valueOf throw IllegalArgumentException.
            right.type = MeteredPaywallUtil.MeteredPaywallRight.RightType.valueOf(str(r, A.type, "free"));
            right.iconUrl = XmlUtils.getAttribute(r, A.iconUrl);
            d.meteredPaywallRights.put(right.name, right);
        }
        d.meteredPaywallSections = new Hashtable<String, MeteredPaywallUtil.MeteredPaywallSection>();
        for (Element s : XmlUtils.getElementByTagName(e, N.section)) {
            MeteredPaywallUtil.MeteredPaywallSection sec = new MeteredPaywallUtil.MeteredPaywallSection();
            sec.name = str(s, A.name, "");
            // trial_period defaults to "1m", and the two free-article counts are read with
            // getAttributeInt without a default.
            sec.trial_period = str(s, A.trial_period, "1m");
            sec.free_articles_until_registration = XmlUtils.getAttributeInt(s, A.free_articles_until_registration);
            sec.free_articles_until_purchase = XmlUtils.getAttributeInt(s, A.free_articles_until_purchase);
            d.meteredPaywallSections.put(sec.name, sec);
        }
        return d;
    }

    /**
     * A null from getAttribute, meaning the attribute is absent, gives def.
     */
    private static String str(Element e, A attr, String def) {
        String v = XmlUtils.getAttribute(e, attr);
        return v != null ? v : def;
    }

    /**
     * hasAttribute lets an absent attribute keep def; e must be non-null because hasAttribute is
     * called on it directly.
     */
    private static int integer(Element e, A attr, int def) {
        return e.hasAttribute(attr.toString()) ? XmlUtils.getAttributeInt(e, attr) : def;
    }

    /**
     * The key downloaded images are cached under: prefix and name joined.
     */
    public static String getImageCacheID(String prefix, String name) {
        // For example ("MEDIA_", "video") gives "MEDIA_video" and ("wea_", "12") gives "wea_12";
        // the prefix keeps media and weather icons with equal names apart.
        return prefix + name;
    }

    /**
     * The phone or the tablet bar; never null (the other one, or an empty bar, stands in).
     */
    public BarInfo getBarInfo(boolean phoneLayout) {
        // A phone layout prefers phoneBar and a tablet layout prefers tabletBar, each falling back
        // to the other.
        BarInfo b = phoneLayout ? (phoneBar != null ? phoneBar : tabletBar) : (tabletBar != null ? tabletBar : phoneBar);
        // When neither bar is configured, one empty BarInfo is stored in both fields, so every
        // later call returns that same instance.
        if (b == null)
            b = phoneBar = tabletBar = new BarInfo();
        return b;
    }

    /**
     * Weather icons are base + code + ".png"; null disables them.
     */
    public String getWeatherIconBaseURL() {
        return weatherIconBaseURL;
    }

    /**
     * The cached icon for the weather code (WeatherInfo saves downloads as "wea_" + code), or null.
     */
    public Bitmap getWeatherIcon(String code) {
        // Without a base URL no cache lookup happens; this method only reads the cache and never
        // starts a download.
        if (code == null || weatherIconBaseURL == null)
            return null;
        return MainActivity.getCachedImage(getImageCacheID("wea_", code));
    }

    /**
     * Both public overloads turn the enum into its name() and share the private lookup.
     */
    public Bitmap getMediaIcon(MediaIconType type) {
        return type == null ? null : getMediaIcon(type.name());
    }

    /**
     * null when the config names no icon for the type (the node is then skipped).
     */
    public Bitmap getMediaIcon(PDFTitle.MediaType type) {
        return type == null ? null : getMediaIcon(type.name());
    }

    /**
     * The icon from memory or the image cache. On a miss its download starts and null is returned;
     * the icon is there from the next call on.
     */
    private synchronized Bitmap getMediaIcon(final String type) {
        // Lookup order is config URL, memory map, image cache, then download; each step runs only
        // when the earlier ones found nothing.
        String url = mediaIconUrls.get(type);
        if (url == null)
            return null;
        Bitmap bmp = mediaIcons.get(type);
        if (bmp != null)
            return bmp;
        final String key = getImageCacheID("MEDIA_", type);
        // With DataSource.RELOAD_UI set the cached file is skipped, so a miss in memory leads to a
        // download attempt.
        if (!DataSource.RELOAD_UI)
            bmp = MainActivity.getCachedImage(key);
        if (bmp != null) {
            // Keeping the hit in memory spares the image cache read on later calls.
            mediaIcons.put(type, bmp);
            return bmp;
        }
        Long requested = mediaIconsRequested.get(type);
        long now = System.currentTimeMillis();
        // On the first miss a download starts, and later misses within ICON_RETRY_MS return null
        // with no new request; for example, a request at t blocks a call at t+30 s, while a call
        // at t+61 s retries. The timestamp is stored before the task is built, so an exception
        // still counts as an attempt.
        if (requested == null || now - requested > ICON_RETRY_MS) {
            mediaIconsRequested.put(type, now);
            try {
                ImageLoadingTask task = new ImageLoadingTask(null, true, 0);
                // The download is saved under the same key the cache lookup above uses.
                task.saveImageName = key;
                task.onResultCall = new ImageLoadingTask.ResultCall2() {
                    @Override
                    public void imageDownloaded(Bitmap img, byte[] data, boolean last) {
                        // Locks the same monitor as this synchronized method, so the map never
                        // changes while a lookup reads it; a null image stores nothing, and the
                        // next try waits for the retry interval.
                        if (img != null)
                            synchronized (AppConfig.this) {
                                mediaIcons.put(type, img);
                            }
                    }
                };
                // Both result hooks point at one callback, so whichever one the task invokes
                // stores the icon.
                task.onPostResultCall = task.onResultCall;
                // The configured URL may be relative, so resolve makes it absolute first.
                task.executeNowOrLater(resolve(url));
            } catch (Exception ex) {
                // Failures are only logged; the method still returns null, and the retry timer
                // applies.
                LogUtils.e(ex);
            }
        }
        return null;
    }

    /**
     * "http…" as it is; "/…" after baseURL; anything else after defaultURL.
     */
    public String resolve(String url) {
        // With baseURL "B" and defaultURL "D/", "/x" becomes "B/x" and "x" becomes "D/x". Only
        // lower-case schemes are recognised, and url must be non-null because startsWith is called
        // on it.
        if (url.startsWith("http://") || url.startsWith("https://"))
            return url;
        return (url.startsWith("/") ? baseURL : defaultURL) + url;
    }
}
