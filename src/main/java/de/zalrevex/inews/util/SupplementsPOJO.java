/*
 * Holds the supplements list that its type adapter reads from and writes to XML.
 */
package de.zalrevex.inews.util;

import com.tickaroo.tikxml.annotation.Element;
import com.tickaroo.tikxml.annotation.Xml;

import java.util.List;

@Xml
class SupplementsPOJO
{
    @Element(name = "supplement")
    List<SupplementPOJO> supplements;
}
