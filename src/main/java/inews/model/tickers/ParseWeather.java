/*
 * Downloads an XML weather feed from a fixed URL and parses it into one WeatherInfo per weather
 * element, also recording the queried location up to its first comma. days stays null until parse
 * runs, so ensureAll, toString and getDays depend on a prior successful parse. isEmpty reports
 * whether the last parse finished with at least one day. ensureAll then asks at most the first
 * three days to load or show their icons, pairing each with the ImageView at the same index.
 */
package inews.model.tickers;

import android.widget.ImageView;

import cz.galrirex.inewshd.DataSource;

import inews.XmlUtils;
import inews.model.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ParseWeather {	
		
	@Override
	public String toString() {
		// Expects at least three parsed days, one per line of the result.
		return days[0]+"\n"+days[1]+"\n"+days[2];
	}

	private final String url;
	private WeatherInfo[] days;
	
	public String location, locationEdition;

	/**
	 * Cleared at the start of parse and set only after every entry is built, so an exception
	 * mid-parse leaves it false and isEmpty true.
	 */
	private boolean parseOK;
	
	public ParseWeather(String url) {this.url = url;}
	
	/**
	 * Returns null before any parse or for an index past the parsed days, e.g. with 2 days
	 * getWeatherDay(2) gives null.
	 */
	public WeatherInfo getWeatherDay(int day)
	{
		if ((days == null) || (days.length <= day)) return null;
		return days[day];
	}
	
	/**
	 * Returns true if any of the first three days started an icon download; day i gets view[i], or
	 * null when fewer views were passed.
	 */
	public synchronized boolean ensureAll(AppConfig conf, boolean load, ImageView... view)
	{	
		boolean ret = false;
		for (int i = 0; i < days.length; i++) {
			if (i == 3) break;
			boolean started;
			if ((view != null) && (view.length > i))
				started = days[i].ensureImage(load, view[i], conf);
			else 
				started = days[i].ensureImage(load, null, conf);
			
			if (started) ret = true;
		}
		return ret;
	}
	
	public void parse(DataSource s) throws SAXException, IOException,
			ParserConfigurationException {
		parseOK = false;
		InputStream is = s.httpReqIS(url, 3);
		DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
		try {
			// Turning these features off stops the parser from reading external entities named in
			// the feed; a parser lacking the features is still used.
			fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ex) {
			// the parser does not support these features
		}
		DocumentBuilder db = fac.newDocumentBuilder();
		Document doc = db.parse(is);
		Element el = doc.getDocumentElement();
		location = null;
		try {
			location = XmlUtils.getString(el, "request.query");
			// Keeps only the text before the first comma, e.g. "Prague, Czech Republic" becomes
			// "Prague"; a comma at index 0 leaves the value whole. Any failure here is logged,
			// location may stay null, and parsing goes on.
			int idx = location.indexOf(',');
			if (idx > 0) location = location.substring(0, location.indexOf(',')); 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		List<Element> entries = XmlUtils.getElementByTagName(el, "weather");
		// Sized to the number of weather elements, so each day sits at the index of its element in
		// the feed.
		days = new WeatherInfo[entries.size()];
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
		SimpleDateFormat dfr = new SimpleDateFormat("dd.MM.",Locale.getDefault());
		SimpleDateFormat wdfr = new SimpleDateFormat("EEEE",Locale.getDefault());
		for (Element dayEl: entries)
		{
			WeatherInfo info = new WeatherInfo();
			days[entries.indexOf(dayEl)] = info;
			
			info.dateStrOrig=XmlUtils.getSubNodeValue(dayEl, "date");
			try {
				// A missing or malformed date is logged and leaves date and both presentation
				// strings null, without stopping the parse.
				info.date = df.parse(info.dateStrOrig);
			
				info.dateForPresentation=dfr.format(info.date);
				info.weekdayForPresentation=wdfr.format(info.date);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
									
			Element hourly = XmlUtils.getElement(dayEl, "hourly");
			// Two feed layouts are read: with an hourly child, temperatures come from mintempC and
			// maxtempC on the day and description and code from hourly. Otherwise all four values
			// come from tempMinC, tempMaxC, weatherDesc and weatherCode on the day itself.
			if (hourly != null) {
				info.minTemp=XmlUtils.getSubNodeValue(dayEl, "mintempC");
				info.maxTemp=XmlUtils.getSubNodeValue(dayEl, "maxtempC");
				info.text=XmlUtils.getSubNodeValue(hourly, "weatherDesc");
				info.code=XmlUtils.getSubNodeValue(hourly, "weatherCode");				
			} else {
				info.code=XmlUtils.getSubNodeValue(dayEl,"weatherCode");				
				info.minTemp=XmlUtils.getSubNodeValue(dayEl, "tempMinC");
				info.maxTemp=XmlUtils.getSubNodeValue(dayEl, "tempMaxC");
				info.text = XmlUtils.getSubNodeValue(dayEl, "weatherDesc");								
			}		
		}
		
		parseOK = true;
	}
	
	public boolean isEmpty() {
		return (days == null) || (!parseOK) || (days.length == 0);
	}

	public WeatherInfo[] getDays() {
		return days;
	}
}
