package de.zalrevex.inews.util;

import com.tickaroo.tikxml.annotation.Element;
import com.tickaroo.tikxml.annotation.Xml;

import java.util.List;

/**
 * Root of the legacy (Atom style) supplements feed: <feed><entry>..</entry>..</feed>.
 */
@Xml(name = "feed")
class Feed {

    /**
     * Stays null when the feed has no entry.
     */
    @Element(name = "entry")
    List<Entry> entries;
}
