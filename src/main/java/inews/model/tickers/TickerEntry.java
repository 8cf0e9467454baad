/*
 * Fetches a feed and turns each item into a TickerEntry holding its title, its link and a
 * parameter the caller supplies. The static parse method picks the layout from the root element's
 * name and hands each item element to the constructor with a flag for that layout. Any failure
 * while fetching or parsing is logged and yields null instead of a list.
 */
package inews.model.tickers;

import cz.galrirex.inewshd.DataSource;

import de.zalrevex.inews.util.LogUtils;

import inews.XmlUtils;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TickerEntry
{
	public String title;
	public String link;
	public String parameter;
	
	public static ArrayList<TickerEntry> parse(String url, String parameter, DataSource ds)
	{
		try {
			InputStream is = ds.httpReqIS(url, 2);
			DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
			try {
				fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
				fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ex) {
				// the parser does not support these features
			}
			DocumentBuilder db = fac.newDocumentBuilder();
			Document doc = db.parse(is);				
			ArrayList<TickerEntry> items = new ArrayList<TickerEntry>();
			// A root named rss in any letter case means items under channel; any other root is
			// searched at every depth for entry elements.
			if (doc.getDocumentElement().getNodeName().equalsIgnoreCase("rss")) {
				for (Element el: XmlUtils.getElements(doc.getDocumentElement(), "channel.item")) {					
					items.add(new TickerEntry(el,true,parameter));
				}
			} else {
				NodeList nl = doc.getDocumentElement().getElementsByTagName("entry");
				for (int i=0; i<nl.getLength(); i++) {
					Element el = (Element) nl.item(i);					
					items.add(new TickerEntry(el,false,parameter));
				}
			}
			
			return items;
		} catch (Exception ex)
		{
			LogUtils.e(ex);
			// On failure callers get null, while a feed with no items gives an empty list.
			return null;
		}
		
	}
	
	/**
	 * In the non-RSS layout it takes the text of the first title and the href attribute of the
	 * first link. A missing title or link element throws, which parse turns into a null result.
	 */
	public TickerEntry(Element el, boolean rss, String parameter) {
		if (!rss) {						
			title = el.getElementsByTagName("title").item(0).getTextContent();
			link = ((Element)el.getElementsByTagName("link").item(0)).getAttribute("href");
			this.parameter = parameter;
		} else {					
			title = XmlUtils.getString(el, "title");
			link = XmlUtils.getString(el, "link");
			this.parameter = parameter;
		}
	}
	
	public String toString()
	{
		return "Ticker[title='"+title+"', link='"+link+"']";
	}
}
