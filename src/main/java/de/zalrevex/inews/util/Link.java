/*
 * Holds a link element's rel and href attribute values, null when absent.
 */
package de.zalrevex.inews.util;

import com.tickaroo.tikxml.annotation.Attribute;
import com.tickaroo.tikxml.annotation.Xml;

/**
 * An Atom <link rel=".." href=".."/>.
 */
@Xml
class Link {

    @Attribute(name = "rel")
    public String rel;

    @Attribute(name = "href")
    public String href;
}
