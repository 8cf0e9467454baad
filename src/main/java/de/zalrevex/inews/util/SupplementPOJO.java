/*
 * Holds one supplement as mapped by the TikXml annotations: the element's own attributes, one
 * attribute each from its preview and pages children, and the sales editions under salesEditions.
 * Dates stay unparsed strings.
 */
package de.zalrevex.inews.util;

import com.tickaroo.tikxml.annotation.Attribute;
import com.tickaroo.tikxml.annotation.Element;
import com.tickaroo.tikxml.annotation.Path;
import com.tickaroo.tikxml.annotation.Xml;

import java.util.List;

@Xml
class SupplementPOJO {

    @Attribute(name = "longEdition")
    public String name;

    @Attribute(name = "id")
    public String uuid;

    @Attribute(name = "publicationDay")
    public String publishingDate;

    @Attribute(name = "validFrom")
    public String dateFrom;

    @Attribute(name = "validTo")
    public String dateTo;

    @Path("preview")
    @Attribute(name = "previewSmall")
    public String previewUrl;

    @Path("pages")
    @Attribute(name = "href")
    public String contentUrl;

    @Attribute(name = "priority")
    public int priority;

    @Path("salesEditions")
    @Element
    public List<SalesEdition> salesEditions;

}
