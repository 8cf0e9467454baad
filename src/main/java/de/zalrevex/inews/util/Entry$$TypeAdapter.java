/*
 * Converts an Entry to and from XML for TikXml. fromXml creates an empty Entry and rejects or
 * skips the entry's own attributes. It then hands each child element to a binder chosen by tag
 * name from the map the constructor fills. toXml writes the same fields back in a fixed order. An
 * Issues wrapper holds Issue children, which become EditionName items, and link elements become
 * Link items, both through adapters taken from the config. The published and title elements give
 * plain text fields.
 */
package de.zalrevex.inews.util;

import com.tickaroo.tikxml.TikXmlConfig;
import com.tickaroo.tikxml.XmlReader;
import com.tickaroo.tikxml.XmlWriter;
import com.tickaroo.tikxml.typeadapter.ChildElementBinder;
import com.tickaroo.tikxml.typeadapter.NestedChildElementBinder;
import com.tickaroo.tikxml.typeadapter.TypeAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Entry$$TypeAdapter implements TypeAdapter<Entry> {

  /**
   * Keyed by the exact child tag name; fromXml treats any tag missing from this map as an unmapped
   * element.
   */
  private Map<String, ChildElementBinder<Entry>> childElementBinders = new HashMap<>();

  public  Entry$$TypeAdapter() {
    childElementBinders.put("Issues", new NestedChildElementBinder<Entry>(false) {
      {
        // This map holds the binders for the children of the Issues element, so Issue is the only
        // tag recognised inside it.
        childElementBinders = new HashMap<>();
        childElementBinders.put("Issue", new ChildElementBinder<Entry>() {
          @Override
          public void fromXml(XmlReader reader, TikXmlConfig config, Entry inst) throws IOException {
            // The list is created on the first Issue, so an entry without any Issue keeps issues
            // null rather than empty; each further Issue is appended in document order.
            if (inst.issues == null) {
              inst.issues = new ArrayList<>();
            }
            // The EditionName adapter is looked up in the config on every call, so that type must
            // be registered with the TikXml instance used for parsing.
            inst.issues.add(config.getTypeAdapter(EditionName.class).fromXml(reader, config));
          }
        });
      }

    });

    childElementBinders.put("link", new ChildElementBinder<Entry>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, Entry inst) throws IOException {
        // link elements sit directly under the entry without a wrapper; each occurrence appends
        // one Link, and links stays null when there are none.
        if (inst.links == null) {
          inst.links = new ArrayList<>();
        }
        inst.links.add(config.getTypeAdapter(Link.class).fromXml(reader, config));
      }
    });

    childElementBinders.put("published", new ChildElementBinder<Entry>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, Entry inst) throws IOException {

      // Attributes must be consumed before the text can be read; with exceptionOnUnreadXml on, any
      // attribute not starting with xmlns aborts parsing, otherwise its value is skipped.
      while (reader.hasAttribute()) {
        String attributeName = reader.nextAttributeName();
        if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
          throw new IOException("Unread attribute \'" + attributeName + "\' at path " + reader.getPath());
        }
        reader.skipAttributeValue();
      }

        // A repeated published element overwrites the earlier value, so the last one wins.
        inst.publishingDate = reader.nextTextContent();
      }
    });

    childElementBinders.put("title", new ChildElementBinder<Entry>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, Entry inst) throws IOException {

      while (reader.hasAttribute()) {
        String attributeName = reader.nextAttributeName();
        if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
          throw new IOException("Unread attribute \'" + attributeName + "\' at path " + reader.getPath());
        }
        reader.skipAttributeValue();
      }

        // As with published, the last title element wins.
        inst.name = reader.nextTextContent();
      }
    });
  }

  @Override
  public Entry fromXml(XmlReader reader, TikXmlConfig config) throws IOException {
    Entry inst = new Entry();

    // The entry element's own attributes are never mapped: for example xmlns:a="..." is always
    // skipped, while id="3" throws when exceptionOnUnreadXml is on.
    while(reader.hasAttribute()) {
      String attributeName = reader.nextAttributeName();

      if(config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
        throw new IOException("Could not map the xml attribute with the name '" + attributeName + "' at path " + reader.getPath() + " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
      }
      reader.skipAttributeValue();
    }

    while(true) {
      if(reader.hasElement()) {
        reader.beginElement();
        String elementName = reader.nextElementName();
        ChildElementBinder<Entry> childElementBinder = childElementBinders.get(elementName);
        if(childElementBinder != null) {
          childElementBinder.fromXml(reader, config, inst);
          // The binder reads only the element's content, so the element is closed here to leave
          // the reader at the next sibling.
          reader.endElement();
        } else {
          if(config.exceptionOnUnreadXml()) {
            throw new IOException("Could not map the xml element with the tag name <" + elementName + "> at path '" + reader.getPath() + "' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
          } else {
            // The unknown element is skipped together with its whole subtree.
            reader.skipRemainingElement();
          }
        }
      } else {
        // Text placed directly inside the entry, outside any child element, has no field to go to.
        if(reader.hasTextContent()) {
          if(config.exceptionOnUnreadXml()) {
            throw new IOException("Could not map the xml element's text content at path '" + reader.getPath() + " to java class. Have you annotated such a field in your java class to map the xml element's text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
          } else {
            reader.skipTextContent();
          }
        } else {
          // Neither a child element nor text is left, so the entry's content is fully consumed.
          break;
        }
      }
    }
    return inst;
  }

  @Override
  public void toXml(XmlWriter writer, TikXmlConfig config, Entry value, String elementName) throws IOException {
    // A null value writes nothing, not even an empty element.
    if(value == null) {
      return;
    }

    // When the caller passes no name, the tag "entry" is used.
    if(elementName == null) {
      writer.beginElement("entry");
    } else {
      writer.beginElement(elementName);
    }

    // write nested child objects
    if(true) {
      // The Issues wrapper is always written, so an entry with null issues still gets an empty
      // Issues element; each item is written under the tag Issue.
      writer.beginElement("Issues");
      if(value.issues != null) {
        for(EditionName nested : value.issues) {
          config.getTypeAdapter(EditionName.class).toXml(writer, config, nested, "Issue");
        }
      }
      writer.endElement();
    }
    // Links are written without a wrapper and only when the list is non-null.
    if(value.links != null) {
      for(Link nested : value.links) {
        config.getTypeAdapter(Link.class).toXml(writer, config, nested, "link");
      }
    }

    // write XmlElement or @PropertyElement objects
    if(value.publishingDate != null) {
      writer.beginElement("published");
      if(value.publishingDate != null) {
        writer.textContent(value.publishingDate);
      }
      writer.endElement();
    }
    if(value.name != null) {
      writer.beginElement("title");
      if(value.name != null) {
        writer.textContent(value.name);
      }
      writer.endElement();
    }

    // Closes the element opened under either the default name or the caller's name.
    writer.endElement();
  }
}
