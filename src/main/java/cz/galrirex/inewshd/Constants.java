/*
 * Shared constants: file names, layout keywords, ad box type codes, page counts and numeric IDs
 * for screens and task contexts, reached by implementing or naming this interface.
 */
package cz.galrirex.inewshd;

import java.util.Arrays;
import java.util.List;

public interface Constants
{
	public static final int UNDEFINED = -1;
	
	/**
	 * Fields without modifiers are still public, static and final, as every interface field is.
	 */
	static final String FILE_METADATA = "info";
	static final String FILE_DOWNLOADED_FLAG = "downloaded";
	
	public static final String WRAP = "wrap";
	public static final String FILL = "fill";
	
	final static String BARBG_IMG_NAME = "_barbg";
	
	public final static int CODE_TICKER_IMAGES=1;

	final static String BGTASK_fetchLatestPDFPublicationDates = "1_";
	
	/**
	 * The array elements can still be reassigned, and any change shows through boxTypesForAd.
	 */
	final static String AD_BOX_TYPES[] = { "GR", "G", "F", "W", "K" }; 
	/**
	 * Arrays.asList gives a fixed-size list backed by AD_BOX_TYPES. add or remove throws
	 * UnsupportedOperationException, and writes to AD_BOX_TYPES show through the list.
	 */
	public final static List<String> boxTypesForAd = Arrays.asList( AD_BOX_TYPES );
	
	public static final int MIN_PAGES_TO_READ = 2;
	public static final int PAGES_CNT = 8;
	
	/**
	 * Screen IDs run consecutively from 0 to 7.
	 */
	public static final int SCREEN_MAIN = 0;
	public static final int SCREEN_FOLLOW1 = 1;
	public static final int SCREEN_FOLLOW2 = 2;
	public static final int SCREEN_IPAPER_DATES = 3;
	public static final int SCREEN_ARCHIVE = 4;
	public static final int SCREEN_SEARCH = 5;
	public static final int SCREEN_IPAPER_EDITIONS = 6;
	public static final int SCREEN_Offline = 7;
	
	/**
	 * Task context codes; 511 is used as it stands.
	 */
	public final static int TASKCONTEXT_FAVORITES_LIST = 0;
	public final static int TASKCONTEXT_APPLY_AL = 511;
	
}
