/*
 * Reads and writes EditionName XML for TikXml. Child elements are looked up by tag name in a
 * binder map, and only <id> is mapped, into the id field. Unknown attributes, elements and text
 * are skipped or raise IOException, depending on exceptionOnUnreadXml; attributes starting with
 * xmlns are always skipped. toXml writes an <editionName> element unless the caller passes another
 * element name.
 */
package de.zalrevex.inews.util;

import com.tickaroo.tikxml.TikXmlConfig;
import com.tickaroo.tikxml.XmlReader;
import com.tickaroo.tikxml.XmlWriter;
import com.tickaroo.tikxml.typeadapter.ChildElementBinder;
import com.tickaroo.tikxml.typeadapter.TypeAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class EditionName$$TypeAdapter implements TypeAdapter<EditionName>
{
  /**
   * Keyed by child tag name; an entry's binder fills the matching field on the target.
   */
  private Map<String,ChildElementBinder<EditionName>> childElementBinders = new HashMap<String,ChildElementBinder<EditionName>>();

  public EditionName$$TypeAdapter() {
    
    
    childElementBinders.put("id",new ChildElementBinder<EditionName>() {

      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, EditionName target) throws IOException {
        // The <id> element maps no attributes, so each one is either skipped or rejected before
        // its text is read.
        while (reader.hasAttribute()) {
          String attributeName = reader.nextAttributeName();

          // Skip unknown attribute if the config instructs the TikXml to do it
          if(!config.exceptionOnUnreadXml() || attributeName.startsWith("xmlns")) {
            reader.skipAttributeValue();
            continue; // proceed with next attribute
          }

          throw new IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath());
        }

        // Reads the element's text as the id; a second <id> child overwrites the earlier value.
        target.id = reader.nextTextContent();
      }
    });

  }

  @Override
  public EditionName fromXml(XmlReader reader, TikXmlConfig config) throws IOException {
    EditionName result = new EditionName();


    // The root element maps no attributes either; xmlns declarations pass even when strict mode is
    // on.
    while (reader.hasAttribute()) {
      String attributeName = reader.nextAttributeName();

      // Skip unknown attribute if the config instructs the TikXml to do it
      if(!config.exceptionOnUnreadXml() || attributeName.startsWith("xmlns")) {
        reader.skipAttributeValue();
        continue; // proceed with next attribute
      }

      throw new IOException("Could not map the xml attribute with the name '" + attributeName + "' at path " + reader.getPath() + " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
    }

    // Child elements and text runs can alternate, so the loop keeps going until the reader has
    // neither; it stops at the first point with no further element and no text.
    while (true) {
      while (reader.hasElement()) {
        reader.beginElement();
        String name = reader.nextElementName();

        ChildElementBinder<EditionName> binder = childElementBinders.get(name);
        if(binder != null) {
          binder.fromXml(reader, config, result);
          // The binder consumes only the element's content, so the element must be closed here
          // before the next sibling is read.
          reader.endElement();
          continue; // Proceed with next child element
        }

        // Skip unknown elements if the config instructs it
        if (config.exceptionOnUnreadXml()) {
          throw new IOException("Could not map the xml element with the tag name <" + name + "> at path '" + reader.getPath() + "' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
        } else {
          // In lenient mode the whole unknown subtree is consumed, so its children never reach the
          // binder lookup.
          reader.skipRemainingElement();
          continue;
        }
      }

      if(!reader.hasTextContent()) {
        break;
      }

      if(config.exceptionOnUnreadXml()) {
        throw new IOException("Could not map the xml element's text content at path '" + reader.getPath() + " to java class. Have you annotated such a field in your java class to map the xml element's text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
      } else {
        reader.skipTextContent();
      }
    }

    return result;
  }

  @Override
  public void toXml(XmlWriter writer, TikXmlConfig config, EditionName value, String element) throws IOException{
    // A null value writes nothing at all, not even an empty element.
    if(value == null) {
      return;
    }
    if (element == null) {
        writer.beginElement("editionName");
    } else {
        writer.beginElement(element);
    }

    // When id is null no <id> element is written, so reading the output back leaves id null.
    if(value.id != null) {
      writer.beginElement("id");

      if(value.id != null) {
        writer.textContent(value.id);
      }
  
      writer.endElement();
    }

    writer.endElement();
  }
}
