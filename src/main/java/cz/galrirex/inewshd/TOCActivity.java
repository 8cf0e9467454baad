/*
 * Shows the table of contents as a full-screen panel that fades in over the main activity. The
 * user can filter it with a search text, and a row tap returns the chosen article and its
 * navigation list as the activity result. It depends on the static MainActivity.instance and its
 * DataSource, and finishes at once when either is missing. The list adapter is rebuilt by
 * accumulateTOCData on start, on each effective change of the search text, and when search is
 * closed. rowClicked reads the last search result from the same DataSource. Back key, outside tap
 * and row tap close through a fade-out that finishes the activity when it ends.
 */
package cz.galrirex.inewshd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.merge.MergeAdapter;

import de.zalrevex.inews.util.CommonUtils;
import de.zalrevex.inews.util.LogUtils;
import de.zalrevex.inews.util.MeteredPaywallUtil;

import inews.model.Box;
import inews.model.NewsSite;
import inews.model.Page;
import inews.model.QueryData;

import java.util.ArrayList;
import java.util.List;

public class TOCActivity extends Activity {

    private MainActivity mainact;
    private DataSource dataManager;
    MergeAdapter tocAdapter;
    ListView listview;

    private EditText searchText;
    /**
     * Query last used to build the adapter; compared against the new query to skip needless
     * rebuilds.
     */
    String lastSearchText = "";
    String searchQuery = "";
    private TextView tocHeaderText;

    protected void handleSearchTextChanged() {
        String st = searchText.getText().toString().trim();
        // Queries shorter than two characters count as empty and show the full TOC. The adapter is
        // rebuilt only when the query differs from the last one, ignoring case, so typing a first
        // letter after an empty query changes nothing.
        searchQuery = (st.length() <2)? "" : st;
        if (!searchQuery.equalsIgnoreCase(lastSearchText)) {
            String tocLabel = (MainActivity.TOC_LABEL_STR != null)? MainActivity.TOC_LABEL_STR : "Inhaltsverzeichnis";
            int bgColor= 0xdcdcdc;
            // Any failure reading the app configuration keeps the default background color.
            try { bgColor = mainact.getAppConf().toc.bgColor;} catch(Exception e) {}
            tocAdapter = dataManager.accumulateTOCData(this, bgColor, tocLabel, searchQuery);
            listview.setAdapter(tocAdapter);
            lastSearchText = searchQuery;
        }

    }


    public void searchIconPressed(View v) {
        if(searchText.getVisibility() == View.VISIBLE) {

            searchText.setVisibility(View.GONE);
            tocHeaderText.setVisibility(View.VISIBLE);

            // clear searchQuery so that the full TOC is shown again
            if(searchQuery.length() > 1) {
                // Both values are reset so that a later search for the same text rebuilds the
                // list.
                searchQuery="";
                lastSearchText = "";

                String tocLabel = (MainActivity.TOC_LABEL_STR != null) ? MainActivity.TOC_LABEL_STR : "Inhaltsverzeichnis";
                int bgColor = 0xdcdcdc;
                try {
                    bgColor = mainact.getAppConf().toc.bgColor;
                } catch (Exception e) {
                }
                // A null query builds the unfiltered table of contents.
                tocAdapter = dataManager.accumulateTOCData(this, bgColor, tocLabel, null);
                listview.setAdapter(tocAdapter);
            }
        } else {
            // Opening search only swaps the header for the field; the list changes once text is
            // typed.
            searchText.setVisibility(View.VISIBLE);
            tocHeaderText.setVisibility(View.GONE);
        }

    }



	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 
		 // The screen needs the main activity's data source; without it there is nothing to show.
		 if( MainActivity.instance == null || MainActivity.instance.getDataSource() == null ) {
			 finish();
			 return ;
		 }
		 
		 try {
			 
			 if( MainActivity.PHONE_LAYOUT) {
				 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			 } 
			 
			 mainact = MainActivity.instance;
			 dataManager = MainActivity.instance.getDataSource();
			 
			 setContentView(R.layout.tocpanel);

			 getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
			 
			 final String tocLabel = MainActivity.TOC_LABEL_STR != null ? MainActivity.TOC_LABEL_STR : this.getString(R.string.toclabel);
			 int bgColor = 0xdcdcdc;
			 int divColor = 0xffbbbbbb;
			 try { 
				 bgColor = mainact.getAppConf().toc.bgColor;
				 // A divider color of 0 in the configuration keeps the default.
				 divColor = mainact.getAppConf().toc.divColor!=0?mainact.getAppConf().toc.divColor:divColor;
			 } catch(Exception e) {}
			 
			 
			 final View mainPanel = findViewById(R.id.toc_root);

		     Animation.AnimationListener listener = new Animation.AnimationListener() {

		    	@Override
				public void onAnimationStart(Animation anim) {
		    		mainPanel.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation anim) {
				}

				@Override
				public void onAnimationEnd(Animation anim) {
					mainPanel.setAlpha(1f);

					
				}

				public void onAnimationCancel(Animation anim) {
				}
		         
		     };
		     
		     View toc_top = findViewById(R.id.toc_panel_top);
			 toc_top.setBackgroundColor(bgColor);
		     
 		     // The panel starts hidden. 200 ms later, a 900 ms fade from near-transparent to
 		     // opaque starts, and its listener makes the panel visible when it begins;
 		     // setFillAfter keeps the final alpha.
 		     mainPanel.setVisibility(View.INVISIBLE);
		     mainPanel.setAlpha(1f);
		    
		     
		     mainPanel.postDelayed(
		 			new Runnable() {
		 				   public void run() {

		 					  try {
		     		      
								    
							     AlphaAnimation animation = new AlphaAnimation(0.01f, 1f);
							     animation.setDuration(900);
							     animation.setStartOffset(0);
							     animation.setFillAfter(true);
								 animation.setAnimationListener(listener);
							     mainPanel.startAnimation(animation);
						     
		 					  } catch(Throwable e) {
					    			Log.e("TOCActivity::animate TOC", e.getMessage(), e );
		 					  }
		 					  
		 					  }
		 				 },
		 				 200
		 			);

		     
			 
			 View tocPanel = findViewById(R.id.toc_panel);
			 
			 if( !MainActivity.tocSearch ) {   // search disabled: hide the search controls
				 
				 findViewById(R.id.searchText).setVisibility(View.GONE);
				 findViewById(R.id.searchIcon).setVisibility(View.GONE);
			 }
			 
			 tocPanel.setBackgroundColor(bgColor);
			
			 ((TextView) findViewById(R.id.toc_header_text)).setText(tocLabel);
			 // The first build, without a query, shows the full table of contents.
			 tocAdapter = dataManager.accumulateTOCData(this, bgColor, tocLabel, null);

			 listview = (ListView) findViewById(R.id.toc_list);
			 listview.setAdapter(tocAdapter);
			 listview.setDivider(new ColorDrawable(divColor));
			 listview.setDividerHeight(1);


		 } catch(Exception e) {
			 // Any setup failure closes the screen instead of leaving a partial panel.
			 LogUtils.e("Exception in onCreate", e);
			 finish();
			 return ;
		 }
		 
		 try {
		 
			 // The header and search field are looked up here because searchIconPressed and
			 // handleSearchTextChanged use them.
			 tocHeaderText = (TextView) findViewById(R.id.toc_header_text);
			 searchText = (EditText) findViewById(R.id.searchText);

			searchText.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable editable) {

					// Each edit re-evaluates the query; handleSearchTextChanged decides whether
					// the list must change.
					handleSearchTextChanged();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }

			 });
			
			 searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
		            // Losing focus hides the soft keyboard.
		            if(!hasFocus) {
						 try {
							 InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							 imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
						 } catch(Exception e) {}
		            }
				} 
				 
			 });
		 } catch(Exception e) {
		 }
	 }
	 
	@Override
	protected void onResume() {
		
		super.onResume(); 
		// Phones stay in portrait. On tablets, with auto-rotate off the current orientation is
		// locked; otherwise the system chooses.
		if( MainActivity.PHONE_LAYOUT) {
			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			
			if(Settings.System.getInt(getContentResolver(),
			Settings.System.ACCELEROMETER_ROTATION, 0) != 1){
				//if auto-rotate is off, keep the current orientation
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			  } else {
				//if auto-rotate is on, let the system decide
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			  }
		}
	}
	 
	 
	 /**
	  * Fades the panel out over 600 ms after a 100 ms delay and finishes only when the animation
	  * ends, so a result set before the call is delivered with the close.
	  */
	 private void closeMe() {
		 final View mainPanel = findViewById(R.id.toc_root);
		 Animation.AnimationListener listener = new Animation.AnimationListener() {

		    	@Override
				public void onAnimationStart(Animation anim) {
		    		mainPanel.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation anim) {
				}

				@Override
				public void onAnimationEnd(Animation anim) {
					mainPanel.setAlpha(0f);
					finish();
					
				}

			};
		     
		    mainPanel.setVisibility(View.INVISIBLE);
		     mainPanel.setAlpha(1f);
		    
		     
		    mainPanel.postDelayed(
		 			new Runnable() {
		 				   public void run() {

		 					  try {
		     		      
								    
							     AlphaAnimation animation = new AlphaAnimation(1f, 0f);
							     animation.setDuration(600);
							     animation.setStartOffset(0);
							     animation.setFillAfter(true);
								 animation.setAnimationListener(listener);
							     mainPanel.startAnimation(animation);
						     
		 					  } catch(Throwable e) {
					    			Log.e("TOCActivity::animate TOC", e.getMessage(), e );
		 					  }
		 					  
		 					  }
		 				 },
		 				 100
		 			);

	 }
	 
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	   
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	            // Only the first back event closes; repeats from a held key go to the default
	            // handling.
	            if (event.getRepeatCount() == 0) {
	            	closeMe();
	                return true;
	            }
	    }

	     return super.onKeyDown(keyCode, event);
	 }

	 public void outsideClicked(View v) {
		 closeMe();
	 }
	 
	 /**
	  * Only rows tagged with QueryData are articles; taps on other rows are ignored.
	  */
	 public void rowClicked(View view) {
		 
		 if( view.getTag() instanceof QueryData) {
			 
			 
			 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			 
			 NewsSite site = dataManager.getSite();
			 
			 QueryData qd = (QueryData) view.getTag();
			 List<Box> boxlist = dataManager.getLastTocSearchResult();
			 // The page comes from the article's referenced page name when set, otherwise from the
			 // navigation data for the query. It is then switched to its variant for the current
			 // orientation.
			 Page page = CommonUtils.notEmpty(qd.refPage) ? site.getPage(qd.refPage, false, true) : null;
			 
			 if( page == null ) {
				 page = dataManager.getNavArrFor(qd);
			 }
			 
			 mainact.isLandscape();
			 
			 if(page != null) {
				 page = dataManager.findCorrectOrientation(page, false);
			 }
			 
			 // Paid pages check access. With none, the user is asked for paid content; with
			 // register, the screen just closes. Both finish without setting a result.
			 if( page != null && page.mPaidContent != Page.PaidConentType._false ) {
					MeteredPaywallUtil.DynamicContentAccess access = mainact.isDynamicContentAvailable(true, qd);
					if ( access == MeteredPaywallUtil.DynamicContentAccess.no ) {
						mainact.askPaidContent();
						finish();
						return;
					} else if (access == MeteredPaywallUtil.DynamicContentAccess.register) {
						finish();
						return;
					}
				}
			 
			 if ( CommonUtils.notEmpty(boxlist) ) {
				 // without access to paid content, keep only the free articles
				 MeteredPaywallUtil.DynamicContentAccess access = mainact.isDynamicContentAvailable(true, qd);
				 // Without paid access, the search result keeps only boxes whose page is free;
				 // boxes with no page are dropped as well.
				 if ( access == MeteredPaywallUtil.DynamicContentAccess.register || access == MeteredPaywallUtil.DynamicContentAccess.no ) {
					 List<Box> filteredBoxList = new ArrayList<Box>();
					 for (Box b : boxlist) {
						 Page p = dataManager.getNavArrFor(b.boxData);
						 if (p != null && p.mPaidContent == Page.PaidConentType._false) {
							 filteredBoxList.add(b);
						 }
					 }
					 boxlist = filteredBoxList;
				 }
			 }
			 
			 Intent returnIntent = new Intent();
			 
			 if (CommonUtils.notEmpty(boxlist)) {				 
				int MAX_BOX_LIST_SIZE = getResources().getInteger(R.integer.toc_search_max_numbers_to_show);
				
				// Long lists are cut to the configured maximum, with the tapped article first.
				// With a maximum of 3 and boxes A, B, C, D (tapped), E: A, B and C are added, D
				// goes to the front, E is skipped, and the entry at index 3 is removed, leaving D,
				// A, B.
				if (boxlist.size() > MAX_BOX_LIST_SIZE) {	 
					List<Box> subList = new ArrayList<Box>();
	
					for (Box box : boxlist) {
						
						// The box is matched by identity with the tapped QueryData.
						if (box.boxData == qd) { 
							subList.add(0, box);
						} else if (subList.size() < MAX_BOX_LIST_SIZE) { 
							subList.add(box);
						} 
					}
					
					
					if (subList.size() > MAX_BOX_LIST_SIZE) { 
						subList.remove(MAX_BOX_LIST_SIZE); 
					}
					
					Toast.makeText(this, String.format(getResources().getString(R.string.msgArticleNumberLimited), MAX_BOX_LIST_SIZE), Toast.LENGTH_SHORT).show();
					
					boxlist = subList; 

				 }
			
				Helper.setNavArr(returnIntent, boxlist);
				
			 } else if( page != null ) {
				 // Without search results, the navigation list is built from the boxes of the
				 // resolved page.
				 Helper.setNavArr(returnIntent, Helper.getBoxArrayForPage(dataManager, page, MainActivity.PHONE_LAYOUT));
			 }

			 // Result extras are the story URL, the article ID, and the pc flag, which is set only
			 // when the metered paywall model is off.
			 returnIntent.putExtra("u", qd.storyURL);
			 returnIntent.putExtra("ai", qd.getArticleID());
			 if (!MeteredPaywallUtil.meteredPaywallConfigData.metered_paywall_model) {
				 returnIntent.putExtra("pc", true);
			 }
			 setResult(RESULT_OK,returnIntent);					
			 closeMe();
		 }
		 
	 }
	 
	public void clicked_close_toc(View x) {
		 // Closes at once, without the fade-out animation.
		 finish();
	 }

		boolean isEmpty(String str) {
		return (str == null || str.length() == 0);
	}
	
	boolean isLandscape() {
	    // Landscape means the default display is wider than it is tall.
	    Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		
		return (width > height);
	}

	 @Override
     public void onConfigurationChanged(Configuration newConfig) {
         super.onConfigurationChanged(newConfig);
   
     }
	
}
