/*
 * Static holder for the main activity and data source, with image cache key lookups; the shorter
 * overloads forward with no article and the ticker flag false.
 */
package cz.galrirex.inewshd;

import inews.model.QueryData;

public class CacheHelper {

	public static MainActivity mainact;
	
	public static DataSource ds;

	public static String getImageCacheKey(String url)
	{
		return getImageCacheKey(url,null,false);
	}
	
	public static String getImageCacheKey( String url, QueryData article )
	{
		return getImageCacheKey(url,article,false);
	}

	public static String getImageCacheKey( String sourceUrl, QueryData article, boolean forTicker )
	{
		return "";
	}

}
