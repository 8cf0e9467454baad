/*
 * Converts between SupplementsPOJO and XML for TikXml. Reading puts each <supplement> child
 * element into the object's supplements list and hands the element's content to the adapter
 * registered for SupplementPOJO. Writing emits each list entry back as a <supplement> element
 * through that same adapter. Child elements are dispatched through a tag-name map of binders that
 * the constructor fills. Attributes, unknown elements and stray text are skipped, or rejected with
 * an IOException when config.exceptionOnUnreadXml() is set.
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
import java.util.List;
import java.util.Map;

public class SupplementsPOJO$$TypeAdapter implements TypeAdapter<SupplementsPOJO>
{
    /**
     * Binders keyed by child tag name; the constructor registers only "supplement", so every other
     * child element takes the unknown-element path in fromXml.
     */
    private Map<String, ChildElementBinder<SupplementsPOJO>> childElementBinders = new HashMap();

    public SupplementsPOJO$$TypeAdapter()
    {
        childElementBinders.put("supplement", new ChildElementBinder<SupplementsPOJO>()
        {
            @Override
            public void fromXml(XmlReader reader, TikXmlConfig config, SupplementsPOJO object) throws IOException
            {
                // The list is created lazily, so an element with no <supplement> children leaves
                // supplements null rather than empty, and toXml then writes no children.
                if (object.supplements == null) {
                    object.supplements = new ArrayList();
                }
                // The nested adapter reads only the child's content; the element it opened is
                // closed by the caller's endElement in fromXml.
                object.supplements.add((SupplementPOJO) config.getTypeAdapter(SupplementPOJO.class).fromXml(reader, config));
            }
        });

    }

    @Override
    public SupplementsPOJO fromXml(XmlReader reader, TikXmlConfig config) throws IOException
    {
        SupplementsPOJO result = new SupplementsPOJO();

        // Every attribute is consumed. In strict mode namespace declarations starting with "xmlns"
        // are still let through, since no field could map them.
        while (reader.hasAttribute()) {
            String startName = reader.nextAttributeName();
            if (config.exceptionOnUnreadXml() && !startName.startsWith("xmlns")) {
                throw new IOException("Could not map the xml attribute with the name '" + startName +
                        "' at path " + reader.getPath() +
                        " to java class. Have you annotated such a field in your java class to map this " +
                        "xml attribute? Otherwise you can turn this error message off with " +
                        "TikXml.Builder().exceptionOnUnreadXml(false).build().");
            }

            reader.skipAttributeValue();
        }

        // Loops until neither a child element nor text content remains, which is the end of this
        // element's content; closing this element itself is left to the caller.
        while (true) {
            if (reader.hasElement()) {
                reader.beginElement();
                String name = reader.nextElementName();
                ChildElementBinder<SupplementsPOJO> binder = childElementBinders.get(name);
                if (binder != null) {
                    binder.fromXml(reader, config, result);
                    // endElement is needed only after a binder ran; the skip branch below consumes
                    // the rest of the unknown element by itself.
                    reader.endElement();
                } else {
                    if (config.exceptionOnUnreadXml()) {
                        throw new IOException("Could not map the xml element with the tag name <" + name +
                                "> at path '" + reader.getPath() + "' to java class. Have you annotated such " +
                                "a field in your java class to map this xml attribute? Otherwise you can turn this error message " +
                                "off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
                    } else {
                        reader.skipRemainingElement();
                    }
                }
            } else if (reader.hasTextContent()) {
                if (config.exceptionOnUnreadXml()) {
                    throw new IOException("Could not map the xml element's text content at " +
                            "path '" + reader.getPath() +
                            " to java class. Have you annotated such a field in your java class to map the " +
                            "xml element's text content? Otherwise you can turn this error message off with " +
                            "TikXml.Builder().exceptionOnUnreadXml(false).build().");
                } else {
                    reader.skipTextContent();
                }
            } else {
                break;
            }
        }

        return result;
    }

    @Override
    public void toXml(XmlWriter writer, TikXmlConfig config, SupplementsPOJO object, String elementName) throws IOException
    {
        // A null object writes nothing, not even an empty element.
        if (object == null)
            return;

        if (elementName == null) {
            // Falls back to a default tag when the caller passes no element name.
            writer.beginElement("supplementsPOJO");
        } else {
            writer.beginElement(elementName);
        }

        if (object.supplements != null) {
            List<SupplementPOJO> list = object.supplements;
            int size = list.size();
            for (int i = 0; i < size; i++) {
                SupplementPOJO el = list.get(i);
                config.getTypeAdapter(SupplementPOJO.class).toXml(writer, config, el, "supplement");
            }
        }

        writer.endElement();
    }
}
