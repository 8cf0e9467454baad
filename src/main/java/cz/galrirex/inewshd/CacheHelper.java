package cz.galrirex.inewshd;

import inews.model.QueryData;

public class CacheHelper {

	public static MainActivity mainact;
	
	public static DataSource ds;

	/**
	 * Both short overloads pass on to the three-argument form with forTicker false. This one also
	 * passes a null article.
	 */
	public static String getImageCacheKey(String url)
	{
		String ik = getImageCacheKey(url,null,false);
		
		return ik;
	}
	
	public static String getImageCacheKey( String url, QueryData article )
	{
		String ik = getImageCacheKey(url,article,false);
		
		return ik;
	}

	public static String getImageCacheKey( String sourceUrl, QueryData article, boolean forTicker )
	{
		String imgKey ="";
		
		return imgKey;
	}

}
