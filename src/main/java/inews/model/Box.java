/*
 * A plain holder for one box. The empty constructor serves site boxes whose fields are set
 * afterwards, and the full constructor serves PDF page boxes, linking article boxes to their
 * article through the uuid.
 */
package inews.model;

/**
 * A box on a page: an article teaser of the site (boxData) or an article/media area of a PDF page
 * (uuid, type, position and size in the page's pageW x pageH units, media as a JSON array of
 * PDFTitle.MediaNode objects), one PDF_PAGEBOXES row.
 */
public class Box {
    /** The article in the box; null for boxes without one. */
    public QueryData boxData;
    /** A layout item of the site shown in the box's place (an ad), or null. */
    public Item item;
    public String uuid, type, media;
    public int x, y, w, h;

    public Box() {
    }

    /** A PDF page box; an "article" box gets a QueryData whose article id is the uuid. */
    public Box(String uuid, String type, int x, int y, int w, int h, String media) {
        this.uuid = uuid;
        this.type = type;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.media = media;
        // Only the exact type "article" gets boxData; other types and null leave it null.
        if ("article".equals(type)) {
            boxData = new QueryData();
            boxData.nodeXmlId = uuid;
        }
    }
}
