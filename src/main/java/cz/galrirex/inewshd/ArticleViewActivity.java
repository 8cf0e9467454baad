/*
 * Shows one news article in a full-window activity that holds two parallel view trees, one for
 * portrait and one for landscape, and writes every text, font and size to both. onCreate reads the
 * intent extras, applies the paywall check, builds the swipe navigation list, styles the views and
 * then loads the article on a background task through runTask; the views are filled inside
 * runOnUiThread. A swipe reported by the gesture detector calls loadArticle, which repeats the
 * access check, sends an analytics hit for the article being left and loads the next or previous
 * entry the same way. currentArticle is shared between the background tasks and the UI runnables.
 * startTime and breakTime measure reading time, and the text sizes persist through the data
 * source.
 */
package cz.galrirex.inewshd;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.content.res.ResourcesCompat;

import com.adnuntius.android.sdk.AdnuntiusAdWebView;
import com.adnuntius.android.sdk.CompletionHandler;

import de.zalrevex.inews.util.AndroidUtils;
import de.zalrevex.inews.util.CommonUtils;
import de.zalrevex.inews.util.GoogleAnalyticsUtils;
import de.zalrevex.inews.util.LogUtils;
import de.zalrevex.inews.util.MeteredPaywallUtil;
import de.zalrevex.inews.util.NewsstandUtils;
import de.zalrevex.inews.util.Text2SpeechUtils;

import inews.model.AppConfig;
import inews.model.PDFTitle;
import inews.model.PDFTitle.MediaNode;
import inews.model.QueryData;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;

/**
 * Activity for a single article. It uses MainActivity.instance for its data source, tasks and
 * sharing, so MainActivity must already exist when this activity is created.
 */
public class ArticleViewActivity extends Activity implements IDebug {
	/**
	 * Intent extra keys. An article is opened either with EXTRA_URL plus EXTRA_ART_ID (a live
	 * story) or with EXTRA_SAVED_ART_ID (a saved article). When both are present, EXTRA_URL wins.
	 */
	public static final String EXTRA_ART_ID = "ai";	
	public static final String EXTRA_SAVED_ART_ID = "sai";	
	public static final String EXTRA_URL = "u";	
	/**
	 * EXTRA_NavArr carries a JSON array string of article ids for swiping. EXTRA_NavStoryUrls
	 * carries a JSON array of story URLs at the same indexes, and it is read only in live mode.
	 */
	public static final String EXTRA_NavArr = "na";
	public static final String EXTRA_NavStoryUrls = "na2";
	public static final String EXTRA_SCALE = "sc";		
	/**
	 * Only the presence of EXTRA_fromPDF is tested, so its value does not matter.
	 */
	public static final String EXTRA_fromPDF = "f";
	public static final String EXTRA_Payment_Checked = "pc";
	/**
	 * Holds a media JSON string for the opening article. loadArticle instead looks up this key
	 * followed by "_" and the article id, one key for each swiped article.
	 */
	public static final String EXTRA_MEDIA = "em";
	/**
	 * True when the activity was opened from a PDF edition. This skips the paywall check and makes
	 * the article load from the edition directory first.
	 */
	public boolean fromPDF;					
	private boolean paymentChecked;
	/**
	 * Each portrait widget below has a landscape twin with the same resource id, looked up inside
	 * the other container. Content is always set on both.
	 */
	private ImageView btsaved;	
	private TextView pubDateUI;
	private TextView titleUI;
	private TextView subtitleUI;	
	private TextView storyUI;	
	private TextView pubDateUI_landscape;
	private TextView titleUI_landscape;
	private TextView subtitleUI_landscape;	
	private TextView storyUI_landscape;	
	private ImageView imgPortrait;
	private ImageView imgLandscape;
	private WebView storyHtmlUi;
	private WebView storyHtmlUi_landscape;
	private WebViewClient client;
	/**
	 * Story URLs parallel to navigationArray, indexed by currentNavigationIndex. It stays null in
	 * saved-article mode.
	 */
	private JSONArray navStoryUrls;	
	private ViewSwitcher switcher;	
	/**
	 * Position in navigationArray. It wraps around in both directions in loadArticle.
	 */
	private int 						currentNavigationIndex;
	private ArrayList<String> 			navigationArray;
	private DataSource 					dataManager;
	/**
	 * A non-null savedArticleId puts the activity in saved-article mode, where articleID equals
	 * savedArticleId and storyURL is null.
	 */
	private String 						articleID, savedArticleId;	
	private String						storyURL;
	/**
	 * Base URL for loadDataWithBaseURL. It points at bundled font resources, so HTML can reference
	 * them by relative path, unless the adnuntius ad type replaces it in onCreate.
	 */
	private String baseURL = "file:///android_res/font/";	

	/**
	 * Volatile because it is assigned on the runTask background thread and read by UI-thread
	 * runnables and button handlers.
	 */
	private volatile QueryData 			currentArticle;	
	private TextView pageIndicator;	
	/**
	 * Page indicator template with two characters per article. It is built once in onCreate and
	 * copied back into positionStringBuffer before each new mark is placed.
	 */
	private String positionString = "";
	private final StringBuffer positionStringBuffer = new StringBuffer();		
	private MainActivity.MyGestureDetector swypeHandler;
	private MainActivity mainActivity;
	Text2SpeechUtils text2SpeechUtil;
	private View centeredLandscapeView;
	/**
	 * Reading-time clock in epoch milliseconds. onPause stores breakTime, and onResume shifts
	 * startTime forward so that paused time is not counted.
	 */
	private long startTime=0;
	private long breakTime=0;	

	/**
	 * Current sizes in dp for the story, image subtitle, title and publication date. They are
	 * scaled together by the letter size buttons and saved through dataManager.
	 */
	private float textSize, textSizeSubtitle, textSizeTitle, textSizePubDate;
	final String regex_www = "(?<!https://)(?<!http://)(?<!https%3A%2F%2F)(www)";
	/**
	 * Matches http or https URLs with a host of dotted labels and an optional path. The
	 * lookbehinds skip a URL placed directly after `="` or `href=`. Each match is wrapped as an
	 * anchor using $0, so running regex_www first lets former bare www links be wrapped too.
	 */
	final String regex_link =  "(?<!=\")(?<!href=)(http(s)?://)[a-zA-Z0-9_-]*((\\.)[a-zA-Z0-9_-]+){1,}((\\/)[a-zA-Z0-9\\?=_-]*)*((\\.)[a-zA-Z0-9\\?=_-]+){0,1}";
	private static String prepareArticleTitle(String title){
		// trim() only removes characters up to U+0020, so trailing no-break spaces (U+00A0) are
		// stripped here first; a title of no-break spaces only becomes empty.
		while (title.endsWith("\u00A0")) {				
			title = title.substring(0,title.length()-1);			
		}
		return title.trim();
	}
	/**
	 * Loads the configured article-count URL into a hidden WebView with JavaScript enabled. When
	 * the config value is empty, nothing happens. onCreate calls it once and loadArticle calls it
	 * for each swiped article, so each article shown triggers one load.
	 */
	private void executeIvwArticleCount(){		
		if ( CommonUtils.notEmpty( dataManager.getConfig().ivwArticleCountUrl) )
		{
			WebView myWebView = (WebView) findViewById(R.id.wvIvwArticleCount);
			WebSettings webSettings = myWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			myWebView.loadUrl(dataManager.getConfig().ivwArticleCountUrl);
		}
					
	}
		
	/**
	 * Passes every touch to the swipe detector before normal dispatch, so swipes are seen even
	 * over child views that consume touches. The return value is always the framework's own.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if( swypeHandler != null ) swypeHandler.onTouch(null, ev);
	    return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Records when the screen was left, so that onResume can exclude the paused interval from the
	 * reading time.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		breakTime = new Date().getTime();
	}
	@Override
	protected void onResume() {
		// Shifts startTime by the time already read. Example: startTime 1000, pause at 5000,
		// resume at 9000 gives startTime = 9000 - 4000 = 5000, so 4000 ms of reading is kept. On
		// the first resume both values are 0, so startTime becomes the current time.
		startTime = new Date().getTime() - (breakTime - startTime);
		
		// With the system auto-rotate setting off, the activity is locked to its current
		// orientation; otherwise the sensor decides. An IllegalStateException from
		// setRequestedOrientation is only printed, so resuming continues.
		try {
	        if (android.provider.Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 1) {
	            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	            } else {
	                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	            }

	        } else {
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	        }

	    }
	    catch (IllegalStateException e) {
	        e.printStackTrace();
	    }
		
		super.onResume();
	}
	/**
	 * Stops any running speech and drops the instance, so the next read press builds a new one
	 * from the article then shown. loadArticle and onDestroy both call it.
	 */
	public void stopText2SpeechUtil(){
		Log.d("ArticleView", "stopText2SpeechUtil() text2SpeechUtil: "+text2SpeechUtil );
		if( text2SpeechUtil != null ) {
			Log.d("ArticleView", "stopText2SpeechUtil() text2SpeechUtil: "+text2SpeechUtil+" text2SpeechUtil.stop()" );
			text2SpeechUtil.stop();
			text2SpeechUtil = null;
		}
	}
 	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Every failure inside the outer try is logged and the activity finishes. Early returns
        // (missing config, paywall) also finish it before any content loads.
        super.onCreate(savedInstanceState);
        try
        {
			LogUtils.i("ArticleViewActivity.onCreate called");
			try {
				if (android.provider.Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 1) {					
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);						
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}

				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}

			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
	        
	        // The static MainActivity instance supplies the data source. Its config must be
	        // non-null, or the activity closes at once.
	        mainActivity = MainActivity.instance;
	        dataManager  = MainActivity.instance.getDataSource();
	        AppConfig config = dataManager.getConfig();
	        if( dataManager.getConfig() == null ) {
	        	finish();
	        	return;
	        }
	        
			// Swipes must travel more than 60 dp to count. For example, at a pixelDensity of 2 the
			// threshold is 120 px. A left swipe loads the previous entry and a right swipe the
			// next, and both are ignored without a navigation list.
			swypeHandler = new MainActivity.MyGestureDetector( new MainActivity.IGestureListener(){	
				@Override
				void swypeLeft(int dX) {		
					if( dX > 60 * MainActivity.pixelDensity ){
						if( navigationArray != null && currentNavigationIndex >= 0 ) loadArticle(-1);
					}
				}
				@Override
				void swypeRight(int dX) {					
					if( dX > 60 * MainActivity.pixelDensity ){
						if( navigationArray != null && currentNavigationIndex >= 0 ) loadArticle(+1);
					}
				}
			});

			setContentView(R.layout.activity_article);
			// The read-aloud button is hidden when no speech language is configured or when
			// MainActivity.deviceIsKindle is set.
			if (CommonUtils.isEmpty(config.text2SpeechLanguage) || MainActivity.deviceIsKindle){
				findViewById(R.id.btReadArticle).setVisibility(View.GONE);
			}
			getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			
			MainActivity.buildInfo.applyCorners(mainActivity, findViewById(R.id.imageView00));

			// switcher is usd on tablets to distinguish portrait and landscape view
			switcher = (ViewSwitcher) findViewById(R.id.article_o_viewswitcher);            
			// Child 1 of the switcher is the landscape tree and child 0 the portrait tree. The
			// choice follows isLandscape, which compares the display size rather than the
			// configuration.
			switcher.setDisplayedChild( isLandscape()?1:0 );

			fromPDF   = getIntent().hasExtra(EXTRA_fromPDF);
			paymentChecked	  = getIntent().getBooleanExtra(EXTRA_Payment_Checked, false);

			// In URL mode savedArticleId is cleared, and in saved mode storyURL is cleared. With
			// neither extra present, all three stay null.
			if( getIntent().hasExtra(EXTRA_URL) ){
				storyURL  = getIntent().getStringExtra(EXTRA_URL);
				articleID = getIntent().getStringExtra(EXTRA_ART_ID);
				savedArticleId = null;
			} else {
				if( getIntent().hasExtra(EXTRA_SAVED_ART_ID) ){
					articleID = savedArticleId = getIntent().getStringExtra(EXTRA_SAVED_ART_ID);
					storyURL = null;
				}
			}
			LogUtils.i("ArticleViewActivity.onCreate storyURL: "+ storyURL);
			LogUtils.i("ArticleViewActivity.onCreate articleID: "+ articleID);
			// The paywall check runs only for articles not opened from a PDF and not already
			// cleared by the caller. An access of "no" closes the activity and asks MainActivity
			// to offer paid content; "register" only closes it.
			if( !paymentChecked && !fromPDF ){
				QueryData currentArticle = dataManager.getCachedQueryData(articleID);
				MeteredPaywallUtil.DynamicContentAccess dca = mainActivity.isDynamicContentAvailable(false, currentArticle);
				if( !fromPDF && dca ==  MeteredPaywallUtil.DynamicContentAccess.no ){
					finish(); mainActivity.askPaidContent();
					return;
				}
				else if( dca ==  MeteredPaywallUtil.DynamicContentAccess.register ){
					finish();
					return;
				}
			}
			// Any parse error leaves the navigation partly or not set, and swiping is then ignored
			// or limited. navStoryUrls is read only for live articles. An id that is not in the list
			// falls back to index 0.
			try {
				// A missing EXTRA_NavStoryUrls makes the JSONArray constructor fail, but
				// navigationArray and the index are assigned before that point. The swallowed
				// exception then leaves navigation on with a null navStoryUrls.
				if( getIntent().hasExtra(EXTRA_NavArr) ) {
					JSONArray navArrTemp = new JSONArray(getIntent().getStringExtra(EXTRA_NavArr));
					navigationArray = new ArrayList<String>();
					for (int i = 0; i < navArrTemp.length(); i++) navigationArray.add(navArrTemp.getString(i));
					if( savedArticleId != null ){
						currentNavigationIndex = navigationArray.indexOf(savedArticleId);
					} else {
						currentNavigationIndex = navigationArray.indexOf(articleID);
						navStoryUrls = new JSONArray(getIntent().getStringExtra(EXTRA_NavStoryUrls));
					}
					
					if( currentNavigationIndex < 0 ) currentNavigationIndex = 0;
				}
			} catch (Exception e){};
			pageIndicator = (TextView) findViewById(R.id.tvPageIndicator);
			if( navigationArray != null && navigationArray.size() > 1 ) {
				// The position string repeats the page_indicator_pos resource with spaces between
				// copies until it is at least twice the article count long, then gets cut to
				// exactly that length. Example: with a one-character resource and 3 articles it
				// grows to 7 characters and is cut to 6, giving three character-plus-space pairs.
				positionString = getResources().getString(R.string.page_indicator_pos);
				while ( positionString.length() < navigationArray.size() * 2 ) positionString += " "+getResources().getString(R.string.page_indicator_pos);
				positionString = positionString.substring(0, navigationArray.size()*2);

				// The slot for index i starts at offset 2*i. Example: index 2 replaces the
				// character at offset 4 with page_indicator_mark. With one article or none, the
				// indicator is left empty.
				positionStringBuffer.append(positionString);
				SpannableString str = new SpannableString(positionStringBuffer.replace(2*currentNavigationIndex, 2*currentNavigationIndex+1,
						getResources().getString(R.string.page_indicator_mark)).toString());				
				// It colours only the one marked character.
				str.setSpan(new ForegroundColorSpan( getResources().getColor(R.color.primaryColor) ), 2*currentNavigationIndex, 2*currentNavigationIndex+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				pageIndicator.setText(str);
			} else pageIndicator.setText("");

			// Both containers share the same child ids. Each lookup is scoped to its container so
			// that the portrait and landscape fields stay distinct.
			View articlecontent_l = findViewById(R.id.articlecontent_l);
			View articlecontent_p = findViewById(R.id.articlecontent_p);
			pubDateUI		= (TextView) articlecontent_p.findViewById(R.id.article_pubdate);
			titleUI   		= (TextView) articlecontent_p.findViewById(R.id.article_title);
			subtitleUI 		= (TextView) articlecontent_p.findViewById(R.id.article_imgtitle);
			storyUI 		= (TextView) articlecontent_p.findViewById(R.id.article_content);
			imgPortrait 			= (ImageView) articlecontent_p.findViewById(R.id.article_image);
			storyHtmlUi = (WebView) articlecontent_p.findViewById(R.id.art_webview);

			// Both article WebViews get default caching, JavaScript, file access, overview mode
			// and the user agent "Android", and their caches are cleared. File access lets HTML
			// loaded against the font base URL reach bundled files.
			WebSettings webSettings = storyHtmlUi.getSettings(); // HTML support
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setAllowFileAccess(true);
			webSettings.setUserAgentString("Android");
			storyHtmlUi.clearCache(true);			
			
			storyHtmlUi.setOnLongClickListener(new View.OnLongClickListener() // prevent text selection
	        { @Override public boolean onLongClick(View v) { return true; } });
			storyHtmlUi.setLongClickable(false);
						
			pubDateUI_landscape		= (TextView) articlecontent_l.findViewById(R.id.article_pubdate);
			titleUI_landscape 		= (TextView) articlecontent_l.findViewById(R.id.article_title);
			subtitleUI_landscape 	= (TextView) articlecontent_l.findViewById(R.id.article_imgtitle);
			storyUI_landscape 		= (TextView) articlecontent_l.findViewById(R.id.article_content);
			imgLandscape = (ImageView) articlecontent_l.findViewById(R.id.article_image);
			storyHtmlUi_landscape = (WebView) articlecontent_l.findViewById(R.id.art_webview);
			
			webSettings = storyHtmlUi_landscape.getSettings();
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setAllowFileAccess(true);
			webSettings.setUserAgentString("Android");
			storyHtmlUi_landscape.clearCache(true);
			
			// DOM storage is turned on for both WebViews after their other settings.
			webSettings.setDomStorageEnabled(true);  
			webSettings.setLoadWithOverviewMode(true);
			
			webSettings = storyHtmlUi.getSettings();
			webSettings.setDomStorageEnabled(true);  
			webSettings.setLoadWithOverviewMode(true);
						
			storyHtmlUi_landscape.setOnLongClickListener(new View.OnLongClickListener() // prevent text selection
			{ @Override public boolean onLongClick(View v) { return true; } });
			storyHtmlUi_landscape.setLongClickable(false);
			
			// Shared by both article WebViews. Every navigation request goes to
			// MainActivity.openExternalWebView, and returning true keeps the article WebView on
			// its own content. The two overloads cover the request-based and the older
			// string-based callback.
			client = new WebViewClient() {
			    @Override             
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
				{
				    MainActivity.openExternalWebView(request.getUrl().toString());
				    return true;
				}
				@Override               
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					MainActivity.openExternalWebView(url);
				    return true;
				}
			}; 				
			storyHtmlUi_landscape.setWebViewClient(client);
			storyHtmlUi.setWebViewClient(client);
			// Spacer in the landscape tree. It is hidden with GONE when there is no image and made
			// INVISIBLE, which keeps its space, when an image is shown.
			centeredLandscapeView = articlecontent_l.findViewById(R.id.__center);
			
			LogUtils.i("ArticleViewActivity.onCreate article_as_html_view: "+ config.article_as_html_view);
			// Only one of the two layouts is shown: the WebView block for HTML articles or the
			// TextView block for the rest. The hidden block's views still receive content.
			if( config.article_as_html_view ){
				articlecontent_l.findViewById(R.id.art_oldview).setVisibility(View.GONE);
				articlecontent_p.findViewById(R.id.art_oldview).setVisibility(View.GONE);
			} else {
				articlecontent_l.findViewById(R.id.art_ll_webview).setVisibility(View.GONE);
				articlecontent_p.findViewById(R.id.art_ll_webview).setVisibility(View.GONE);
			}
			executeIvwArticleCount();
			// For the adnuntius ad type the HTML base URL switches to the ad provider's site, and
			// an ad unit request built from mArticleAdID is loaded into adView1 in each
			// orientation. The callbacks only log the result.
			if( config.mArticleAdType.equals("adnuntius") ) {
				baseURL = "https://adnuntius.com/";
				AdnuntiusAdWebView adWebView;
				adWebView = (AdnuntiusAdWebView) articlecontent_p.findViewById(R.id.adView1);
				adWebView.loadFromApi("{\"adUnits\": [{\"auId\": \""+config.mArticleAdID+"\", \"kv\": [{\"version\":\"10\"}]}]}", new CompletionHandler() {
					@Override
					public void onComplete(int responseCode) {
						Log.d("Adnuntius","Article 1 Completed ad: " + responseCode);
					}
					@Override
					public void onFailure(String errorMessage) {
						Log.d("Adnuntius","Article 1 Failure: " + errorMessage);
					}
				});

				adWebView = (AdnuntiusAdWebView) articlecontent_l.findViewById(R.id.adView1);
				adWebView.loadFromApi("{\"adUnits\": [{\"auId\": \""+config.mArticleAdID+"\", \"kv\": [{\"version\":\"10\"}]}]}", new CompletionHandler() {
					@Override
					public void onComplete(int responseCode) {
						Log.d("Adnuntius","Article 2 Completed ad: " + responseCode);
					}
					@Override
					public void onFailure(String errorMessage) {
						Log.d("Adnuntius","Article 2 Failure: " + errorMessage);
					}
				});
			}
						
			// override fonts by selected
			try {
				// For each of the four text roles, the configured font is first applied through
				// applyTo. A font name matching one of the bundled families then swaps in that
				// family's typeface. The bold test is case-sensitive on the original name: "Bold"
				// for the first two families and "bold" for the last two. Any exception is logged,
				// and setup continues with whatever was applied.
				AppConfig appConf = mainActivity.getAppConf();
				if( appConf.articleTitleFont != null ){
					appConf.articleTitleFont.applyTo(titleUI, true);
					appConf.articleTitleFont.applyTo(titleUI_landscape, true);
					
					if( appConf.articleTitleFont.name.toLowerCase().contains("_enabkvwnmkg") ) {
						if( appConf.articleTitleFont.name.contains("Bold") ) {
							titleUI.setTypeface(ResourcesCompat.getFont(this, R.font._enabkvwnmkg), Typeface.BOLD);
							titleUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font._enabkvwnmkg), Typeface.BOLD);
						}
						else{
							titleUI.setTypeface(ResourcesCompat.getFont(this, R.font._enabkvwnmkg));
							titleUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font._enabkvwnmkg));
						}
					} else if( appConf.articleTitleFont.name.toLowerCase().contains("hx2iutkyw6iz") ) {
						if( appConf.articleTitleFont.name.contains("Bold") ) {
							titleUI.setTypeface(ResourcesCompat.getFont(this, R.font.hx2iutkyw6iz), Typeface.BOLD);
							titleUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font.hx2iutkyw6iz), Typeface.BOLD);
						}
						else{
							titleUI.setTypeface(ResourcesCompat.getFont(this, R.font.hx2iutkyw6iz));
							titleUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font.hx2iutkyw6iz));
						}
					} else if( appConf.articleTitleFont.name.toLowerCase().contains("josefinsans") ) {
						if( appConf.articleTitleFont.name.contains("bold") ) {
							titleUI.setTypeface(ResourcesCompat.getFont(this, R.font.josefinsans_bold), Typeface.BOLD);
							titleUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font.josefinsans_bold), Typeface.BOLD);
						}
						else{
							titleUI.setTypeface(ResourcesCompat.getFont(this, R.font.josefinsans_regular));
							titleUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font.josefinsans_regular));
						}
					} else if( appConf.articleTitleFont.name.toLowerCase().contains("roboto") ) {
						if( appConf.articleTitleFont.name.contains("bold") ) {
							titleUI.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_bold), Typeface.BOLD);
							titleUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_bold), Typeface.BOLD);
						}
						else{
							titleUI.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_regular));
							titleUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_regular));
						}
					}
				}
				if( appConf.articleSubtitleFont != null ){
					appConf.articleSubtitleFont.applyTo(subtitleUI, true);
					appConf.articleSubtitleFont.applyTo(subtitleUI_landscape, true);
					if( appConf.articleSubtitleFont.name.toLowerCase().contains("_enabkvwnmkg") ) {
						if( appConf.articleSubtitleFont.name.contains("Bold") ) {
							subtitleUI.setTypeface(ResourcesCompat.getFont(this, R.font._enabkvwnmkg), Typeface.BOLD);
							subtitleUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font._enabkvwnmkg), Typeface.BOLD);
						}
						else{
							subtitleUI.setTypeface(ResourcesCompat.getFont(this, R.font._enabkvwnmkg));
							subtitleUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font._enabkvwnmkg));
						}
					} else if( appConf.articleSubtitleFont.name.toLowerCase().contains("hx2iutkyw6iz") ) {
						if( appConf.articleSubtitleFont.name.contains("Bold") ) {
							subtitleUI.setTypeface(ResourcesCompat.getFont(this, R.font.hx2iutkyw6iz), Typeface.BOLD);
							subtitleUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font.hx2iutkyw6iz), Typeface.BOLD);
						}
						else{
							subtitleUI.setTypeface(ResourcesCompat.getFont(this, R.font.hx2iutkyw6iz));
							subtitleUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font.hx2iutkyw6iz));
						}
					} else if( appConf.articleSubtitleFont.name.toLowerCase().contains("josefinsans") ) {
						if( appConf.articleSubtitleFont.name.contains("bold") ) {
							subtitleUI.setTypeface(ResourcesCompat.getFont(this, R.font.josefinsans_bold), Typeface.BOLD);
							subtitleUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font.josefinsans_bold), Typeface.BOLD);
						}
						else{
							subtitleUI.setTypeface(ResourcesCompat.getFont(this, R.font.josefinsans_regular));
							subtitleUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font.josefinsans_regular));
						}
					} else if( appConf.articleSubtitleFont.name.toLowerCase().contains("roboto") ) {
						if( appConf.articleSubtitleFont.name.contains("bold") ) {
							subtitleUI.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_bold), Typeface.BOLD);
							subtitleUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_bold), Typeface.BOLD);
						}
						else{
							subtitleUI.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_regular));
							subtitleUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_regular));
						}
					}
				}
				if( appConf.articleStoryFont != null ){
					appConf.articleStoryFont.applyTo(storyUI, true);
					appConf.articleStoryFont.applyTo(storyUI_landscape, true);
					if( appConf.articleStoryFont.name.toLowerCase().contains("_enabkvwnmkg") ) {
						if( appConf.articleStoryFont.name.contains("Bold") ) {
							storyUI.setTypeface(ResourcesCompat.getFont(this, R.font._enabkvwnmkg), Typeface.BOLD);
							storyUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font._enabkvwnmkg), Typeface.BOLD);
						}
						else{
							storyUI.setTypeface(ResourcesCompat.getFont(this, R.font._enabkvwnmkg));
							storyUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font._enabkvwnmkg));
						}
					}
					if( appConf.articleStoryFont.name.toLowerCase().contains("hx2iutkyw6iz") ) {
						if( appConf.articleStoryFont.name.contains("Bold") ) {
							storyUI.setTypeface(ResourcesCompat.getFont(this, R.font.hx2iutkyw6iz), Typeface.BOLD);
							storyUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font.hx2iutkyw6iz), Typeface.BOLD);
						}
						else{
							storyUI.setTypeface(ResourcesCompat.getFont(this, R.font.hx2iutkyw6iz));
							storyUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font.hx2iutkyw6iz));
						}
					} else if( appConf.articleStoryFont.name.toLowerCase().contains("josefinsans") ) {
						if( appConf.articleStoryFont.name.contains("bold") ) {
							storyUI.setTypeface(ResourcesCompat.getFont(this, R.font.josefinsans_bold), Typeface.BOLD);
							storyUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font.josefinsans_bold), Typeface.BOLD);
						}
						else{
							storyUI.setTypeface(ResourcesCompat.getFont(this, R.font.josefinsans_regular));
							storyUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font.josefinsans_regular));
						}
					} else if( appConf.articleStoryFont.name.toLowerCase().contains("roboto") ) {
						if( appConf.articleStoryFont.name.contains("bold") ) {
							storyUI.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_bold), Typeface.BOLD);
							storyUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_bold), Typeface.BOLD);
						}
						else{
							storyUI.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_regular));
							storyUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_regular));
						}
					}
				}
				if( appConf.articlePubDateFont != null ) {
					appConf.articlePubDateFont.applyTo(pubDateUI, true);
					appConf.articlePubDateFont.applyTo(pubDateUI_landscape, true);
					if( appConf.articlePubDateFont.name.toLowerCase().contains("_enabkvwnmkg") ) {
						if( appConf.articlePubDateFont.name.contains("Bold") ) {
							pubDateUI.setTypeface(ResourcesCompat.getFont(this, R.font._enabkvwnmkg), Typeface.BOLD);
							pubDateUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font._enabkvwnmkg), Typeface.BOLD);
						}
						else{
							pubDateUI.setTypeface(ResourcesCompat.getFont(this, R.font._enabkvwnmkg));
							pubDateUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font._enabkvwnmkg));
						}
					}
					else{
						if( appConf.articlePubDateFont.name.toLowerCase().contains("hx2iutkyw6iz") ) {
							if( appConf.articlePubDateFont.name.contains("Bold") ) {
								pubDateUI.setTypeface(ResourcesCompat.getFont(this, R.font.hx2iutkyw6iz), Typeface.BOLD);
								pubDateUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font.hx2iutkyw6iz), Typeface.BOLD);
							}
							else{
								pubDateUI.setTypeface(ResourcesCompat.getFont(this, R.font.hx2iutkyw6iz));
								pubDateUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font.hx2iutkyw6iz));
							}
						} else if( appConf.articlePubDateFont.name.toLowerCase().contains("josefinsans") ) {
							if( appConf.articlePubDateFont.name.contains("bold") ) {
								pubDateUI.setTypeface(ResourcesCompat.getFont(this, R.font.josefinsans_bold), Typeface.BOLD);
								pubDateUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font.josefinsans_bold), Typeface.BOLD);
							}
							else{
								pubDateUI.setTypeface(ResourcesCompat.getFont(this, R.font.josefinsans_regular));
								pubDateUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font.josefinsans_regular));
							}
						} else if( appConf.articlePubDateFont.name.toLowerCase().contains("roboto") ) {
							if( appConf.articlePubDateFont.name.contains("bold") ) {
								pubDateUI.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_bold), Typeface.BOLD);
								pubDateUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_bold), Typeface.BOLD);
							}
							else{
								pubDateUI.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_regular));
								pubDateUI_landscape.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_regular));
							}
						}
					}
				}
			} catch (Exception ex){
				LogUtils.e(ex);
			}
			try
			{
				// calibrate font sizes
				textSize         = storyUI.getTextSize() / MainActivity.pixelDensity;
				// Sizes are converted from pixels to dp. When a size has been saved, one factor
				// (saved size / story size) scales all four, which keeps their ratios. Example:
				// story 16 dp, title 24 dp, saved 20 gives a factor of 1.25 and a 30 dp title.
				textSizeSubtitle = subtitleUI.getTextSize() / MainActivity.pixelDensity;	
				textSizeTitle    = titleUI.getTextSize() / MainActivity.pixelDensity;
				textSizePubDate  = pubDateUI.getTextSize() / MainActivity.pixelDensity;
				LogUtils.v( "FONT SIZE = "+ textSize+" dp");
			
				if( dataManager.isFontSizeSet() ){
					float scaleSize = dataManager.getFontSize() / textSize;
					textSize *= scaleSize;
					LogUtils.v( "FONT isFontSizeSet = "+textSize+" dp");
					storyUI.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
					storyUI_landscape.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
					
					textSizeSubtitle *= scaleSize;	
					subtitleUI.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeSubtitle);
					subtitleUI_landscape.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeSubtitle);
					
					textSizeTitle *= scaleSize;
					titleUI.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeTitle);
					titleUI_landscape.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeTitle);

					textSizePubDate *= scaleSize;
					pubDateUI.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizePubDate);
					pubDateUI_landscape.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizePubDate);
				}				
				
				btsaved = (ImageView) findViewById(R.id.btSaveArticle);
				// Sets the bookmark icon from the saved state of the opening article, or hides the
				// button when bookmarks are off.
				showSavedButton(articleID);			
				
				// With no share channels, the share button and its separator are removed.
				if( mainActivity.getShareChannelsCount() < 1 ) {
					findViewById(R.id.btShare).setVisibility(View.GONE);
					findViewById(R.id.btShareSeparator).setVisibility(View.GONE);
				}
				
				// Runs on MainActivity's task runner. The loaded article is written to
				// currentArticle, and all view changes are posted back with runOnUiThread.
				mainActivity.runTask(() -> {
					try {		
						if( savedArticleId != null ) {
							LogUtils.d("PDFBOX getSavedArticleData: "+savedArticleId);
							currentArticle = dataManager.getSavedArticleData(savedArticleId);
						}
						else
						{
							// For PDF articles the h.<id>.xml file is preferred when HTML view is
							// on, with a.<id>.xml as the fallback. If the network is connected,
							// the live article below, when there is one, replaces the file's.
							if (fromPDF && MainActivity.pdfEditionDisplayed != null) {
								// The edition directory is looked up for the displayed PDF
								// edition. The file name is built from articleID with an "h." or
								// "a." prefix and an ".xml" suffix.
								File articleFile = NewsstandUtils.getNewsStandPdfDirectory(dataManager, MainActivity.pdfEditionDisplayed);
								if (config.article_as_html_view) {
									LogUtils.d("PDFBOX article_as_html_view file: h." + articleID + ".xml");
									File htmlFile = new File( articleFile, "h." + articleID + ".xml" );
									if (!htmlFile.exists()) {
										LogUtils.d("PDFBOX article.exists: a." + articleID + ".xml");
										htmlFile = new File(articleFile, "a." + articleID + ".xml");
									}
									articleFile = htmlFile;
								} else {
									LogUtils.d("PDFBOX !article_as_html_view a." + articleID + ".xml");
									articleFile = new File(articleFile, "a." + articleID + ".xml");
								}
								if (articleFile.exists()) {
									currentArticle = dataManager.getStoryData(articleFile, config.article_as_html_view);
								}
							}
							// The PDF file result is kept, so a failed or absent network load
							// still falls back to it. When both are null, the task returns without
							// touching the views.
							QueryData fileArticle = currentArticle;
							if( AndroidUtils.isNetworkConnected(MainActivity.instance) ) currentArticle = dataManager.getStoryData(storyURL, config.article_as_html_view);
							if( currentArticle == null ) currentArticle = fileArticle;
							if( currentArticle == null ) return;
							currentArticle.nodeXmlId = articleID;
						}
						if( currentArticle!= null ) {
							// nodeXmlId is filled with articleID when the loader left it null.
							if( currentArticle.nodeXmlId == null ) currentArticle.nodeXmlId = articleID;
							runOnUiThread(() -> {							
								try {
									findViewById(R.id.initProgressBar).setVisibility(View.GONE);								
									// Titles are trimmed of trailing no-break spaces and rendered
									// from HTML. An empty title hides both title views.
									if( isEmpty( currentArticle.title ) ) {
										titleUI.setVisibility( View.GONE );
										titleUI_landscape.setVisibility( View.GONE );
									}
									else{
										titleUI.setText(Html.fromHtml( prepareArticleTitle( currentArticle.title ) ));
										titleUI_landscape.setText(Html.fromHtml(prepareArticleTitle(currentArticle.title)));
									}
									// The date appears only when the app config has a date format
									// and the article has a date. The portrait text goes through
									// Html.fromHtml and the landscape text is used as formatted.
									if( mainActivity.getAppConf().sdf_publication_date != null && currentArticle.publicationDate != null ){
										pubDateUI.setText(Html.fromHtml(mainActivity.getAppConf().sdf_publication_date.format(currentArticle.publicationDate)));
										pubDateUI_landscape.setText(mainActivity.getAppConf().sdf_publication_date.format(currentArticle.publicationDate));
										pubDateUI.setVisibility(View.VISIBLE);
										pubDateUI_landscape.setVisibility(View.VISIBLE);
									}
									else{
										pubDateUI.setVisibility(View.GONE);
										pubDateUI_landscape.setVisibility(View.GONE);
									}
									// The summary is rendered from HTML, and LinkMovementMethod
									// makes its links clickable in both orientations.
									storyUI.setText(Html.fromHtml(currentArticle.summary));
									storyUI_landscape.setText(Html.fromHtml(currentArticle.summary));
									storyUI.setMovementMethod(LinkMovementMethod.getInstance());
									storyUI_landscape.setMovementMethod(LinkMovementMethod.getInstance());
									if( config.article_as_html_view ) {
										// Posted as a separate UI runnable, so the HTML load runs
										// after the rest of this update. A null html makes
										// replaceAll throw; that exception is caught and the null
										// value is loaded as is.
										runOnUiThread(() -> {
											String html = currentArticle.html;
											try {
												html = html.replaceAll(regex_www, "https://www");
												html = html.replaceAll(regex_link, "<a href='$0'>$0</a>");
											} catch ( NullPointerException | IndexOutOfBoundsException ex) {
												ex.printStackTrace();
											}										
											storyHtmlUi.loadDataWithBaseURL(baseURL, html, "text/html", "utf-8", null);
											storyHtmlUi_landscape.loadDataWithBaseURL(baseURL, html, "text/html", "utf-8", null);
											// Both WebViews get a zoom derived from the current
											// story size, so HTML text follows the letter size
											// setting.
											setHtmlTextZoom(storyHtmlUi_landscape, textSize);
											setHtmlTextZoom(storyHtmlUi, textSize);
										});
									}
									if( !isEmpty( currentArticle.imageSubtitle ) ) {
										subtitleUI.setText(Html.fromHtml(currentArticle.imageSubtitle.trim()));
										subtitleUI_landscape.setText(Html.fromHtml(currentArticle.imageSubtitle.trim()));
										subtitleUI.setVisibility(View.VISIBLE);
										subtitleUI_landscape.setVisibility(View.VISIBLE);
									} else {
										subtitleUI.setVisibility(View.GONE);
										subtitleUI_landscape.setVisibility(View.GONE);
									}

									// portrait and landscape
									LogUtils.i("ArticleViewActivity currentArticle.imageURL: "+ currentArticle.imageURL);
									// Only the view for the current orientation gets the image
									// task. The URL and the cache key both pass through
									// correctMediumResUrl, the corrected key is stored in
									// currentArticle.imageFile, and the view is tagged with the
									// final URL.
									if (isEmpty( currentArticle.imageURL )) {
										imgPortrait.setVisibility( View.GONE );
										imgLandscape.setVisibility( View.GONE );
										centeredLandscapeView.setVisibility(View.GONE);
									} else {
										ImageView imgTarget = isLandscape() ? imgLandscape : imgPortrait;
										ImageLoadingTask task = new ImageLoadingTask(imgTarget, 0);
										task.fadeIn = false;
										task.articleActivity = new WeakReference<>(ArticleViewActivity.this);

										String url = currentArticle.imageURL;
										String imageKey = Helper.getImageKey( currentArticle, false);
										Log.d("ArticleViewActivity", "ArticleViewActivity 2 Article Image url: "+url );
										url = correctMediumResUrl(imgTarget, url);
										imageKey = currentArticle.imageFile = correctMediumResUrl(imgTarget, imageKey);
										imgTarget.setTag(R.integer.tag_article_imageview_url, url);
										task.executeNowOrLater( url, imageKey);

										imgTarget.setVisibility( View.VISIBLE );
										centeredLandscapeView.setVisibility(View.INVISIBLE);
									}
									
									LogUtils.i("PDFBOX MEDIA articleID: "+ articleID);
									LogUtils.i("PDFBOX MEDIA currentArticleImageURL: "+ currentArticle.imageURL);
									LogUtils.i("PDFBOX MEDIA hasExtra(EXTRA_MEDIA): "+ getIntent().hasExtra(EXTRA_MEDIA));
									LogUtils.i("PDFBOX MEDIA hasMedia: "+ currentArticle.hasMedia());
									// Media passed in the intent is used only when the loaded
									// article brings none. A parse failure is logged and the
									// article keeps no media.
									if( getIntent().hasExtra(EXTRA_MEDIA) && !currentArticle.hasMedia() ) {
										String mediaJson = getIntent().getStringExtra(EXTRA_MEDIA);
										try {
											LogUtils.i("PDFBOX MEDIA: "+mediaJson);
											currentArticle.mediasFromJSON(mediaJson);
										} catch ( Exception ex ){
											LogUtils.e("PDFBOX Exception: "+ex.getMessage()+" MEDIA: "+ mediaJson);
										}
									}									
									// The media bar is cleared and rebuilt for every article.
									LinearLayout mediaHolder = (LinearLayout) findViewById(R.id.mediaHolder);
									mediaHolder.removeAllViews();
									if( currentArticle.hasMedia() ){
										LogUtils.i("ArticleViewActivity imageURL: "+ currentArticle.imageURL);
										LogUtils.i("ArticleViewActivity hasMedia(): "+ currentArticle.hasMedia());
										currentArticle.processMedia();
										LogUtils.i("ART MEDIA: "+currentArticle.getMediaJSON(2));
										if( currentArticle.hasMedia() ){
											// Counts media items for the display threshold: 1 for
											// a main image, each inner image of a gallery, and 1
											// for every other node with content. Example: a main
											// image, a 3-image gallery and one video give 5, which
											// is shown when mediaMinElementsArticleCount is at
											// most 5.
											int mediaCount = CommonUtils.notEmpty( currentArticle.imageURL ) ? 1 : 0;
											for( MediaNode MN: currentArticle.medias ) {
												if( !MN.hasContent() )  continue;
												if( MN.type == PDFTitle.MediaType.gallery) {
													mediaCount += MN.innerImages != null ? MN.innerImages.size() : 0;
												}
												else mediaCount++;
											}
											// handle_allmedianodes_equals selects the style. At 0
											// a single "plus" icon is tagged with the first media
											// node and opens clicked_image. Otherwise each node
											// with content and an icon gets its own icon, and a
											// value of 1 stops after the first.
											if( getResources().getInteger(R.integer.handle_allmedianodes_equals) == 0) {
												if( config.mediaMinElementsArticleCount <= mediaCount ){
													
													Bitmap iconBM = mainActivity.getAppConf().getMediaIcon(AppConfig.MediaIconType.plus);
													ViewGroup vg  = (ViewGroup) getLayoutInflater().inflate(R.layout.article_media_icon, mediaHolder, false);
													ImageView iv = (ImageView) vg.findViewById(R.id.btMedia);
													iv.setOnClickListener(view -> clicked_image(null));
													iv.setImageBitmap(iconBM);
													iv.setTag( currentArticle.medias.get(0) );
													vg.setTag(currentArticle.medias.get(0));
													mediaHolder.addView(vg);
												}
											}
											else
											{
												if( config.mediaMinElementsArticleCount <= mediaCount ){												
													for( MediaNode MN: currentArticle.medias ){
														if( !MN.hasContent() )  continue;
														Bitmap iconBM = mainActivity.getAppConf().getMediaIcon(MN.type);
														if( iconBM != null ){
															ViewGroup vg  = (ViewGroup) getLayoutInflater().inflate(R.layout.article_media_icon, mediaHolder, false);
															ImageView iv = (ImageView) vg.findViewById(R.id.btMedia);
															iv.setImageBitmap(iconBM);
															iv.setTag(MN);
															vg.setTag(MN);
															mediaHolder.addView(vg);
															if( getResources().getInteger(R.integer.handle_allmedianodes_equals) == 1 ) break;
														}
													}
												}
											}
										}									
									}																		
								} catch ( Exception e2 ) {
									LogUtils.e(e2);
								}
							});
						}
					} catch ( Exception e1 ) {
						LogUtils.e(e1);
					}
				}, true);				
			} catch ( Exception e3 ) {
				LogUtils.e("Exception in onCreate", e3);
				this.finish();
			}
        }
        catch(Exception e)
        {
            LogUtils.e("Exception in onCreate", e);          
			this.finish();
        }        
	}
	
	/**
	 * Shows the saved or unsaved icon according to dataManager, or hides the button when the phone
	 * bar layout has bookmarks turned off. A null id always shows the unsaved icon.
	 */
	private void showSavedButton(String articleId){		
		if( dataManager.getConfig().getBarInfo(MainActivity.PHONE_LAYOUT).isBookmarksShown ) {
			boolean markAsSaved = articleId != null && dataManager.isArticleSaved(articleId);
			if (markAsSaved) {
				btsaved.setImageDrawable(this.getResources().getDrawable(R.drawable.ucho_b2));
			} else {
				btsaved.setImageDrawable(this.getResources().getDrawable(R.drawable.ucho_a2));
			}
		}
		else
		{
			btsaved.setVisibility(View.GONE);
		}
	}
	
	/**
	 * With server scaling on, the server thumbnail parameters are rewritten to a bounding box
	 * matching the image view; a size of 0 before layout falls back to 500. Example:
	 * "...?tn=MEDIUM&x=1" becomes
	 * "...?tn=SCALE&format=JFIF&boundingWidth=500&boundingHeight=500&fb=MEDIUM&resolution=1000&x=1".
	 * A URL without "?" gets the parameters appended after a new "?".
	 */
	private String correctMediumResUrl(ImageView imgTarget, String url) {
		Log.d("ArticleViewActivity", "correctMediumResUrl() url: "+ url);
		if( dataManager.getConfig().scaleOnServer ) { 
			String text = "tn=SCALE&format=JFIF";
			int w = imgTarget.getWidth();
			int h = imgTarget.getHeight();
			text += "&boundingWidth="+(w > 0?w:500)+"&boundingHeight="+(h > 0?h:500);                    			                    			                    			
			String textMedium = text +"&fb=MEDIUM&resolution=1000";                    			
			if( url.contains("tn=MEDIUM") )   url = url.replace("tn=MEDIUM",   textMedium );
			else if( url.contains("&tn=SCALE") ) url = url.replace("&tn=SCALE", textMedium );
			else if( url.contains("?") )         url = url.replace("?", "?"+   textMedium );
			else url += "?"+ textMedium;                    								
		}
		return url;
	}
	
	/**
	 * Swipe navigation. It does nothing without a navigation list or while the progress bar is
	 * visible, so only one load runs at a time. Speech is stopped first so that it never reads a
	 * different article from the one shown.
	 */
	protected void loadArticle(int direction) { //direction 1 forward, -1 back 
		stopText2SpeechUtil();
		if( navigationArray == null ) return;
		if( findViewById(R.id.initProgressBar).getVisibility() != View.GONE ) return; // DONT SWITCH ARTICLE till loading
		try {
			final AppConfig config; 
			dataManager  = MainActivity.instance.getDataSource(); 
			config = dataManager.getConfig();
			// The index wraps around. Example: with 4 entries, +1 from index 3 gives 0, and -1
			// from index 0 gives 3.
			currentNavigationIndex += direction;
			if( currentNavigationIndex < 0 ) currentNavigationIndex = navigationArray.size()-1;
			else if( currentNavigationIndex >= navigationArray.size() ) currentNavigationIndex = 0;			
			if( savedArticleId != null ) {
				// In saved-article mode, navigationArray holds saved ids. Otherwise navStoryUrls holds
				// the story URL at the same index as the id in navigationArray.
				articleID = savedArticleId = navigationArray.get(currentNavigationIndex);				
			}
			else if( navigationArray.size() > 0 ){
				articleID = navigationArray.get(currentNavigationIndex);
				storyURL  = navStoryUrls.getString(currentNavigationIndex);
			}
			// The same paywall rule as in onCreate, applied to the article being swiped to before
			// it loads.
			if( !paymentChecked && !fromPDF ){
				QueryData currentArticle = dataManager.getCachedQueryData(articleID);
				MeteredPaywallUtil.DynamicContentAccess dca = mainActivity.isDynamicContentAvailable(false, currentArticle);
				if( !fromPDF && dca ==  MeteredPaywallUtil.DynamicContentAccess.no ){
					finish(); mainActivity.askPaidContent();
					return;
				}
				else if( dca ==  MeteredPaywallUtil.DynamicContentAccess.register ){
					finish();
					return;
				}
			}
			// The reading time and analytics hit here belong to the article being left, since
			// currentArticle is not replaced until the task runs. startTime then restarts for the
			// new article.
			int readingSeconds  = (int)( (new Date().getTime() - startTime)/1000 ); 	
			if( currentArticle != null ) {
				GoogleAnalyticsUtils.sendArticleHit(ArticleViewActivity.this, currentArticle, readingSeconds);			
			}
			startTime = new Date().getTime();
			// Showing the progress bar also blocks further swipes until the UI runnable hides it
			// again.
			findViewById(R.id.initProgressBar).setVisibility(View.VISIBLE);
			mainActivity.runTask(() -> {
					if( savedArticleId != null ){
						currentArticle = dataManager.getSavedArticleData(savedArticleId); 
					} else {				
						// Unlike onCreate, the PDF file takes priority here. The story URL is
						// fetched only when no file article was found, without a network check.
						currentArticle = null;
						if( fromPDF && MainActivity.pdfEditionDisplayed != null ){
							File articleFile = NewsstandUtils.getNewsStandPdfDirectory( dataManager, MainActivity.pdfEditionDisplayed);
							if( config.article_as_html_view ){									
								File htmlFile 	= new File( articleFile, "h." + articleID + ".xml" );
								if( !htmlFile.exists() ) {									
									htmlFile = new File( articleFile, "a." + articleID + ".xml" );
								}                                                                
								articleFile = htmlFile;
							} else {
								articleFile = new File( articleFile, "a." + articleID + ".xml" );								
							}
							if( articleFile.exists() ) {
								currentArticle = dataManager.getStoryData(articleFile, config.article_as_html_view );
							}
						}
						if( currentArticle == null )  currentArticle = dataManager.getStoryData(storyURL, dataManager.getConfig().article_as_html_view );
						// When nothing loads, every text and both images are cleared and the
						// bookmark icon is reset. The progress bar is hidden, so swiping
						// continues.
						if( currentArticle == null ){
							runOnUiThread(() -> {
								findViewById(R.id.initProgressBar).setVisibility(View.GONE);
								titleUI.setText("");										
								titleUI_landscape.setText("");
								pubDateUI.setText("");										
								pubDateUI_landscape.setText("");
								storyUI.setText("");
								storyUI_landscape.setText("");
								subtitleUI.setText("");										
								subtitleUI_landscape.setText("");
								storyHtmlUi.loadData("","text/html", "ISO-8859-1");
								storyHtmlUi_landscape.loadData("","text/html", "ISO-8859-1");
								imgPortrait.setImageBitmap(null);
								imgLandscape.setImageBitmap(null);
								imgPortrait.setVisibility(View.GONE);
								imgLandscape.setVisibility(View.GONE);
	
								showSavedButton(null);										
							});
							return;
						}
						currentArticle.nodeXmlId = articleID;
					}
				// Reached in saved mode when the saved article cannot be read, which closes the
				// activity.
				if( currentArticle == null ) {
					finish();
					return;	
				}
				if( currentArticle!= null ){
					if( currentArticle.nodeXmlId == null ) currentArticle.nodeXmlId = articleID;
					runOnUiThread(() -> {
						try {
							// The old images are cleared first, so the previous picture never
							// stays under the new article's text.
							imgPortrait.setImageBitmap(null);
							imgLandscape.setImageBitmap(null);

							showSavedButton(articleID);
							
							findViewById(R.id.initProgressBar).setVisibility(View.GONE);
							
							if( isEmpty( currentArticle.title ) ) {
								titleUI.setVisibility( View.GONE );
								titleUI_landscape.setVisibility( View.GONE );
							}
							else
							{
								titleUI.setVisibility( View.VISIBLE );
								titleUI_landscape.setVisibility( View.VISIBLE );
								titleUI.setText(Html.fromHtml(prepareArticleTitle(currentArticle.title)));										
								titleUI_landscape.setText(Html.fromHtml(prepareArticleTitle(currentArticle.title)));										
							}
							if( mainActivity.getAppConf().sdf_publication_date != null && currentArticle.publicationDate != null ){
								pubDateUI.setVisibility(View.VISIBLE);
								pubDateUI_landscape.setVisibility(View.VISIBLE);
								pubDateUI.setText(Html.fromHtml(mainActivity.getAppConf().sdf_publication_date.format(currentArticle.publicationDate)));
								pubDateUI_landscape.setText(mainActivity.getAppConf().sdf_publication_date.format(currentArticle.publicationDate));
							}
							else{
								pubDateUI.setVisibility(View.GONE);
								pubDateUI_landscape.setVisibility(View.GONE);
							}
							executeIvwArticleCount();
							storyUI.setText(Html.fromHtml(currentArticle.summary));
							storyUI_landscape.setText(Html.fromHtml(currentArticle.summary));
							if( dataManager.getConfig().article_as_html_view ) {
								// Each WebView is replaced rather than reloaded. The old one is
								// detached and destroyed, and a new one gets copied layout params
								// with WRAP_CONTENT height, DOM storage, JavaScript, the shared
								// client and file access off. It is appended as the last child of
								// the same parent. The onCreate long-click blocker and overview
								// mode are not set on it.
								ViewGroup parent = (ViewGroup) storyHtmlUi.getParent();
								parent.removeView(storyHtmlUi);
								ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(storyHtmlUi.getLayoutParams());
								layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
								storyHtmlUi.destroy();
								storyHtmlUi = new WebView(this);
								storyHtmlUi.setLayoutParams(layoutParams);
								storyHtmlUi.getSettings().setDomStorageEnabled(true);
								storyHtmlUi.getSettings().setJavaScriptEnabled(true);
								storyHtmlUi.getSettings().setAllowFileAccess(false);
								storyHtmlUi.setWebViewClient(client);
								String html = currentArticle.html;
								try {
									html = html.replaceAll(regex_www, "https://www");
									html = html.replaceAll(regex_link, "<a href='$0'>$0</a>");
								} catch ( NullPointerException | IndexOutOfBoundsException ex) {
									ex.printStackTrace();
								}
								storyHtmlUi.loadDataWithBaseURL(baseURL, html , "text/html", "utf-8", null);
								parent.addView(storyHtmlUi);

								parent = (ViewGroup) storyHtmlUi_landscape.getParent();
								parent.removeView(storyHtmlUi_landscape);
								layoutParams = new ViewGroup.LayoutParams(storyHtmlUi_landscape.getLayoutParams());
								layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
								storyHtmlUi_landscape.destroy();
								storyHtmlUi_landscape = new WebView(this);
								storyHtmlUi_landscape.setLayoutParams(layoutParams);
								storyHtmlUi_landscape.getSettings().setDomStorageEnabled(true);
								storyHtmlUi_landscape.getSettings().setJavaScriptEnabled(true);
								storyHtmlUi_landscape.getSettings().setAllowFileAccess(false);
								storyHtmlUi_landscape.setWebViewClient(client);
								storyHtmlUi_landscape.loadDataWithBaseURL(baseURL, html , "text/html", "utf-8", null);
								parent.addView(storyHtmlUi_landscape);								
								setHtmlTextZoom(storyHtmlUi_landscape, textSize);
								setHtmlTextZoom(storyHtmlUi, textSize);
							}
							if( !isEmpty( currentArticle.imageSubtitle )) {
								subtitleUI.setText(Html.fromHtml(currentArticle.imageSubtitle.trim()));										
								subtitleUI_landscape.setText(Html.fromHtml(currentArticle.imageSubtitle.trim()));
								subtitleUI.setVisibility(View.VISIBLE);
								subtitleUI_landscape.setVisibility(View.VISIBLE);
							} else {
								subtitleUI.setVisibility(View.GONE);
								subtitleUI_landscape.setVisibility(View.GONE);
							}
							LogUtils.i("currentArticle.imageURL: "+currentArticle.imageURL);
							if( isEmpty( currentArticle.imageURL ) ) {
								imgPortrait.setVisibility(View.GONE);
								imgLandscape.setVisibility(View.GONE);
								centeredLandscapeView.setVisibility(View.GONE);
							}
							else
							{
								// The image goes to the orientation view as in onCreate, but here
								// both image views are then made visible, although only the target
								// view receives a bitmap.
								ImageView imgTarget = isLandscape() ? imgLandscape : imgPortrait;
								ImageLoadingTask task = new ImageLoadingTask(imgTarget, 0);
								task.fadeIn = false;
								task.articleActivity = new WeakReference<>(ArticleViewActivity.this);

								String url = currentArticle.imageURL;
								String imageKey = Helper.getImageKey( currentArticle, false);
								Log.d("ArticleViewActivity", "ArticleViewActivity Article Image url: "+url );
								url = correctMediumResUrl(imgTarget, url);
								imageKey = currentArticle.imageFile = correctMediumResUrl(imgTarget, imageKey);
								imgTarget.setTag(R.integer.tag_article_imageview_url, url);
								task.executeNowOrLater( url, imageKey);

								imgTarget.setVisibility( View.VISIBLE );
								imgLandscape.setVisibility( View.VISIBLE);
								imgPortrait.setVisibility( View.VISIBLE );
								centeredLandscapeView.setVisibility(View.INVISIBLE);												
							}
							// The media extra is looked up under a key suffixed with this
							// article's id, so each swiped article can carry its own media JSON.
							if( getIntent().hasExtra(EXTRA_MEDIA+"_"+currentArticle.getArticleID()) && !currentArticle.hasMedia() ) {
								String mediaJson = getIntent().getStringExtra(EXTRA_MEDIA+"_"+currentArticle.getArticleID());
								try {
									LogUtils.i("EXTRA_MEDIA: "+mediaJson);
									currentArticle.mediasFromJSON(mediaJson);
								} catch ( Exception e ){
									LogUtils.e(e);
								}
							}
							LinearLayout mediaHolder = (LinearLayout) findViewById(R.id.mediaHolder);
							mediaHolder.removeAllViews();
							if( currentArticle.hasMedia() ){
								currentArticle.processMedia();
								LogUtils.v("ART MEDIA: "+currentArticle.getMediaJSON(2));
								if( currentArticle.hasMedia() ){
									// Same media counting as in onCreate. This copy reads
									// innerImages of a gallery without a null check.
									int mediaCount = CommonUtils.notEmpty( currentArticle.imageURL ) ? 1 : 0;
									for( MediaNode MN: currentArticle.medias ) {
										if( !MN.hasContent() )  continue;
										if( MN.type == PDFTitle.MediaType.gallery) {
											mediaCount += MN.innerImages.size();
										}
										else mediaCount++;
									}
									if( getResources().getInteger(R.integer.handle_allmedianodes_equals) == 0) { //SHOW ONE ITEM
										if( config.mediaMinElementsArticleCount <= mediaCount ){
											Bitmap iconBM = mainActivity.getAppConf().getMediaIcon(AppConfig.MediaIconType.plus);
											ViewGroup vg  = (ViewGroup) getLayoutInflater().inflate(R.layout.article_media_icon, mediaHolder, false);
											ImageView iv = (ImageView) vg.findViewById(R.id.btMedia);
											iv.setOnClickListener(view -> clicked_image(null));
											iv.setImageBitmap(iconBM);
											iv.setTag( currentArticle.medias.get(0) );
											vg.setTag( currentArticle.medias.get(0) );
											mediaHolder.addView(vg);											
										}
									} else { //SHOWALL IN an ARRAY
										if( config.mediaMinElementsArticleCount <= mediaCount ){
											for( MediaNode MN: currentArticle.medias ){
												if( !MN.hasContent() )  continue;
												Bitmap iconBM = mainActivity.getAppConf().getMediaIcon(MN.type);
												if( iconBM != null ){
													ViewGroup vg  = (ViewGroup) getLayoutInflater().inflate(R.layout.article_media_icon, mediaHolder, false);
													ImageView iv = (ImageView) vg.findViewById(R.id.btMedia);
													iv.setImageBitmap(iconBM);
													iv.setTag(MN);
													vg.setTag(MN);
													mediaHolder.addView(vg);
													if( getResources().getInteger(R.integer.handle_allmedianodes_equals) == 1 ) break;
												}
											}
										}
									}									
								}									
							}
							((ScrollView)	findViewById(R.id.art_sc_p)).scrollTo(0, 0);
							((ScrollView)	findViewById(R.id.art_sc_l)).scrollTo(0, 0);
						} catch ( Exception e2 ) {
                            LogUtils.e( "error in loadArticle",e2);
						}
					});
				}				
			}, true);
			// The indicator is reset from the template and re-marked at once, while the article is
			// still loading. Exceptions anywhere in this method are only printed.
			int pageIndicatorIdx  = currentNavigationIndex; 
			positionStringBuffer.replace(0, positionString.length(), positionString);
			SpannableString str = new SpannableString(positionStringBuffer.replace(2*pageIndicatorIdx, 2*pageIndicatorIdx+1,
					getResources().getString(R.string.page_indicator_mark)).toString());				
			str.setSpan(new ForegroundColorSpan( getResources().getColor(R.color.primaryColor) ), 2*pageIndicatorIdx, 2*pageIndicatorIdx+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			pageIndicator.setText(str);			
		} catch ( Exception e ) { e.printStackTrace();}
	}
	/**
	 * Treats null and "" alike.
	 */
	boolean isEmpty( String s ){ return (s == null || s.length() == 0); }
	
	/**
	 * Uses display width and height rather than the configuration orientation, so a square display
	 * counts as portrait.
	 */
	boolean isLandscape(){
		Display display = getWindowManager().getDefaultDisplay();
    	Point p = new Point();
        display.getSize(p);
    	return p.x > p.y;
	}		
	
	/**
	 * Switches the view tree to the new orientation and starts the one-time delayed image layout.
	 * In HTML mode only the WebView of the new orientation is rebuilt and reloaded, with the same
	 * settings as in loadArticle.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    runOnUiThread(() -> {
	        int newLayout = isLandscape() ? 1 : 0;
	        if( newLayout != switcher.getDisplayedChild() ) {
	        	switcher.setDisplayedChild(newLayout);
	        }
			watchLandscapeOnce();
			if( dataManager.getConfig().article_as_html_view ) {

				if (isLandscape()) {
					ViewGroup parent = (ViewGroup) storyHtmlUi_landscape.getParent();
					parent.removeView(storyHtmlUi_landscape);
					ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(storyHtmlUi_landscape.getLayoutParams());
					layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					storyHtmlUi_landscape.destroy();
					storyHtmlUi_landscape = new WebView(this);
					storyHtmlUi_landscape.setLayoutParams(layoutParams);
					storyHtmlUi_landscape.getSettings().setDomStorageEnabled(true);
					storyHtmlUi_landscape.getSettings().setJavaScriptEnabled(true);
					storyHtmlUi_landscape.getSettings().setAllowFileAccess(false);
					storyHtmlUi_landscape.setWebViewClient(client);
					if (currentArticle != null) {
						String html = currentArticle.html;
						try {
							html = html.replaceAll(regex_www, "https://www");
							html = html.replaceAll(regex_link, "<a href='$0'>$0</a>");
						} catch (NullPointerException | IndexOutOfBoundsException ex) {
							ex.printStackTrace();
						}
						storyHtmlUi_landscape.loadDataWithBaseURL(baseURL, html, "text/html", "utf-8", null);
					}
					parent.addView(storyHtmlUi_landscape);
					// The zoom is first set one step above the real size and then, 500 ms later,
					// back to textSize. Example: textSize 16 gives 85% and then 80%.
					setHtmlTextZoom(storyHtmlUi_landscape, textSize + 1);
					storyHtmlUi_landscape.postDelayed(new Runnable() {
						@Override
						public void run() {
							setHtmlTextZoom(storyHtmlUi_landscape, textSize);
						}
					}, 500);


				} else {
					ViewGroup parent = (ViewGroup) storyHtmlUi.getParent();
					parent.removeView(storyHtmlUi);
					ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(storyHtmlUi.getLayoutParams());
					layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					storyHtmlUi.destroy();
					storyHtmlUi = new WebView(this);
					storyHtmlUi.setLayoutParams(layoutParams);
					storyHtmlUi.getSettings().setDomStorageEnabled(true);
					storyHtmlUi.getSettings().setJavaScriptEnabled(true);
					storyHtmlUi.getSettings().setAllowFileAccess(false);
					storyHtmlUi.setWebViewClient(client);
					if (currentArticle != null) {
						String html = currentArticle.html;
						try {
							html = html.replaceAll(regex_www, "https://www");
							html = html.replaceAll(regex_link, "<a href='$0'>$0</a>");
						} catch (NullPointerException | IndexOutOfBoundsException ex) {
							ex.printStackTrace();
						}
						storyHtmlUi.loadDataWithBaseURL(baseURL, html, "text/html", "utf-8", null);
					}
					parent.addView(storyHtmlUi);
					setHtmlTextZoom(storyHtmlUi, textSize + 1);
					storyHtmlUi.postDelayed(() -> setHtmlTextZoom(storyHtmlUi, textSize), 500);
				}
			}
	    });
	}
		
	/**
	 * With media in single-icon mode, the whole article's media opens. Otherwise the tapped view's
	 * bitmap opens in the single-image viewer with the image subtitle. A null view, a non-bitmap
	 * drawable or a null article throws, and the exception is swallowed silently.
	 */
	public void  clicked_image(final View v) {		
		try {
			if( currentArticle.hasMedia() && getResources().getInteger(R.integer.handle_allmedianodes_equals) == 0)
			{				
				MainActivity.handleOpenMedia(this, currentArticle );
				Log.i("ArticleViewActivity", "clicked_image handleOpenMedia: id: "+ currentArticle.getArticleID()+" imageURL: "+ currentArticle.imageURL);
			}				
			else
			{
				Bitmap image = ((BitmapDrawable) ( (ImageView) v).getDrawable()).getBitmap();
				Log.i("ArticleViewActivity", "clicked_image imageSubtitle: "+ currentArticle.imageSubtitle+" imageURL: "+ currentArticle.imageURL);
				ImageViewActivity.openForSingleImg(this, image, currentArticle.imageSubtitle, currentArticle.imageURL );
			}
		} catch ( Exception e ){ }
	}
	
	/**
	 * Only views tagged with a MediaNode react. The article bitmap is taken from the portrait view
	 * first, then the landscape view. In single-icon mode a PDF article opens just the node, a
	 * live one opens the node with the image and subtitle, and any other mode opens all of the
	 * article's media.
	 */
	public void  pressed_btMedia(final View v) {
		if( v.getTag() instanceof MediaNode){ 
			Bitmap image = null;
			if( imgPortrait.getDrawable() instanceof BitmapDrawable) image = ((BitmapDrawable) imgPortrait.getDrawable()).getBitmap();
			else if( imgLandscape.getDrawable() instanceof BitmapDrawable) image = ((BitmapDrawable) imgLandscape.getDrawable()).getBitmap();
			if( (fromPDF && getResources().getInteger(R.integer.handle_allmedianodes_equals) == 0) ) MainActivity.handleOpenMedia( (MediaNode)v.getTag() );
			else if( getResources().getInteger(R.integer.handle_allmedianodes_equals) == 0) MainActivity.handleOpenMedia( (MediaNode)v.getTag(), image, currentArticle.imageSubtitle );
            else MainActivity.handleOpenMedia(this, currentArticle );
		}
	}
	
	/**
	 * Toggles the bookmark according to its current saved state and then refreshes the icon.
	 * Nothing happens before an article has loaded.
	 */
	public void pressed_btSaveArticle(final View v) {
		if( null != currentArticle ){
			if(  !dataManager.isArticleSaved(currentArticle.getArticleID()) )  mainActivity.addArticleToFavorites(currentArticle);
			else mainActivity.removeArticleFromFavorites(currentArticle);
			showSavedButton(currentArticle.getArticleID());
		}
	}
	/**
	 * Read button: starts speech, or stops it when it is already playing. Pause button: hides
	 * itself when speech has stopped, resumes when paused, and pauses otherwise.
	 */
	public void pressed_btReadArticle(final View v){
		final ImageView btReadArticle  = (ImageView) findViewById(R.id.btReadArticle);
		final ImageView btPauseArticle = (ImageView) findViewById(R.id.btPauseArticle);
		if( null != currentArticle ){
			if( v == btReadArticle ){
				btPauseArticle.setImageResource(R.drawable.pause_article);
				if( text2SpeechUtil != null && !text2SpeechUtil.isStopped() ){
					text2SpeechUtil.stop();
					btReadArticle.setImageResource(R.drawable.read_article);
					btPauseArticle.setImageResource(R.drawable.pause_article);
					btPauseArticle.setVisibility(View.GONE);
					text2SpeechUtil = null;
				}
				else{					
					// The summary is split at "<br/>", and any piece longer than 4000 characters
					// is cut into 4000-character chunks. Example: a 9000-character paragraph gives
					// 4000, 4000 and 1000. The trimmed title is spoken first.
					ArrayList<String> utterances = new ArrayList<>(Arrays.asList(currentArticle.getSummary().split("<br/>"))); 										
					try {
						int utteranceChunkSize = 4000;
						final ArrayList<String> paragraphs = utterances; 
						utterances = new ArrayList<>();
						for( String s: paragraphs){
							while( s.length() > utteranceChunkSize){
								utterances.add(s.substring(0,utteranceChunkSize));							
								s = s.substring(utteranceChunkSize, s.length());								
							}
							utterances.add(s);
						}
					} catch ( Exception e ){
						LogUtils.e("text2SpeechUtil Exception: "+e.getMessage());
					}
					utterances.add(0, currentArticle.titleTrimmed);					
					btReadArticle.setImageResource(R.drawable.stop_article);
					btPauseArticle.setImageResource(R.drawable.pause_article);
					// The article_read_hide_pause_button resource decides whether a pause button
					// appears during playback.
					if( getResources().getInteger(R.integer.article_read_hide_pause_button) == 0 ) btPauseArticle.setVisibility(View.VISIBLE);
                	else btPauseArticle.setVisibility(View.GONE);
					text2SpeechUtil = new Text2SpeechUtils(ArticleViewActivity.this, utterances, dataManager.getConfig().text2SpeechLanguage);
					// When playback stops on its own, the buttons return to their idle icons and
					// the pause button is hidden on the UI thread.
					text2SpeechUtil.setStateChangeListener(() -> {
						if( text2SpeechUtil != null && text2SpeechUtil.isStopped() ) runOnUiThread(() -> {
							btReadArticle.setImageResource(R.drawable.read_article);
							btPauseArticle.setImageResource(R.drawable.pause_article);
							btPauseArticle.setVisibility(View.GONE);
						});
					});
					text2SpeechUtil.play();								
				}
			} else if( v == btPauseArticle ){				
				if( text2SpeechUtil != null ) {
					if( text2SpeechUtil.isStopped() ){
						btPauseArticle.setImageResource(R.drawable.pause_article);
						btPauseArticle.setVisibility(View.GONE);
					}
					else if( text2SpeechUtil.isPaused() ) {
						text2SpeechUtil.resume();
						btPauseArticle.setImageResource(R.drawable.pause_article);										
					}									
					else {
						btPauseArticle.setImageResource(R.drawable.resume_article);
						text2SpeechUtil.pause();										
					}	
				}
				else {
					btPauseArticle.setImageResource(R.drawable.pause_article);
					btPauseArticle.setVisibility(View.GONE);
				}
			}
		}
	}
	/**
	 * Any failure is ignored, including a missing focused view.
	 */
	public void hideKeyBoard(){	
		try { 
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    } catch( Exception e ) {}
	}
	public void pressed_btShare(View v){
		if( currentArticle != null) {
			mainActivity.sharePressed(currentArticle, this);
		}
	}
	/**
	 * Grows all four sizes by 10% while the story size is below 24 dp on phones or 32 dp
	 * otherwise. Example: 16 becomes 17.6 dp.
	 */
	public void pressed_letterSizePlus(final View v) {
		if( textSize < (MainActivity.PHONE_LAYOUT ? 24 : 32) ) {
			textSize         *= 1.1;	
			textSizeSubtitle *= 1.1;
			textSizeTitle    *= 1.1;
			textSizePubDate  *= 1.1;
			applyLetterSize();
		}
	}
	
	/**
	 * Shrinks all four sizes by 10% while the subtitle size is above 7 dp on phones or 9 dp
	 * otherwise. A press can therefore go just below the limit.
	 */
	public void pressed_letterSizeMinus(final View v) {
		if( textSizeSubtitle > (MainActivity.PHONE_LAYOUT ? 7 : 9) ) {
			textSize /= 1.1;	
			textSizeSubtitle /= 1.1;
			textSizeTitle 	 /= 1.1;
			textSizePubDate  /= 1.1;
			applyLetterSize();
		}
	}
	
	/**
	 * In landscape, images are laid out again after the next layout pass, because the text height
	 * changes. New sizes go to all eight text views and both WebViews, and they are saved through
	 * dataManager.
	 */
	private void applyLetterSize(){
		LogUtils.v("applyLetterSize - "+textSize);
		if( isLandscape() ) Tools.runAfterLayout(subtitleUI_landscape, () -> {
			layoutImages(null);
		});
		storyUI.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		subtitleUI.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeSubtitle);
		titleUI.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeTitle);
		pubDateUI.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizePubDate);
		storyUI_landscape.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		subtitleUI_landscape.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeSubtitle);
		titleUI_landscape.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeTitle);
		pubDateUI_landscape.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizePubDate);
		setHtmlTextZoom(storyHtmlUi_landscape, textSize);
		setHtmlTextZoom(storyHtmlUi, textSize);
		storyHtmlUi_landscape.requestLayout();
		dataManager.setFontSize(textSize, textSizeSubtitle, textSizeTitle, textSizePubDate);
	}


	private void setHtmlTextZoom(WebView webView, float textSize){
		float textSizePercent = textSize / 20; // text size 20 maps to 100% zoom
		// Example: a story size of 16 dp gives 0.8, which becomes 80%. The cast truncates, so 17.6
		// gives 88.
		int percent = (int) (textSizePercent * 100);
		webView.getSettings().setTextZoom(percent);
	}

	/**
	 * Returns only the portrait view's bitmap, or null when there is none or it is not a
	 * BitmapDrawable.
	 */
	public Bitmap  getArticleBitmap() {
		try { return ((BitmapDrawable) imgPortrait.getDrawable()).getBitmap();}
		catch ( Exception ex ){ return null; }
	}
	
	public void pressed_btCross(final View v) {
		this.finish();
	}
	/**
	 * Adds nothing to the default back behaviour.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * Shows the letter size popup just below the letter size button, 3 px down. Focus is set after
	 * showing, and update() applies it.
	 */
	public void pressed_btLetterSize(final View v) {
		
		LayoutInflater inflater = getLayoutInflater();
		View popupLetterSize = inflater.inflate(R.layout.popup_lettersize, null);
		
		final PopupWindow popup  =  new PopupWindow(this);
		popup.setContentView(popupLetterSize);
		popup.setWidth (LayoutParams.WRAP_CONTENT);
		popup.setHeight(LayoutParams.WRAP_CONTENT);		
		popup.showAsDropDown( findViewById(R.id.btLetterSize) , 0, 3);
		popup.setFocusable(true);
		popup.update();		
	}
	
	/**
	 * Sends the final reading time for the article shown, stops speech and saves settings, which
	 * include the font sizes. Errors are logged, and super.onDestroy always runs.
	 */
	@Override
	protected void onDestroy() {
		Log.d("ArticleView", "onDestroy()" );
		try {
			int readingSeconds  = (int)( (new Date().getTime() - startTime)/1000 ); 			
			GoogleAnalyticsUtils.sendArticleHit(this, currentArticle, readingSeconds);
			LogUtils.i("ArticleViewActivity.onDestroy called");
			stopText2SpeechUtil();
			dataManager.saveSettings();		
		} catch( Exception e ) { 
			LogUtils.e("Exception in ArticleViewActivity::onDestroy", e);
		}
		super.onDestroy();
	}		

	/**
	 * The last bitmap passed through layoutImages, reused by watchLandscapeOnce.
	 */
	Bitmap laidOutBitmap = null;
	/**
	 * Image view sizes for full-image mode. The value -1 means not measured yet, and each width is
	 * measured once and then kept.
	 */
	private int ivWidthLandscape = -1, ivHeightLandscape = -1;
	private int ivWidthPortrait = -1, ivHeightPortrait = -1;
	
	/**
	 * With no bitmap given, the portrait view's bitmap is used, and nothing happens when there is
	 * none. Views with zero height are skipped, since the size calculations divide by height.
	 * articleShowfullimage chooses between cropping and full display.
	 */
	public void  layoutImages(Bitmap result) {
		if(result == null) {
			result =  getArticleBitmap();
			if( result == null ) return;
		}
		ImageView ivPortrait = imgPortrait;
		ImageView ivLandscape = imgLandscape;		
		if( !dataManager.getConfig().articleShowfullimage ) {			
			if( ivPortrait != null && ivPortrait.getHeight() > 0 ) setImageBitmap(  ivPortrait , result);
			if( ivLandscape != null && ivLandscape.getHeight() > 0 ) setImageBitmap( ivLandscape, result);
		} else
		{
			if( ivPortrait != null && ivPortrait.getHeight() > 0 ) setFullImageBitmap(  ivPortrait , result, true);
			if( ivLandscape != null && ivLandscape.getHeight() > 0 ) setFullImageBitmap( ivLandscape, result, false);			
		}
		laidOutBitmap = result;
	}
	
	/**
	 * Crops the bitmap to the view's aspect ratio. For a wider view the top rows are kept: a
	 * 1000x500 bitmap in an 800x200 view keeps 1000*200/800 = 250 rows. For a narrower view a
	 * centred band is kept: in a 400x400 view the width is 500*400/400/2*2 = 500 and the offset is
	 * 250.
	 */
	public void setImageBitmap(ImageView iv, Bitmap result){
		double bitmapRatio = result.getWidth() * 1.0 / result.getHeight();
		int h = iv.getHeight();
		int w = iv.getWidth();
		if( w * 1.0 / h >= bitmapRatio ){			
			int newImgHeight = result.getWidth() * h / w;
			
			if( newImgHeight > result.getHeight() ) iv.setImageBitmap(result);
			else iv.setImageBitmap( Bitmap.createBitmap(result, 0, 0, result.getWidth(),  newImgHeight) );
		
		} else {
			int newImgWidth = result.getHeight() * w / h / 2 * 2;
			
			int delta =(result.getWidth()/2) - (newImgWidth/2);
			
			iv.setImageBitmap( Bitmap.createBitmap(result, delta, 0, newImgWidth,  result.getHeight()) );
		}
	}
	/**
	 * Resizes the view to show the whole bitmap at the dimen height. Example: in a 1000x400 view a
	 * 800x600 bitmap becomes 533 wide, with landscape side margins of 233. A 1600x400 bitmap fills
	 * the 1000 width at 250 high. In landscape the view's params must be RelativeLayout params.
	 */
	public void setFullImageBitmap(ImageView iv, Bitmap result, boolean portrait) {
		 						
		float bitmapRatio = result.getWidth()*1f/result.getHeight();
		if( ivWidthPortrait < 0 && portrait ) {
			ivWidthPortrait = iv.getWidth();
			ivHeightPortrait = (int) getResources().getDimension(R.dimen.article_image_height_p);			
		}
		if( ivWidthLandscape < 0 && !portrait ) {
			ivWidthLandscape = iv.getWidth();
			ivHeightLandscape = (int) getResources().getDimension(R.dimen.article_image_height_l);	
		}
		int viewWidth  = portrait ? ivWidthPortrait  : ivWidthLandscape;
		int viewHeight = portrait ? ivHeightPortrait : ivHeightLandscape;
		float viewRatio = viewWidth * 1f / viewHeight;

		if( viewRatio >= bitmapRatio ) { // fit to view height
			iv.getLayoutParams().height = viewHeight;			
			int newWidth = result.getWidth() * viewHeight/result.getHeight();
			iv.getLayoutParams().width = newWidth;								
			if( !portrait ){
				RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) iv.getLayoutParams();						
				int margin = (viewWidth - newWidth) / 2;			
				mlp.setMargins(margin, 5, margin, 0);
			}						
			iv.setScaleType( ScaleType.FIT_XY );			
			iv.setImageBitmap(result);
		} else {
			
			int newHeight = result.getHeight() * viewWidth/result.getWidth(); 
			iv.getLayoutParams().height = newHeight;
			iv.getLayoutParams().width = viewWidth;
			if( !portrait ){
				RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
				mlp.setMargins(0, 5, 0, 0);
			}						
			iv.setScaleType( ScaleType.FIT_XY );			
			iv.setImageBitmap(result);
			iv.requestLayout();
		}
	}

	/**
	 * Lets only the first configuration change start the delayed layout. One second later
	 * layoutImages runs on the UI thread with the last laid-out bitmap, or with the portrait
	 * bitmap when that is null.
	 */
	private boolean watchLandscapeWasCalled = false;
	public void watchLandscapeOnce(){
		if( watchLandscapeWasCalled ) return;
		watchLandscapeWasCalled = true;
		new Thread(() -> {
			CommonUtils.tryToSleep(1000);
			runOnUiThread(() -> { layoutImages(laidOutBitmap); }  );
		}).start();
		
	}
}
