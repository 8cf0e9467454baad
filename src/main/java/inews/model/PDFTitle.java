/*
 * Builds an in-memory tree of e-paper titles from server XML. loadTitleTree fetches the root list
 * and then walks each title and date. It fetches a lower list only when that level came back empty
 * and names an href, while pages and boxes load later on request. Each level keeps a reference to
 * its owner. Every fetch resolves its href against the app config and reads through
 * DataSource.httpReqIS on TIER_LISTS, and each fetch method swaps in the freshly parsed list.
 */
package inews.model;

import cz.galrirex.inewshd.DataSource;
import cz.galrirex.inewshd.DownloadWorker;

import de.zalrevex.inews.util.CommonUtils;
import de.zalrevex.inews.util.LogUtils;

import inews.XmlUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * An e-paper title and its tree: publication dates, their editions and the editions' PDF pages.
 * The server serves one XML list per level, each entry's href naming the list of the level below
 * (titles → dates → editions → pages); a list may also carry the lower levels inline. Attribute
 * names follow the PDF_* table columns.
 */
public class PDFTitle {

    /** NetCache tier used for the e-paper lists. */
    public static final int TIER_LISTS = 1;

    /**
     * Any of these may be null, because attr returns null for a missing attribute.
     */
    public String id, name, title, href;
    public ArrayList<PublicationDate> dates = new ArrayList<>();

    /**
     * Loads the title list and, for every title and date that did not come with its children
     * inline, the date and edition lists their hrefs name. Only a failing title list throws; a
     * failing lower list is logged and leaves that level empty.
     */
    public static ArrayList<PDFTitle> loadTitleTree(DataSource ds, String titlesUrl) throws Exception {
        // A network or XML failure here leaves the method without returning any list.
        ArrayList<PDFTitle> titles = parseTitles(fetchXml(ds, titlesUrl));
        for (PDFTitle t : titles) {
            // Inline dates take precedence: the date list is requested only when the title element
            // carried none.
            try {
                if (t.dates.isEmpty() && CommonUtils.notEmpty(t.href))
                    t.fetchDatesFromServer(ds);
            } catch (Exception e) {
                LogUtils.e("PDFTitle: date list of " + t.name, e);
            }
            for (PublicationDate d : t.dates) {
                // This loop covers dates that arrived inline or were just fetched, and one failing
                // date does not stop the others.
                try {
                    if (d.editions.isEmpty() && CommonUtils.notEmpty(d.href))
                        d.fetchEditionsFromServer(ds);
                } catch (Exception e) {
                    LogUtils.e("PDFTitle: edition list of " + t.name + "/" + d.name, e);
                }
            }
        }
        return titles;
    }

    /** Reads the &lt;title&gt; children of a title list element. */
    public static ArrayList<PDFTitle> parseTitles(Element root) {
        ArrayList<PDFTitle> list = new ArrayList<>();
        for (Element e : XmlUtils.getElementByTagName(root, "title")) {
            PDFTitle t = new PDFTitle();
            t.id = attr(e, "id");
            t.name = attr(e, "name");
            t.title = attr(e, "title");
            t.href = attr(e, "href");
            t.parseDates(e);
            list.add(t);
        }
        return list;
    }

    /**
     * The request runs before dates.clear(), so a failing fetch throws with the old dates intact.
     */
    public void fetchDatesFromServer(DataSource ds) throws Exception {
        Element root = fetchXml(ds, href);
        dates.clear();
        parseDates(root);
    }

    /**
     * Loads the page list of the edition (new mode). The caller saves the tree afterwards; the
     * list is the same one PDFEdition.fetchPagesFromServer reads.
     */
    public void loadEditionPages(DataSource ds, PublicationDate.PDFEdition ed) throws Exception {
        ed.fetchPagesFromServer(ds);
    }

    /** A full URL is kept; "/path" gets config.baseURL, any other path config.defaultURL (as PDFManager does for pages). */
    public static String resolveUrl(DataSource ds, String href) {
        // With baseURL "B", "/list.xml" becomes "B/list.xml", and null stays null.
        return href == null ? null : ds.getConfig().resolve(href);
    }

    static Element fetchXml(DataSource ds, String href) throws Exception {
        // The root element of the parsed response is the list element that the parse methods scan.
        return XmlUtils.parseXml(ds.httpReqIS(resolveUrl(ds, href), TIER_LISTS)).getDocumentElement();
    }

    /** The attribute's value, or null when it is missing. */
    static String attr(Element e, String name) {
        // Passing null as the default keeps missing attributes null, which the notEmpty checks and
        // the date fallback rely on.
        return XmlUtils.getAttributeOpt(e, name, null);
    }

    private void parseDates(Element listEl) {
        for (Element e : XmlUtils.getElementByTagName(listEl, "date")) {
            PublicationDate d = new PublicationDate(this);
            d.id = attr(e, "id");
            d.name = attr(e, "name");
            d.href = attr(e, "href");
            // pubdate is preferred; when it is missing or not yyyyMMdd the name is tried in the
            // same format, and date stays null if both fail.
            d.date = parseDay(attr(e, "pubdate"));
            if (d.date == null)
                d.date = parseDay(d.name);
            // Editions carried inline under the date are read now, which is what lets
            // loadTitleTree skip the edition fetch.
            d.parseEditions(e);
            dates.add(d);
        }
    }

    /** yyyyMMdd as local midnight; null when absent or unreadable. */
    static Date parseDay(String s) {
        if (s == null)
            return null;
        try {
            // Locale.US keeps parsing independent of the device locale, and the default time zone
            // makes the result local midnight.
            return new SimpleDateFormat("yyyyMMdd", Locale.US).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    public enum MediaType {
        image, gallery, video, audio
    }

    /**
     * One media item of an article: an image, video or audio by url, or a gallery of image nodes.
     */
    public static class MediaNode {
        /**
         * This is null only after fromJson with a missing or unknown type, since fromXml always
         * sets one.
         */
        public MediaType type;
        public ArrayList<MediaNode> innerImages;
        public String url, subtitle;

        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            // A null type is left out, and org.json's put with a null value removes the key, so a
            // null url or subtitle is simply absent.
            if (type != null)
                o.put("type", type.name());
            o.put("url", url);
            o.put("subtitle", subtitle);
            if (innerImages != null) {
                JSONArray a = new JSONArray();
                for (MediaNode n : innerImages)
                    a.put(n.toJson());
                o.put("innerImages", a);
            }
            return o;
        }

        public void fromJson(JSONObject o) throws JSONException {
            // A missing or unknown type becomes null here, with no image default as in fromXml,
            // and innerImages is reset so a reused node keeps no old children.
            type = typeOf(o.optString("type", null));
            url = o.optString("url", null);
            subtitle = o.optString("subtitle", null);
            innerImages = null;
            JSONArray a = o.optJSONArray("innerImages");
            if (a != null) {
                innerImages = new ArrayList<>();
                // getJSONObject throws JSONException when an entry is not an object, which aborts
                // the whole node.
                for (int i = 0; i < a.length(); i++) {
                    MediaNode n = new MediaNode();
                    n.fromJson(a.getJSONObject(i));
                    innerImages.add(n);
                }
            }
        }

        /** A gallery needs inner images, any other node a url. */
        public boolean hasContent() {
            // For example, a gallery with an empty list has no content even with a url, and an
            // image whose url is "" has none either.
            if (type == MediaType.gallery)
                return innerImages != null && !innerImages.isEmpty();
            return CommonUtils.notEmpty(url);
        }

        /** &lt;media type="image|gallery|video|audio" url="…" subtitle="…"&gt; with nested &lt;media&gt; for a gallery; type defaults to image. */
        public static MediaNode fromXml(Element e) {
            MediaNode n = new MediaNode();
            // A missing or unrecognised type becomes image.
            n.type = typeOf(attr(e, "type"));
            if (n.type == null)
                n.type = MediaType.image;
            n.url = attr(e, "url");
            n.subtitle = attr(e, "subtitle");
            // Each nested media element becomes an inner node recursively; the list is created on
            // the first one, so a node without children keeps null.
            for (Element c : XmlUtils.getElementByTagName(e, "media")) {
                if (n.innerImages == null)
                    n.innerImages = new ArrayList<>();
                n.innerImages.add(fromXml(c));
            }
            return n;
        }

        private static MediaType typeOf(String s) {
            try {
                // An unknown name makes valueOf throw IllegalArgumentException, and that is turned
                // into null, so an unexpected type string never throws.
                return s == null ? null : MediaType.valueOf(s);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    public static class PublicationDate {
        public String id, name, href;
        public Date date;
        public ArrayList<PDFEdition> editions = new ArrayList<>();
        /**
         * This reference is set once at construction and gives a date access to its title.
         */
        private PDFTitle owner;

        public PublicationDate(PDFTitle owner) {
            this.owner = owner;
        }

        public PDFTitle getOwner() {
            return owner;
        }

        public void fetchEditionsFromServer(DataSource ds) throws Exception {
            // The same fetch-before-clear order as for dates means a failed request keeps the old
            // editions.
            Element root = fetchXml(ds, href);
            editions.clear();
            parseEditions(root);
        }

        void parseEditions(Element listEl) {
            for (Element e : XmlUtils.getElementByTagName(listEl, "edition")) {
                PDFEdition ed = new PDFEdition(this);
                ed.id = attr(e, "id");
                ed.name = attr(e, "name");
                ed.title = attr(e, "title");
                ed.href = attr(e, "href");
                ed.previewSmall = attr(e, "previewSmall");
                ed.previewMedium = attr(e, "previewMedium");
                ed.parsePages(e);
                editions.add(ed);
            }
        }

        public static class PDFEdition {
            public String id, name, title, href, previewSmall, previewMedium;
            public ArrayList<PDFPage> pages = new ArrayList<>();
            public boolean downloading;
            public int downloadedPages;
            /** Epoch ms of the download (PDFINF.downloadDate). */
            public long pDownloadDate;
            public DownloadWorker downloadWorkerLink;
            private PublicationDate owner;

            public PDFEdition(PublicationDate owner) {
                this.owner = owner;
            }

            public PublicationDate getOwner() {
                return owner;
            }

            /**
             * Appends the page and numbers it: index2 is its list position plus one, the number
             * downloaded and unzipped files (p_NNN.pdf, i.NNN) are named by.
             */
            public void addPage(PDFPage p) {
                pages.add(p);
                // index2 is size() after the add, so the first page gets 1 and numbering follows
                // insertion order.
                p.index2 = pages.size();
            }

            /** Replaces pages with the page list named by href. */
            public void fetchPagesFromServer(DataSource ds) throws Exception {
                // The fetch runs before the clear, so a failed request keeps the current pages.
                Element root = fetchXml(ds, href);
                pages.clear();
                parsePages(root);
            }

            void parsePages(Element listEl) {
                for (Element e : XmlUtils.getElementByTagName(listEl, "page")) {
                    PDFPage p = new PDFPage();
                    p.id = attr(e, "id");
                    p.name = attr(e, "name");
                    p.url = attr(e, "pdf_url");
                    p.preview = attr(e, "preview");
                    p.previewSmall = attr(e, "previewSmall");
                    p.href = attr(e, "href");
                    p.section = attr(e, "section");
                    // addPage runs before pageNo is read so that index2 exists as its default;
                    // with no pageNo, the third page gets index 3.
                    addPage(p);
                    p.index = XmlUtils.getAttributeInt(e, "pageNo", p.index2);
                    // Boxes given inline with the page are parsed now, without a data source.
                    Element boxes = XmlUtils.getSingleChildElement(e, "Boxes");
                    if (boxes != null)
                        p.parseBoxes(boxes, null);
                }
            }

            public static class PDFPage {
                /** url = PDF_PAGES.pdf_url, index = pageNo; href ends with "id=&lt;boxId&gt;". */
                public String id, name, url, preview, previewSmall, href, section;
                public int index, index2;
                /** Page size the box coordinates refer to (PDF_PAGEBOXES_INFO). */
                public int pageW, pageH;
                /**
                 * Only fetchBoxes sets this; parseBoxes alone leaves it unchanged.
                 */
                public boolean boxesFetched;
                /** The page's boxes; null until parsed, fetched or loaded. */
                public ArrayList<Box> boxes;

                public boolean isBoxesFetched() {
                    return boxesFetched;
                }

                /**
                 * Reads a &lt;Boxes pageW= pageH=&gt; element of &lt;Box uuid type x y w h&gt;
                 * children, each with optional &lt;media&gt; children; a null element gives no boxes.
                 */
                public void parseBoxes(Element boxesEl, DataSource ds) {
                    // A new list replaces boxes on every call, so a null element yields an empty
                    // list rather than null.
                    ArrayList<Box> list = new ArrayList<>();
                    if (boxesEl != null) {
                        // pageW and pageH keep their previous values when the attributes are
                        // missing.
                        pageW = XmlUtils.getAttributeInt(boxesEl, "pageW", pageW);
                        pageH = XmlUtils.getAttributeInt(boxesEl, "pageH", pageH);
                        for (Element b : XmlUtils.getElementByTagName(boxesEl, "Box")) {
                            String media = null;
                            try {
                                // All media elements of the box go through MediaNode into one JSON
                                // array string, which the Box stores.
                                JSONArray a = new JSONArray();
                                for (Element m : XmlUtils.getElementByTagName(b, "media"))
                                    a.put(MediaNode.fromXml(m).toJson());
                                // No media gives null rather than "[]".
                                if (a.length() > 0)
                                    media = a.toString();
                            } catch (JSONException e) {
                                // A JSON failure drops only this box's media, and the box is still
                                // added.
                                LogUtils.e("PDFPage: box media", e);
                            }
                            // Missing coordinates count as 0.
                            list.add(new Box(attr(b, "uuid"), attr(b, "type"),
                                    XmlUtils.getAttributeInt(b, "x", 0), XmlUtils.getAttributeInt(b, "y", 0),
                                    XmlUtils.getAttributeInt(b, "w", 0), XmlUtils.getAttributeInt(b, "h", 0), media));
                        }
                    }
                    boxes = list;
                }

                /**
                 * Reads the boxes from a saved b.&lt;id&gt;.xml path, or from an http(s) URL through
                 * the data source. A null or unreadable source leaves boxesFetched false and does not
                 * throw.
                 */
                public void fetchBoxes(String source, DataSource ds) {
                    // The flag is cleared first, so an early return or an exception leaves it
                    // false.
                    boxesFetched = false;
                    if (CommonUtils.isEmpty(source))
                        return;
                    try {
                        // The scheme decides the source: http(s) reads through the data source on
                        // TIER_LISTS, and anything else is opened as a local file path.
                        Element root = (source.startsWith("http://") || source.startsWith("https://")
                                ? XmlUtils.parseXml(ds.httpReqIS(source, TIER_LISTS)) : XmlUtils.parseXml(new File(source)))
                                .getDocumentElement();
                        // The root may be Boxes itself or contain one; when none exists, item(0)
                        // is null and parseBoxes stores an empty list, which still counts as
                        // fetched.
                        parseBoxes("Boxes".equals(root.getNodeName()) ? root
                                : (Element) root.getElementsByTagName("Boxes").item(0), ds);
                        boxesFetched = true;
                    } catch (Exception e) {
                        // Errors are only logged, and boxes keep whatever they held before.
                        LogUtils.e("PDFPage: boxes from " + source, e);
                    }
                }
            }
        }
    }
}
