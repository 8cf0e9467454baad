/*
 * Plain parsed description of one layout item: its type, source, alignment, font, size and
 * colours. After parsing, fixParsedVals folds alias types into their canonical values.
 */
package inews.model;

import cz.galrirex.inewshd.IDebug;

public class Item implements ModelConst, IDebug{

    public final static int WRAP = 1;
    public final static int FILL = 2;

    public enum ItemType{
        /**
         * The list contains aliases: fixParsedVals turns webview into web and PDF into pdf.
         */
        text,textbox,webview,image, image_gallery, video, link,banner,pdf, web,PDF,adweb,adtech,addfp,adnuntius,freetext,gallery,icon
    }

    public enum FontStyle{
        plain,bold,italic
    }

    public ItemType type;
    public String zoneTag;
    public String placementID;
    public String provider;
    public String url;
    public int alignment;
    public AppConfig.FontInf font;
    public AppConfig.Gradient gradient;
    public int width, height;
    public Size size;
    public Size size_no_image;
    public double alpha;
    public int bgColor;
    public int refreshRate;
    public int lines;
    public String dataSource;


    public boolean redirect;
    /**
     * attribut freetext
     */
    public String freetextText;

    /**
     * Run after parsing so later checks only need the web and pdf values; all other types are left
     * unchanged.
     */
    public void fixParsedVals(){

        if (type == ItemType.webview) type = ItemType.web;
        if (type == ItemType.PDF) type = ItemType.pdf;
    }

}
