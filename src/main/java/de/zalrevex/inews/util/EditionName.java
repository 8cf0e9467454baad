/*
 * Data holder for an edition, with its id taken from the <id> child element.
 */
package de.zalrevex.inews.util;

import com.tickaroo.tikxml.annotation.PropertyElement;
import com.tickaroo.tikxml.annotation.Xml;

@Xml
class EditionName {
    @PropertyElement(name = "id")
    public String id;
}
