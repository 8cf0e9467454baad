/*
 * Maps a supplement XML element to and from SupplementPOJO for TikXml. The constructor fills two
 * lookup tables with binders that each set one field. One table is keyed by attribute name and the
 * other by child tag name. fromXml walks the element's attributes and then its children, sending
 * each name through those tables, and toXml writes the same names back out. Values from the
 * preview and pages children land in flat fields of the one object. Each salesEdition inside
 * salesEditions is read and written by the adapter that config returns for SalesEdition.
 */
package de.zalrevex.inews.util;

import com.tickaroo.tikxml.TikXmlConfig;
import com.tickaroo.tikxml.XmlReader;
import com.tickaroo.tikxml.XmlWriter;
import com.tickaroo.tikxml.typeadapter.AttributeBinder;
import com.tickaroo.tikxml.typeadapter.ChildElementBinder;
import com.tickaroo.tikxml.typeadapter.NestedChildElementBinder;
import com.tickaroo.tikxml.typeadapter.TypeAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SupplementPOJO$$TypeAdapter implements TypeAdapter<SupplementPOJO> {

	/**
	 * Top-level attribute binders, keyed by XML attribute name, which often differs from the field
	 * it fills: longEdition sets name, id sets uuid and publicationDay sets publishingDate.
	 * fromXml treats any attribute missing from this map as unread.
	 */
	private Map<String, AttributeBinder<SupplementPOJO>> attributeBinders = new HashMap<String, AttributeBinder<SupplementPOJO>>();
	/**
	 * Binders for direct child tags of the supplement element; only preview, pages and
	 * salesEditions are registered, and any other tag counts as unread XML.
	 */
	private Map<String, ChildElementBinder<SupplementPOJO>> childElementBinders = new HashMap<String, ChildElementBinder<SupplementPOJO>>();

	public SupplementPOJO$$TypeAdapter(){
		attributeBinders.put("longEdition", new AttributeBinder<SupplementPOJO>() {
			@Override public void fromXml(XmlReader reader, TikXmlConfig config, SupplementPOJO instance) throws IOException  {
				instance.name=reader.nextAttributeValue();
			}
		});
		attributeBinders.put("id", new AttributeBinder<SupplementPOJO>() {
			@Override public void fromXml(XmlReader reader, TikXmlConfig config, SupplementPOJO instance) throws IOException  {
				instance.uuid=reader.nextAttributeValue();
			}
		});
		attributeBinders.put("validFrom", new AttributeBinder<SupplementPOJO>() {
			@Override public void fromXml(XmlReader reader, TikXmlConfig config, SupplementPOJO instance) throws IOException  {
				instance.dateFrom=reader.nextAttributeValue();
			}
		});
		attributeBinders.put("priority", new AttributeBinder<SupplementPOJO>() {
			@Override public void fromXml(XmlReader reader, TikXmlConfig config, SupplementPOJO instance) throws IOException  {
				// Read as an int because priority is a primitive field; every other attribute,
				// dates included, is kept as the raw string and parsed later by its users.
				instance.priority=reader.nextAttributeValueAsInt();
			}
		});
		attributeBinders.put("publicationDay", new AttributeBinder<SupplementPOJO>() {
			@Override public void fromXml(XmlReader reader, TikXmlConfig config, SupplementPOJO instance) throws IOException  {
				instance.publishingDate=reader.nextAttributeValue();
			}
		});
		attributeBinders.put("validTo", new AttributeBinder<SupplementPOJO>() {
			@Override public void fromXml(XmlReader reader, TikXmlConfig config, SupplementPOJO instance) throws IOException  {
				instance.dateTo=reader.nextAttributeValue();
			}
		});

		// The preview child has no object of its own: this nested binder gets its own attribute
		// table, so its previewSmall attribute writes straight into previewUrl on the same
		// SupplementPOJO.
		childElementBinders.put("preview", new NestedChildElementBinder<SupplementPOJO>(false) {
			{
				// Inside this anonymous subclass the name resolves to the nested binder's
				// inherited table, not the adapter field of the same name. The table is assigned
				// before the put so that previewSmall is registered on the nested binder.
				attributeBinders = new HashMap<String, AttributeBinder<SupplementPOJO>>();
				attributeBinders.put("previewSmall", new AttributeBinder<SupplementPOJO>() {
					@Override public void fromXml(XmlReader reader, TikXmlConfig config, SupplementPOJO instance) throws IOException  {
						instance.previewUrl=reader.nextAttributeValue();
					}
				});
			}
		});

		// Same pattern as preview: the href attribute of the pages child becomes contentUrl on the
		// supplement itself.
		childElementBinders.put("pages", new NestedChildElementBinder<SupplementPOJO>(false) {
			{
				attributeBinders = new HashMap<String, AttributeBinder<SupplementPOJO>>();
				attributeBinders.put("href", new AttributeBinder<SupplementPOJO>() {
					@Override public void fromXml(XmlReader reader, TikXmlConfig config, SupplementPOJO instance) throws IOException  {
						instance.contentUrl=reader.nextAttributeValue();
					}
				});
			}
		});

		// salesEditions is only a wrapper; its salesEdition children are bound, each as a full
		// nested object.
		childElementBinders.put("salesEditions", new NestedChildElementBinder<SupplementPOJO>(false) {
			{
				childElementBinders = new HashMap<String, ChildElementBinder<SupplementPOJO>>();
				childElementBinders.put("salesEdition", new ChildElementBinder<SupplementPOJO>() {
					@Override public void fromXml(XmlReader reader, TikXmlConfig config, SupplementPOJO instance) throws IOException  {
						// The list is created on the first salesEdition only. A supplement with no
						// such child, or with no salesEditions wrapper at all, therefore keeps a
						// null list. Entries are appended in document order and duplicates are
						// kept.
						if (instance.salesEditions== null) {
							instance.salesEditions= new ArrayList<SalesEdition>();
						}
						instance.salesEditions.add(config.getTypeAdapter(SalesEdition.class).fromXml(reader, config));
					}
				});
			}
		});
	}

	@Override
	public SupplementPOJO fromXml(XmlReader reader, TikXmlConfig config) throws IOException {
		SupplementPOJO instance = new SupplementPOJO();

		// Read xml-attributes
		while (reader.hasAttribute()) {
			// Both branches below consume the attribute's value, through the binder or through
			// skipAttributeValue, so the loop moves on to the next attribute.
			String attributeName = reader.nextAttributeName();
			AttributeBinder<SupplementPOJO> binder = attributeBinders.get(attributeName);

			if (binder != null) {
				binder.fromXml(reader, config, instance);
			} else {
				// Known as local namespace definitions xmlns:foo="http://blabla"
				if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
					// Even in strict mode, a namespace declaration never throws; any other
					// unmapped attribute does when exceptionOnUnreadXml is on.
					throw new IOException("Could not map the xml attribute with the name '" + attributeName+ "' at path " + reader.getPath() + " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
				}

				reader.skipAttributeValue();
			}
		}
		// go through all xml children and try to bind them
		while (true) {
			// Child elements and text may come in any order; the loop runs until the reader
			// reports neither, which is the end of this element's content.
			if (reader.hasElement()) {
				reader.beginElement();
				String tagname = reader.nextElementName();

				ChildElementBinder<SupplementPOJO> binder = childElementBinders.get(tagname);
				if (binder != null) {
					binder.fromXml(reader, config, instance);
					// Closes the child that beginElement opened, after the binder has read its
					// attributes and nested content.
					reader.endElement();
				} else {
					if (config.exceptionOnUnreadXml()) {
						throw new IOException("Could not map the xml element with the tag name <" + tagname + "> at path '" + reader.getPath() + "' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
					}
					// Discards the rest of the unmapped child in lenient mode, in place of the
					// binder and endElement pair used for mapped tags.
					reader.skipRemainingElement();
				}
			} else if (reader.hasTextContent()) {
				// Text directly inside the supplement element has no field: strict mode throws,
				// and lenient mode skips it.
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
	public void toXml(XmlWriter writer, TikXmlConfig config, SupplementPOJO value, String elementName) throws IOException {
		// A null value writes nothing, not even an empty element.
		if (value == null) {
			return;
		}

		// Without a name from the caller the element is called supplementPOJO; the SalesEdition
		// loop below passes its own name instead.
		if (elementName == null) {
			writer.beginElement("supplementPOJO");
		} else {
			writer.beginElement(elementName);
		}

		if (value.name != null) {
			writer.attribute("longEdition", value.name);
		}
		if (value.uuid != null) {
			writer.attribute("id", value.uuid);
		}
		if (value.dateFrom != null) {
			writer.attribute("validFrom", value.dateFrom);
		}
		// priority is a primitive, so it is always written, 0 included, while the string
		// attributes are left out when null.
		writer.attribute("priority", value.priority);
		if (value.publishingDate != null) {
			writer.attribute("publicationDay", value.publishingDate);
		}
		if (value.dateTo != null) {
			writer.attribute("validTo", value.dateTo);
		}
		// preview, pages and salesEditions are always emitted, as empty elements when their fields
		// are null. Reading XML that lacks these wrappers and writing it back therefore adds them.
		writer.beginElement("preview");
		if (value.previewUrl != null) {
			writer.attribute("previewSmall", value.previewUrl);
		}
		writer.endElement();

		writer.beginElement("pages");
		if (value.contentUrl != null) {
			writer.attribute("href", value.contentUrl);
		}
		writer.endElement();

		writer.beginElement("salesEditions");
		if (value.salesEditions != null) {
			List<SalesEdition> list = value.salesEditions;
			int size = list.size();

			for(int i=0;i<size;i++) {
				SalesEdition entry = list.get(i);

				// Each entry becomes a salesEdition child written by the SalesEdition adapter from
				// config, inside the salesEditions wrapper opened above.
				config.getTypeAdapter(SalesEdition.class).toXml(writer, config, entry, "salesEdition");
			}
		}
		writer.endElement();

		// Closes the supplement element; every beginElement in this method is paired with one
		// endElement.
		writer.endElement();
	}
}
