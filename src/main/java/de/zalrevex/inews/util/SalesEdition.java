/*
 * Fields hold the attribute text unparsed, so any code that needs the times as numbers or dates
 * must parse these strings itself.
 */
package de.zalrevex.inews.util;

import com.tickaroo.tikxml.annotation.Attribute;
import com.tickaroo.tikxml.annotation.Xml;

/**
 * One <salesEdition edition=".." publicationFrom=".." publicationTo=".."/> of a supplement; the
 * times are in "yyyy-MM-dd'T'HH:mm:ss.SSSZ" form.
 */
@Xml
class SalesEdition {

    @Attribute(name = "edition")
    public String edition;

    @Attribute(name = "publicationFrom")
    public String publicationFrom;

    @Attribute(name = "publicationTo")
    public String publicationTo;
}
