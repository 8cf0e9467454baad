/*
 * Maps a salesEdition element's edition, publicationFrom and publicationTo attributes to and from
 * a SalesEdition. Reading dispatches each attribute by exact name through the binder map, then
 * drains the element's content, which has no mapped children, skipping or rejecting it; the end
 * tag stays for the caller. Writing emits only the non-null fields as attributes.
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
 * Reads and writes SalesEdition from the attributes of its element (written by hand in the style of the
 * TikXml generated adapters; TikXml loads it by name). Child elements and text are skipped or
 * rejected, depending on exceptionOnUnreadXml.
 */
public class SalesEdition$$TypeAdapter implements TypeAdapter<SalesEdition> {

	/**
	 * Maps an attribute name to its setter; the map is built once per adapter instance and only
	 * read afterwards.
	 */
	private Map<String, AttributeBinder<SalesEdition>> attributeBinders = new HashMap<String, AttributeBinder<SalesEdition>>();

	public SalesEdition$$TypeAdapter() {
		attributeBinders.put("edition", new AttributeBinder<SalesEdition>() {
			@Override public void fromXml(XmlReader reader, TikXmlConfig config, SalesEdition instance) throws IOException {
				// All three values stay raw strings: publicationFrom and publicationTo are not
				// parsed or checked against each other here.
				instance.edition = reader.nextAttributeValue();
			}
		});
		attributeBinders.put("publicationFrom", new AttributeBinder<SalesEdition>() {
			@Override public void fromXml(XmlReader reader, TikXmlConfig config, SalesEdition instance) throws IOException {
				instance.publicationFrom = reader.nextAttributeValue();
			}
		});
		attributeBinders.put("publicationTo", new AttributeBinder<SalesEdition>() {
			@Override public void fromXml(XmlReader reader, TikXmlConfig config, SalesEdition instance) throws IOException {
				instance.publicationTo = reader.nextAttributeValue();
			}
		});
	}

	@Override
	public SalesEdition fromXml(XmlReader reader, TikXmlConfig config) throws IOException {
		SalesEdition instance = new SalesEdition();

		while (reader.hasAttribute()) {
			String attributeName = reader.nextAttributeName();
			// Attributes may come in any order; a repeated one is read again and its last value
			// wins.
			AttributeBinder<SalesEdition> binder = attributeBinders.get(attributeName);
			if (binder != null) {
				binder.fromXml(reader, config, instance);
			} else {
				// xmlns declarations never fail; other unknown attributes fail only in strict mode
				// and are otherwise skipped.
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
				// Strict mode fails at the first child element, after its name has been read for
				// the message.
				if (config.exceptionOnUnreadXml()) {
					throw new IOException("Could not map the xml element with the tag name <" + tagname + "> at path '" + reader.getPath() + "' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
				}
				// Consumes the whole child including its end tag, so the loop continues with
				// whatever follows it.
				reader.skipRemainingElement();
			} else if (reader.hasTextContent()) {
				if (config.exceptionOnUnreadXml()) {
					throw new IOException("Could not map the xml element's text content at path '" + reader.getPath() + " to java class. Have you annotated such a field in your java class to map the xml element's text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
				}
				// Text content is dropped, since no field takes it.
				reader.skipTextContent();
			} else {
				break;
			}
		}
		return instance;
	}

	@Override
	public void toXml(XmlWriter writer, TikXmlConfig config, SalesEdition value, String elementName) throws IOException {
		// A null value writes no element at all, not an empty one.
		if (value == null) {
			return;
		}
		// Without a given name, the element is written as "salesEdition".
		writer.beginElement(elementName != null ? elementName : "salesEdition");
		// An element read without an attribute writes back without it, since null fields are left
		// out.
		if (value.edition != null) {
			writer.attribute("edition", value.edition);
		}
		if (value.publicationFrom != null) {
			writer.attribute("publicationFrom", value.publicationFrom);
		}
		if (value.publicationTo != null) {
			writer.attribute("publicationTo", value.publicationTo);
		}
		writer.endElement();
	}
}
