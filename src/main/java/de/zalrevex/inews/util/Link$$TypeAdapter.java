/*
 * Fills a Link from the rel and href attributes of the current element and writes them back as
 * attributes. Attribute binders dispatch by name while attributes remain; then the content loop
 * skips or rejects every child and all text until the element's content ends, leaving the end tag
 * for the caller.
 */
package de.zalrevex.inews.util;

import com.tickaroo.tikxml.TikXmlConfig;
import com.tickaroo.tikxml.XmlReader;
import com.tickaroo.tikxml.XmlWriter;
import com.tickaroo.tikxml.typeadapter.AttributeBinder;
import com.tickaroo.tikxml.typeadapter.TypeAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes Link from the attributes of its element (written by hand in the style of the
 * TikXml generated adapters; TikXml loads it by name). Child elements and text are skipped or
 * rejected, depending on exceptionOnUnreadXml.
 */
public class Link$$TypeAdapter implements TypeAdapter<Link> {

	/**
	 * Maps an attribute name to its setter; names are compared exactly, case included, so any
	 * other spelling goes to the unknown branch.
	 */
	private Map<String, AttributeBinder<Link>> attributeBinders = new HashMap<String, AttributeBinder<Link>>();

	public Link$$TypeAdapter() {
		attributeBinders.put("rel", new AttributeBinder<Link>() {
			@Override public void fromXml(XmlReader reader, TikXmlConfig config, Link instance) throws IOException {
				// The value is kept as read, with no trimming or URL check; a repeated attribute
				// overwrites the earlier value.
				instance.rel = reader.nextAttributeValue();
			}
		});
		attributeBinders.put("href", new AttributeBinder<Link>() {
			@Override public void fromXml(XmlReader reader, TikXmlConfig config, Link instance) throws IOException {
				instance.href = reader.nextAttributeValue();
			}
		});
	}

	@Override
	public Link fromXml(XmlReader reader, TikXmlConfig config) throws IOException {
		Link instance = new Link();

		while (reader.hasAttribute()) {
			String attributeName = reader.nextAttributeName();
			AttributeBinder<Link> binder = attributeBinders.get(attributeName);
			if (binder != null) {
				binder.fromXml(reader, config, instance);
			} else {
				// Unknown attributes other than xmlns declarations fail in strict mode; otherwise
				// their value must still be skipped so the reader moves on to the next name.
				if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
					throw new IOException("Could not map the xml attribute with the name '" + attributeName + "' at path " + reader.getPath() + " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
				}
				reader.skipAttributeValue();
			}
		}

		// The element has no mapped children: anything inside is skipped or rejected.
		while (true) {
			if (reader.hasElement()) {
				reader.beginElement();
				String tagname = reader.nextElementName();
				if (config.exceptionOnUnreadXml()) {
					throw new IOException("Could not map the xml element with the tag name <" + tagname + "> at path '" + reader.getPath() + "' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
				}
				// Ends after the unknown child's end tag, so the loop can look for a further
				// sibling or text.
				reader.skipRemainingElement();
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
	public void toXml(XmlWriter writer, TikXmlConfig config, Link value, String elementName) throws IOException {
		if (value == null) {
			return;
		}
		writer.beginElement(elementName != null ? elementName : "link");
		// Null fields are left out rather than written empty, so an element read without href
		// writes back without it.
		if (value.rel != null) {
			writer.attribute("rel", value.rel);
		}
		if (value.href != null) {
			writer.attribute("href", value.href);
		}
		writer.endElement();
	}
}
