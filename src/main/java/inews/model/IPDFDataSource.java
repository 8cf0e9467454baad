/*
 * Supplies XML documents by key, clears cached entries and names image sub-elements.
 */
package inews.model;

import org.w3c.dom.Document;

public interface IPDFDataSource {
    String getImageSubElemName();
    void clearCache(String key);

    Document retrieveXmlDocument(String key);

}
