/*
 * Holds one entry read from XML: EditionName items from Issue elements inside Issues, Link items,
 * and the published and title texts.
 */
package de.zalrevex.inews.util;

import com.tickaroo.tikxml.annotation.Element;
import com.tickaroo.tikxml.annotation.Path;
import com.tickaroo.tikxml.annotation.PropertyElement;
import com.tickaroo.tikxml.annotation.Xml;

import java.util.List;

@Xml
class Entry {
    @Element(name = "Issue")
    @Path("Issues")
    List<EditionName> issues;

    @Element
    List<Link> links;

    @PropertyElement(name = "published")
    public String publishingDate;

    @PropertyElement(name = "title")
    public String name;

}
