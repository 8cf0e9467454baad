/*
 * Shows a web page in a full-window popup, taking the URL from the intent action, and turns what
 * the page does into app state. Extras pick one of two WebViewClients: a purchase or registration
 * client that matches URLs against the metered paywall config and reports results to MainActivity,
 * or a shop client that starts the trial period when a page reports success. The activity depends
 * on the static MainActivity.instance and its DataSource, which must already exist when onCreate
 * runs. Background threads query GlobalPurchaseUtil and go back to the UI thread for UI work, and
 * run() resizes the window after configuration changes.
 */
package cz.galrirex.inewshd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import de.zalrevex.inews.billing.google.api5.Base64;
import de.zalrevex.inews.billing.google.api5.Base64DecoderException;
import de.zalrevex.inews.util.CommonUtils;
import de.zalrevex.inews.util.GlobalPurchaseUtil;
import de.zalrevex.inews.util.GoogleAnalyticsUtils;
import de.zalrevex.inews.util.LogUtils;
import de.zalrevex.inews.util.MeteredPaywallUtil;

import java.util.Locale;

/**
 * Implements Runnable so that it can post itself to the WebView and recompute the window size
 * after a rotation.
 */
public class WebViewIPaperSelectActivity extends Activity implements Runnable
{
	/**
	 * Intent extra keys. Most are only checked with hasExtra, so their values are ignored;
	 * EXTRA_BOOL_DIRECT and EXTRA_MARGIN_DP are the ones whose values are read.
	 */
	public static final String EXTRA_BOOL_DIRECT = "directLoad";
	public static final String EXTRA_BOOL_NAVIGATION = "navigation";
	public static final String EXTRA_PURCHASE_FORM = "PURCHASE";
	public static final String EXTRA_MARGIN_DP = "m";
	public static final String EXTRA_EXTERN_PURCHASE_FORM = "EXTERN_PURCHASE";

	private WebView webview;
	private DataSource dataManager;
	private MainActivity mainact;
	/**
	 * Content size in pixels for portrait and landscape, read by run(); onCreate sets all four to
	 * 0.
	 */
	private int desiredW,desiredH,desiredW_land,desiredH_land;
	
	/**
	 * Counts pages loaded or finished: onCreate adds one for the initial direct load, and every
	 * onPageFinished of the purchase client adds one.
	 */
	private int loadCount = 0;
	
    ImageView btBack,btForward;
    
    /**
     * Compares the default display's raw width and height rather than the configuration
     * orientation, so a square display counts as portrait.
     */
    boolean isLandscape()
    {
		Display display = getWindowManager().getDefaultDisplay(); 
		return (display.getWidth() > display.getHeight());
    }
    
    /**
     * Click handler, presumably bound by name from the layout XML; closing the popup gives no
     * result to MainActivity.
     */
    public void pressed_btCross(View v)
    {
    	finish();    	
    }

	/**
	 * Alpha 255 makes the two buttons fully opaque; visibility is not changed, so buttons hidden
	 * with GONE in onCreate stay hidden.
	 */
	private void showNavButtons()
	{
        btBack.setAlpha(255);
        btForward.setAlpha(255);
	}

    public void pressed_letterSizeMinus(View v)
    {
    	
    }

    public void pressed_letterSizePlus(View v)
    {
    	
    }
    
    /**
     * Runs a script in the current page instead of navigating forward.
     */
    public void pressed_btForward(View v)
    {
    	webview.loadUrl( "javascript:showText('Geht das?')" );        
    }

    public void pressed_btBack(View v)
    {
    	// Does nothing when there is no history, but the buttons are still made opaque.
    	if (webview.canGoBack())
    		webview.goBack();
    	showNavButtons();
    }

	@Override
	protected void onResume()
	{
		// Repeats the orientation choice from onCreate, so returning to the activity locks it
		// again: phones always get portrait, and tablets without system auto-rotate get their
		// current orientation.
		if (MainActivity.PHONE_LAYOUT)
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else {
	        if ((android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) == 1))
	            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); // v systemu povolena rotace
	        else {
		        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
					setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		        else
					setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        }
		}
		
		super.onResume();
	}

	@SuppressLint("SetJavaScriptEnabled") @Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

	    // Exits before setContentView when the shared MainActivity state is missing, for example
	    // after the process was recreated; the rest of onCreate depends on mainact and
	    // dataManager.
	    if (MainActivity.instance == null || MainActivity.instance.getDataSource() == null) {
	        finish();
	        return;
	    }        
	    
		if (MainActivity.PHONE_LAYOUT)
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else {
	        if ((android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) == 1))
	            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); // v systemu povolena rotace
	        else {
		        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
					setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		        else
					setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        }
		}
		
		mainact = MainActivity.instance;
		dataManager = MainActivity.instance.getDataSource();

	    setContentView(R.layout.activity_webview_popup);
	    
	    MainActivity.buildInfo.applyCorners(mainact, findViewById(R.id.imageView00));
	    
	    desiredW = 0;
	    desiredH = 0;
	    desiredW_land = 0;
	    desiredH_land = 0;
			    
        Intent myIntent = getIntent();
        
        if (myIntent.hasExtra(EXTRA_MARGIN_DP)) {
        	// The extra is in dp and is scaled by the screen density; for example, 10 dp at
        	// pixelDensity 2.0 gives 20 px of padding on every side.
        	int marginPx = (int)(myIntent.getIntExtra(EXTRA_MARGIN_DP, 10) * MainActivity.pixelDensity);
        	findViewById(R.id.popup_root_panel).setPadding(marginPx, marginPx, marginPx, marginPx);
        }
        
        // Starts at full window size; only run() later shrinks the window to the desired size.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The intent action carries the URL to load
        String action = getIntent().getAction();

        webview = (WebView) findViewById(R.id.webview_act_webview);
        btBack = (ImageView) findViewById(R.id.btBack);
        btForward = (ImageView) findViewById(R.id.btForward);
        
        // Only the presence of the extra matters; without it both navigation buttons are removed
        // from the layout.
        if (myIntent.hasExtra(EXTRA_BOOL_NAVIGATION))
            showNavButtons();
        else {
            btBack.setVisibility(View.GONE);
            btForward.setVisibility(View.GONE);
        }
        
        
        // The page can call showToast through the global JavaScript object "Android".
        webview.addJavascriptInterface(new WebAppInterface(this), "Android");
        
		// Enable Javascript
		   WebSettings webSettings = webview.getSettings();
		   webSettings.setJavaScriptEnabled(true);
		   webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		   
		   webSettings.setAllowFileAccess(true);
		   webSettings.setAllowContentAccess(true);
		   webSettings.setBlockNetworkLoads(false);

		   webSettings.setSupportMultipleWindows(true);

		   // Either purchase extra picks the registration client; otherwise the shop client is
		   // used.
		   if (getIntent().hasExtra(EXTRA_PURCHASE_FORM) || getIntent().hasExtra(EXTRA_EXTERN_PURCHASE_FORM))
		   {
			   // Registration for IPAPER subscription
			   webview.setWebViewClient(new WebViewClient()
			   {
				    @Override
				    public boolean shouldOverrideUrlLoading(WebView view, String url)
				    {
				    	LogUtils.d(url);
				    	
				    	// A URL containing this marker counts as a cancel: MainActivity is told
				    	// the login failed.
				    	if (url.indexOf("Abbrechen=Abbrechen") != -1) {
				    		mainact.notifyAboLoginFinished(false);
					        finish();
				    	}
				    	else if (url.matches(MeteredPaywallUtil.meteredPaywallConfigData.checkUrl)) {
				    		// uspesna registrace
				    		mainact.notifyAboLoginFinished(true);
				    		MeteredPaywallUtil.setRegistered(mainact, true);
				    		finish();
				    	} else {
				    		// Every other URL is loaded in this same WebView, and true stops the
				    		// system from opening it elsewhere.
				    		view.loadUrl(url);
				    		return true;
				    	}
				    	// Reached only after the cancel or success branch; the base class then
				    	// lets the WebView load the URL while the activity finishes.
				    	return super.shouldOverrideUrlLoading(view, url);
				    }
				    
				    @Override
				    public void onPageFinished(WebView view, String url)
				    {
				    	// With a direct initial load, loadCount is 1 when the first page finishes,
				    	// so these checks start from the second finished page and only for the
				    	// external purchase form.
				    	if (loadCount > 1  && getIntent().hasExtra(EXTRA_EXTERN_PURCHASE_FORM)) {
					    	if (url.matches(MeteredPaywallUtil.meteredPaywallConfigData.checkUrl)) {
					    		// automatic IPaper registration
					    		new Thread(new Runnable() {
					    			@Override
					    			public void run() {
					    				// Polls up to five times, one second apart, because the
					    				// purchase service may not yet know the device; the first
					    				// non-null result ends the loop.
					    				for (int i = 0; i < 5; i++) {
					    					CommonUtils.tryToSleep(1000);
					    					// read user data from VN
					    					GlobalPurchaseUtil.GlobalPurchaseUserData data = GlobalPurchaseUtil.getUserDataForDeviceId(MainActivity.getDeviceID().toUpperCase(Locale.getDefault()));
					    					if (data != null) {
					    						// login to VN
					    		        		GlobalPurchaseUtil.userLogin(data.subscriberNo, data.password);
					    		        		// Marks the user registered, then logs in with the
					    		        		// stored credentials and records the sign-in, all on
					    		        		// the background thread.
					    		        		MeteredPaywallUtil.setRegistered(mainact, true);
					    		        		GoogleAnalyticsUtils.onUserSignIn(WebViewIPaperSelectActivity.this, data.userName);
					    		                
					    		        		// Reloading subscriptions, the toast and finish()
					    		        		// run on the UI thread.
					    		        		runOnUiThread(new Runnable() {
						    		                    @Override
						    		                    public void run() {
						    		                        // check user rights and block or unblock controlls
						    		                    	GlobalPurchaseUtil.reloadSubscriptions();
					    		        	                Toast.makeText(WebViewIPaperSelectActivity.this, "Registration successfull", Toast.LENGTH_LONG).show();
					    					    	        finish();
						    		                    }
						    		                });
					    						break;
					    					}
					    				}
					    			}
					    		}).start();
					    	} else if (url.matches(MeteredPaywallUtil.meteredPaywallConfigData.checkurl_login)) {
					            // login screen - after login from password
					            final String email = (getUser(url) + "&").split("&", 3)[1]; // "<id>&<e-mail>"; garbled params give "" // todo check valid email format
					            // Looks up the user by the e-mail taken from the second '&' field
					            // of the decoded params; the network call runs off the UI thread.
					            new Thread(new Runnable() {
									@Override
									public void run() {
										GlobalPurchaseUtil.GlobalPurchaseUserData data = GlobalPurchaseUtil.getUserData(email);
			    			            if (data != null && CommonUtils.notEmpty(data.subscriberNo)) { // null: unknown e-mail or failed request
			    			            	MeteredPaywallUtil.setRegistered(MainActivity.instance, true);
			    			            	GoogleAnalyticsUtils.onUserSignIn(MainActivity.instance, data.userName);
			    			            	GlobalPurchaseUtil.reloadSubscriptions();
				                            WebViewIPaperSelectActivity.this.runOnUiThread(new Runnable() {
				                                @Override
				                                public void run() {
				                                    mainact.notifyAboLoginFinished(true);
				                                }
				                            });
				                            // Reached only when a subscriber number was found;
				                            // otherwise the activity stays open on the login page.
				                            finish();
			    			            }
									}
								}).start();						            
					            
					        }
				    	}
				    	// Counted after the checks, so a page sees the count of pages finished
				    	// before it.
				    	loadCount++;
				        super.onPageFinished(view, url);
				    }

			   }); 
		   } else {
			   // jen Web SHOP
			   webview.setWebViewClient(new MyWebViewClient());
		   }

        // If the action is an http URL and direct load is requested, load it
        // into the WebView.
        if (action.startsWith("http://") && getIntent().getBooleanExtra(EXTRA_BOOL_DIRECT, false)) {
            // Only http URLs are loaded here; an intent without the direct flag shows an empty
            // WebView.
            webview.loadUrl(action);
            loadCount++;
        }
	}
	
	/**
	 * Extract user login data from the Base64 encoded "params" value of the URL
	 * @param responseUrl URL carrying the "params" query value
	 * @return decoded params value, or null if decoding fails
	 */
	public static String getUser(String responseUrl)
	{
		// Example: for "...?params=<b64>&x=1", the substring from "params=" is "params=<b64>&x=1",
		// it is cut at '&' to "params=<b64>", and the text after the first '=' is "<b64>".
		int paramsIndex = responseUrl.indexOf("params=");
		String encodedData = responseUrl.substring(paramsIndex);
		
		// A value with no '&' after it runs to the end of the URL.
		int endIndex = encodedData.indexOf("&");
		if (endIndex > 0)
			encodedData = encodedData.substring(0, endIndex);
		
		int equalsIndex = encodedData.indexOf('=');
		encodedData = encodedData.substring(equalsIndex + 1);
		
		try {
			// Decodes the bytes with the platform default charset.
			byte[]data = Base64.decode(encodedData);
			return new String(data);
		} catch (Base64DecoderException e) {
			LogUtils.e(e);
			return null;
		}
	}
	
	/**
	 * Simple WebViewClient to process WebView events (to handle all URL events in the same webview)
	 *
	 */
	private class MyWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        // All links stay inside this WebView instead of opening an external browser.
	        view.loadUrl(url);
	        return true;
	    }
	    @Override
		public void onPageFinished(WebView view, String url) {
	    	super.onPageFinished(view, url);
			// Sets both navigation buttons to full opacity after every page.
			showNavButtons();
			
			// Any finished URL containing "state=ok" starts the trial period and closes the popup,
			// whichever page it came from.
			if (url.indexOf("state=ok") >= 0) {
				mainact.registerForTrialPeriod();
		        finish();
			}
		}
	}	

	/**
	 * Javascript interface exposed to the page as "Android".
	 */
	public class WebAppInterface {
	    /**
	     * The activity is passed in as the context, so toasts come from the popup.
	     */
	    Context mContext;

	    /** Instantiate the interface and set the context */
	    WebAppInterface(Context c) {
	        mContext = c;
	    }

	    /** Show a toast from the web page */
	    @SuppressWarnings("unused")
		public void showToast(String toast) {
	        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	    }
	}

	@Override
	public void run()
	{
		// Keeps the current window size unless both portrait dimensions are positive.
		if (desiredW <= 0 || desiredH <= 0)
			return;
		
		int w = desiredW;
		int h = desiredH;
		
		// In landscape the landscape pair is used and is not checked again, so zero values there
		// still go through the rest of the sizing.
		if (isLandscape()) {
			w = desiredW_land;
			h = desiredH_land;
		}
		
		Resources res = getResources();
		// Adds padding on both sides horizontally; the height also includes the close bar.
		// Example: window_padding 8, inner padding 4 and close bar 40 give pad 24 and pad_h 64, so
		// 400x300 becomes 424x364.
		int pad =  		
				res.getDimensionPixelSize(R.dimen.window_padding) * 2 +
				res.getDimensionPixelSize(R.dimen.window_inner_padding) * 2;
		int pad_h =  		
				res.getDimensionPixelSize(R.dimen.window_padding) * 2 +
				res.getDimensionPixelSize(R.dimen.window_inner_padding) * 2 +
		        res.getDimensionPixelSize(R.dimen.popup_closebar_h);

		w += pad;
		h += pad_h;
		
		// Tablets get 10% more space, truncated by the int cast: 424x364 becomes 466x400.
		if (!MainActivity.PHONE_LAYOUT) {
			w = (int)(w * 1.1f);
			h = (int)(h * 1.1f);
		}
		
		Display display = getWindowManager().getDefaultDisplay(); 
		// Clamped to the display so the popup never extends past the screen.
		w = Math.min(w, display.getWidth());
		h = Math.min(h, display.getHeight());
		
		LogUtils.d("WEBVIEW DESIRED = " + w + "x" + h);
		getWindow().setLayout(w, h);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// The 250 ms delay lets the new configuration settle, so isLandscape() in run() sees the
		// rotated display.
		super.onConfigurationChanged(newConfig);

		// set my desired dimensions
		if (desiredW > 0 && desiredH > 0)
			webview.postDelayed(this, 250);
	}

	/**
	 * The lifecycle overrides below only call the superclass.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
