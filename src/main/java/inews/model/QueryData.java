/*
 * Holds one article's data: publication date, title, summary, lead image, story URL, raw element
 * texts, media nodes, paywall flags and links to a saved copy. Media nodes come in through
 * addMedia or mediasFromJSON. processMedia then merges several images into one leading gallery
 * node, and getMediaJSON writes the list back out. createGallery builds a gallery view without
 * changing the list. trimTitle normalizes the title and fills titleTrimmed, which stays null until
 * it runs. The static title and summary helpers pick display text with fallbacks that depend on
 * level.
 */
package inews.model;

import android.util.Log;

import de.zalrevex.inews.util.CommonUtils;
import de.zalrevex.inews.util.MeteredPaywallUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Element;

public class QueryData
{
    /**
     * Shared empty instance with every field at its default, so medias is null and hasMedia() is
     * false.
     */
    public static final QueryData NO_DATA = new QueryData();

    public Date publicationDate;
    public String title, titleTrimmed;
    public String summary;
    public String imageURL;
    public String imageSubtitle;
    public String storyURL;
    public int index;
    public String refPage = "";
    /**
     * Raw text keyed by element name; getElementTextContent returns null for a name that was never
     * stored.
     */
    public HashMap<String, String> elementValues = new HashMap<>();
    public ArrayList<PDFTitle.MediaNode> medias;

    public String getStoryURL() {return storyURL;}
    public String getTitle() {return title;}
    public String getSummary() {return summary;}
    public String getImageSubtitle() {return imageSubtitle;}

    public String getElementTextContent(String elementName)
    {
        return elementValues.get(elementName);
    }

    public boolean hasMedia() {
        return medias != null && medias.size() > 0;
    }

    /**
     * medias must not be null (a null list throws NullPointerException), so callers check
     * hasMedia() first.
     */
    public String getMediaJSON() throws JSONException
    {
        JSONArray ret = new JSONArray();
        for(PDFTitle.MediaNode node: medias) {
            ret.put(node.toJson());
        }
        return ret.toString();
    }

    public void processMedia()
    {
        if(!hasMedia()) return;

        ArrayList<PDFTitle.MediaNode> images = new ArrayList<>();

        for(PDFTitle.MediaNode node: medias) {
            if(node.type == PDFTitle.MediaType.image) images.add(node);
        }

        // several images are merged into a single gallery placed first
        if(images.size() > 1) {
            PDFTitle.MediaNode gallery = new PDFTitle.MediaNode();
            gallery.type = PDFTitle.MediaType.gallery;
            gallery.innerImages = images;

            // Images are removed from their positions and regrouped at the front, e.g. [video,
            // imgA, imgB] becomes [gallery(imgA, imgB), video]; a single image stays where it is.
            medias.removeAll(images);
            if(medias.isEmpty()) medias.add(gallery);
            else medias.add(0, gallery);
        }
    }

    /**
     * Same output as getMediaJSON(), but pretty-printed with indent spaces per nesting level.
     */
    public String getMediaJSON(int indent) throws JSONException
    {
        JSONArray ret = new JSONArray();
        for(PDFTitle.MediaNode node: medias) {
            ret.put(node.toJson());
        }
        return ret.toString(indent);
    }

    public String getImageUrl() {return imageURL;}

    public void addMedia(PDFTitle.MediaNode node)
    {
        if(medias == null) medias = new ArrayList<>();
        medias.add(node);
    }

    /**
     * The article id is the XML node id; there is no separate id field.
     */
    public String getArticleID() { return nodeXmlId; }

    public void mediasFromJSON(String str) throws JSONException
    {
        // Replaces any existing list first, so a JSONException partway through leaves only the
        // nodes parsed so far.
        medias = new ArrayList<>();
        JSONArray mlist = new JSONArray(str);
        for(int i = 0; i < mlist.length(); i++) {
            PDFTitle.MediaNode node = new PDFTitle.MediaNode();
            Log.i("QueryData", "mediasFromJSON media("+i+"): "+mlist.getJSONObject(i));
            node.fromJson(mlist.getJSONObject(i));
            medias.add(node);
        }
    }

    // replaces non-breaking spaces and trims both title and titleTrimmed
    public void trimTitle()
    {
        // titleTrimmed becomes empty even when title is null, and title then stays null.
        titleTrimmed = "";
        if(title != null) {
            // String.trim() only strips characters up to U+0020, so no-break spaces are first
            // turned into plain spaces to let trim() remove them.
            char[] chars = Character.toChars('\u00a0');
            title = title.replace(chars[0], ' ');
            title = titleTrimmed = title.trim();
        }
    }

    public String getTitleTrimmed()
    {
        return titleTrimmed;
    }

    /**
     * Returns the first gallery node found as is; otherwise a new gallery of the image nodes in
     * list order, and if there are none, a single image built from imageURL and imageSubtitle. The
     * medias list is never modified, but it must not be null.
     */
    public PDFTitle.MediaNode createGallery()
    {
        PDFTitle.MediaNode gallery = new PDFTitle.MediaNode();
        gallery.type = PDFTitle.MediaType.gallery;
        gallery.innerImages = new ArrayList<>();

        for(PDFTitle.MediaNode node: medias) {
            if(node.type == PDFTitle.MediaType.gallery) return node;
            else if(node.type == PDFTitle.MediaType.image)
                gallery.innerImages.add(node);
        }

        if(gallery.innerImages == null || gallery.innerImages.isEmpty())
            if(CommonUtils.notEmpty(imageURL)) {
                PDFTitle.MediaNode n = new PDFTitle.MediaNode();
                n.type = PDFTitle.MediaType.image;
                n.url = imageURL;
                n.subtitle = imageSubtitle;
                gallery.innerImages.add(n);
            }
        return gallery;
    }

    public boolean         readable, freeOfCharge;
    public MeteredPaywallUtil.MeteredPaywallRight.RightType rightType;

    public String          html;
    public String          originQuerySection;
    public Element         storyFullMarkup;
    public String          storyCategory;
    public String          imageFile;
    public String          nodeXmlId;

    public SavedArticleInfo savedArticle;
    public String           savedArticleFullData;

    /**
     * Level 0 returns the raw title even if null or empty; any other level falls back from title
     * to summary to imageSubtitle, then "".
     */
    public static String getArticleTitle(QueryData article, int level)
    {
        if(article == null)
            return "";
        else if(level == 0)
            return article.title;
        else if(CommonUtils.notEmpty(article.title))
            return article.title;
        else if(CommonUtils.notEmpty(article.summary))
            return article.summary;
        else if(CommonUtils.notEmpty(article.imageSubtitle))
            return article.imageSubtitle;
        else return "";
    }

    /**
     * Pairs with getArticleTitle: above level 0 the summary is returned only when a title exists,
     * because with no title the summary was already used as the title.
     */
    public static String getArticleSummary(QueryData article, int level)
    {
        if(article == null)
            return "";
        else if(level == 0)
            return article.summary;
        else if(CommonUtils.notEmpty(article.title))
            return article.summary;
        else return "";
    }
}
