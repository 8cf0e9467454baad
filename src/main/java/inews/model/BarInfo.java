/*
 * Holds the bottom bar configuration parsed from an XML element. Each child of the "bottom"
 * element that has a show or icon attribute becomes a BarItem, and background elements set a
 * colour or an image. Parsing also records whether the home, iPaper, search and bookmarks items
 * are shown. Each item can load its icon from the image cache or download it asynchronously, and
 * can round-trip through JSON. hasAllBottomIcons reports whether every shown item already holds
 * its bitmap.
 */
package inews.model;

import android.graphics.Bitmap;
import android.widget.ImageView;

import cz.galrirex.inewshd.DataSource;
import cz.galrirex.inewshd.IDebug;
import cz.galrirex.inewshd.ImageLoadingTask;
import cz.galrirex.inewshd.MainActivity;
import cz.galrirex.inewshd.Tools;

import de.zalrevex.inews.util.LogUtils;

import inews.XmlUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class BarInfo implements IDebug {

    /**
     * One bar entry. Four of the IC_ values equal the element names that parse uses to set the
     * visibility flags.
     */
    public static class BarItem {

        public static final String IC_archive = "archive";
        public static final String IC_search = "search";
        public static final String IC_home = "home";
        public static final String IC_bookmarks = "bookmarks";
        public static final String IC_settings = "settings";
        public static final String IC_info = "info";
        public static final String IC_iPaper = "iPaper";
        public static final String IC_reload = "reload";

        public String name;
        public String label;
        public String icon;
        public boolean show;
        public int width;
        /**
         * Stays null until ensureImage finds a cached bitmap or a download completes.
         */
        public Bitmap imageLoaded;
        public String url;
        public boolean internView, navigation;

        /**
         * Loads the icon from the cache or, if async is set, downloads it and sets it to the view.
         */
        public synchronized void ensureImage(final AppConfig inf, boolean async, final ImageView view) {

            // Does nothing once a bitmap is held or when the item has no icon.
            if (imageLoaded == null && icon != null) {
                // DataSource.RELOAD_UI skips the cache so the icon is fetched again. Without
                // async, a cache miss leaves imageLoaded null.
                if (!DataSource.RELOAD_UI)
                    imageLoaded = MainActivity.getCachedImage(AppConfig.getImageCacheID("BAR_", name));

                if (imageLoaded == null && async) {
                    ImageLoadingTask task = new ImageLoadingTask(view, true, 0);
                    // The same cache id serves both the lookup and the saving of the download, so
                    // a later call can find the icon in the cache.
                    task.saveImageName = AppConfig.getImageCacheID("BAR_", name);
                    task.tryDoubleSize = true;
                    task.onResultCall = new ImageLoadingTask.ResultCall2() {

                        @Override
                        public void imageDownloaded(Bitmap img, byte[] data, boolean setTo) {

                            if (LogUtils.isVerbose() && img != null) {
                                LogUtils.v("downed "+img.getWidth()+"x"+img.getHeight());
                                img = Bitmap.createScaledBitmap(img, 16, 16, false);
                            }
                            // Stored even when img is null, so a failed download leaves the item
                            // without an icon and a later call may try again.
                            imageLoaded = img;

                            if (setTo) {
                                if (view == null) LogUtils.w("ensureImage() setImageBitmap -> view is null! image: "+
                                        (icon.startsWith("/") ? inf.baseURL : inf.defaultURL) + icon);
                                else if (img != null) view.setImageBitmap(img);
                            }
                        }
                    };
                    // The same callback also handles the post-result call.
                    task.onPostResultCall = task.onResultCall;
                    // An icon starting with "/" is appended to baseURL, any other to defaultURL;
                    // for example, "/img/home.png" becomes baseURL + "/img/home.png".
                    task.executeNowOrLater((icon.startsWith("/") ? inf.baseURL : inf.defaultURL) + icon);

                }
            }
        }

        /**
         * internView, navigation and the bitmap are not written, so they are lost on a round trip
         * through fromJson.
         */
        public JSONObject tojs() throws JSONException {

            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("label", label);
            json.put("show", show);
            json.put("icon", icon);
            json.put("url", url);
            json.put("width", width);
            return json;
        }

        public void fromJson(JSONObject js) {

            // optString gives "" for a missing key, and Android's JSONObject.put drops keys whose
            // value is null. A null url or name therefore comes back as "" and is turned into null
            // below, while label and icon stay "".
            name = js.optString("name");
            label = js.optString("label");
            icon = js.optString("icon");
            show = js.optBoolean("show", false);
            width = js.optInt("width", 0);
            url = js.optString("url");
            if ("".equals(url)) url = null;
            if ("".equals(name)) name = null;
        }
    }

    public ArrayList<BarItem> items = new ArrayList<BarItem>();
    public boolean isTablet;

    public BarItem topItem;
    public int bgColor;
    public boolean useBgColor;
    public boolean useBgImage;
    public String bgImageURL;

    public boolean isEpaperShown = false;
    public boolean isDynamicContentShown = false;
    public boolean isSearchShown = false;
    public boolean isBookmarksShown = false;

    public void parse(Element element) {

        // An element named "tablet" sets isTablet; any other name leaves it false.
        isTablet = element.getNodeName().equals("tablet");
        XmlUtils.getSingleChildElement(element, "top");

        Element bottom = XmlUtils.getSingleChildElement(element, "bottom");
        if (bottom != null) {

            for (Element ee : XmlUtils.getChildElements(bottom)) {

                // Children with neither attribute are skipped entirely.
                if (ee.hasAttribute("show") || ee.hasAttribute("icon")) {

                    BarItem item = new BarItem();
                    item.name = ee.getNodeName();

                    item.show = XmlUtils.getAttributeBool(ee, "show");
                    // When the same name appears twice, the later element's show value wins.
                    switch (item.name) {
                        case "home":
                            isDynamicContentShown = item.show;
                            break;
                        case "iPaper":
                            isEpaperShown = item.show;
                            break;
                        case "search":
                            isSearchShown = item.show;
                            break;
                        case "bookmarks":
                            isBookmarksShown = item.show;
                            break;
                    }
                    item.icon = XmlUtils.getAttribute(ee, "icon");
                    try {
                        String widthAttr = XmlUtils.getAttribute(ee, "width");
                        // Only values ending in "px" are used, so "48px" gives 48; other forms, or
                        // any exception while reading, leave width at 0.
                        if (widthAttr.endsWith("px")) item.width = Integer.parseInt(widthAttr.substring(0, widthAttr.length() - 2));
                    } catch (Exception error) {

                    }

                    item.label = XmlUtils.getAttributeOpt(ee, "label", null);
                    item.url = XmlUtils.getAttributeOpt(ee, "url", null);

                    // The attribute names come from the toString of the AppConfig.A enum.
                    item.internView = XmlUtils.getAttributeBool(ee, AppConfig.A.internView.toString());
                    item.navigation = XmlUtils.getAttributeBool(ee, AppConfig.A.navigation.toString());

                    items.add(item);
                }
            }

            for (Element ee : XmlUtils.getElementByTagName(bottom, AppConfig.N.background.toString())) {
                // On the same element, a colour attribute takes priority over an image. With
                // several background elements, later ones overwrite earlier values, and an empty
                // image attribute sets nothing.
                if (ee.hasAttribute(AppConfig.A.color.toString())) {
                    useBgColor = true;
                    bgColor = XmlUtils.getAttributeOpaqueHexColor(ee, AppConfig.A.color);
                } else if (ee.hasAttribute(AppConfig.N.image.toString())) {
                    String imageUrl = ee.getAttribute(AppConfig.N.image.toString());
                    if (!Tools.isEmpty(imageUrl)) {
                        useBgImage = true;
                        bgImageURL = imageUrl;
                    }
                }
            }
        }
    }


    /**
     * Hidden items are ignored, and an empty list yields true.
     */
    public boolean hasAllBottomIcons() {

        for (BarInfo.BarItem item : items) {
            if (item.show && item.imageLoaded == null) {
                return false;
            }
        }
        return true;
    }
}
