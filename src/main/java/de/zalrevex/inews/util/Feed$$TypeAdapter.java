/*
 * Turns a feed element into a Feed whose entries list holds each entry child, read by the Entry
 * adapter that config supplies, and writes it back the same way. The reader is already inside the
 * element when fromXml starts: attributes are read first, then children until none remain, and the
 * element's end is left to the caller, just as this adapter itself does around each entry.
 */
package de.zalrevex.inews.util;

import com.tickaroo.tikxml.TikXmlConfig;
import com.tickaroo.tikxml.XmlReader;
import com.tickaroo.tikxml.XmlWriter;
import com.tickaroo.tikxml.typeadapter.ChildElementBinder;
import com.tickaroo.tikxml.typeadapter.TypeAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes Feed (written by hand in the style of the TikXml generated adapters; TikXml
 * loads it by name). Only <entry> children are mapped; the feed's other elements (title, id,
 * updated...) and attributes are skipped or rejected, depending on exceptionOnUnreadXml.
 */
public class Feed$$TypeAdapter implements TypeAdapter<Feed> {

	/**
	 * Maps a tag name to its reader; only "entry" is mapped, so any other child falls through to
	 * the skip or reject branch.
	 */
	private Map<String, ChildElementBinder<Feed>> childElementBinders = new HashMap<String, ChildElementBinder<Feed>>();

	public Feed$$TypeAdapter() {
		childElementBinders.put("entry", new ChildElementBinder<Feed>() {
			@Override
			public void fromXml(XmlReader reader, TikXmlConfig config, Feed instance) throws IOException {
				// Entries are appended in document order; the Entry adapter reads only the
				// contents, and the endElement that follows closes the entry.
				instance.entries.add(config.getTypeAdapter(Entry.class).fromXml(reader, config));
			}
		});
	}

	@Override
	public Feed fromXml(XmlReader reader, TikXmlConfig config) throws IOException {
		Feed instance = new Feed();
		// Unlike the other adapters the list always exists, so a feed without entries reads as
		// an empty list and the for-each in SupplementUtil does not fail.
		instance.entries = new ArrayList<Entry>();

		while (reader.hasAttribute()) {
			String attributeName = reader.nextAttributeName();
			// Namespace declarations are skipped even in strict mode; no other attribute of the
			// feed element is ever mapped.
			if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
				throw new IOException("Could not map the xml attribute with the name '" + attributeName + "' at path " + reader.getPath() + " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
			}
			reader.skipAttributeValue();
		}

		while (true) {
			if (reader.hasElement()) {
				reader.beginElement();
				String tagname = reader.nextElementName();
				ChildElementBinder<Feed> binder = childElementBinders.get(tagname);
				if (binder != null) {
					binder.fromXml(reader, config, instance);
					reader.endElement();
				} else {
					if (config.exceptionOnUnreadXml()) {
						throw new IOException("Could not map the xml element with the tag name <" + tagname + "> at path '" + reader.getPath() + "' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
					}
					// Consumes the unknown element through its end tag, which is why no endElement
					// follows here.
					reader.skipRemainingElement();
				}
			} else if (reader.hasTextContent()) {
				if (config.exceptionOnUnreadXml()) {
					throw new IOException("Could not map the xml element's text content at path '" + reader.getPath() + " to java class. Have you annotated such a field in your java class to map the xml element's text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
				}
				reader.skipTextContent();
			} else {
				break;
			}
		}
		return instance;
	}

	@Override
	public void toXml(XmlWriter writer, TikXmlConfig config, Feed value, String elementName) throws IOException {
		if (value == null) {
			return;
		}
		writer.beginElement(elementName != null ? elementName : "feed");
		// A null list writes an empty feed element; each entry is written under the tag "entry".
		if (value.entries != null) {
			for (Entry entry : value.entries) {
				config.getTypeAdapter(Entry.class).toXml(writer, config, entry, "entry");
			}
		}
		writer.endElement();
	}
}
