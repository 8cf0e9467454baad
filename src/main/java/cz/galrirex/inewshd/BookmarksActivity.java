/*
 * Shows the bookmarked articles as a list read from MainActivity's shared data source, and
 * finishes at once if MainActivity or its data source is missing. The list adapter is also
 * published in mainact.favoritesAdapter, which is cleared when the list is empty and on destroy.
 * Tapping a row opens ArticleViewActivity with that article's ID and the IDs of all listed
 * articles. Long-pressing a row asks whether to remove the bookmark, then removes it from the data
 * source and the list.
 */
package cz.galrirex.inewshd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.zalrevex.inews.util.ImageUtils;
import de.zalrevex.inews.util.LogUtils;

import inews.model.QueryData;
import inews.model.SavedArticleInfo;

import java.util.List;

import org.json.JSONArray;

/**
 * View pro zobrazeni polozek v "oblibenych".
 * */
public class BookmarksActivity extends Activity 
{
	/**
	 * Both are taken from MainActivity.instance in onCreate and stay null if the activity finishes
	 * early.
	 */
	private MainActivity mainact;
	private DataSource dataSource;
	
	/**
	 * Read from a resource and passed to the SavedArticleInfo title and summary helpers for every
	 * row.
	 */
	private int replace_bookmark_title = 0;
	
	/**
	 * Static, so it is decoded once and shared by every instance of this activity.
	 */
	private static Bitmap bmNoArticleImage;
	
	private FavoriteArticlesAdapter favoritesAdapter;
	
		
	@Override
	public void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
		if( MainActivity.instance != null ){
			 if( MainActivity.instance.getDataSource() != null ){
			    try {
					// The phone layout is locked to portrait; a RuntimeException from the request
					// is only printed.
					if ( MainActivity.PHONE_LAYOUT ) setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
				} catch ( RuntimeException e ) { e.printStackTrace(); } 
			    
			    	if( bmNoArticleImage == null ) bmNoArticleImage = BitmapFactory.decodeResource( getResources(), R.drawable.bookmark_no_image_icon );
					replace_bookmark_title = getResources().getInteger( R.integer.replace_bookmark_title );
					mainact = MainActivity.instance;
					dataSource = MainActivity.instance.getDataSource();
			
					setContentView( R.layout.activity_bookmarks );
					getWindow().setLayout( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

					MainActivity.buildInfo.applyCorners( mainact, findViewById( R.id.imageView00) );
					
					// Cleared before filling, so no older adapter stays published if the list is
					// empty or loading throws.
					mainact.favoritesAdapter = null;
					fillFavoriteArticlesList();
			    } else finish();
		} else finish();
	}
	

	@Override
	protected void onResume()
	{
		super.onResume();
		// nastaveni orientace
		try {
			if ( MainActivity.PHONE_LAYOUT ) setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
			else
			{
	        	// On tablets with system autorotate off (a missing setting reads as 0), the screen
	        	// is locked to its current orientation; otherwise the orientation is left
	        	// unspecified.
	        	if ( Settings.System.getInt( getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0 ) != 1 )
	        	{  // autorotate off
					if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
						setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
					else setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
	        	} else setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );
			}
		} catch ( RuntimeException e ) { e.printStackTrace(); }
	}
	
	
	/**
	 * Naplneni seznamu polozek.
	 * */
	private void fillFavoriteArticlesList()
	{
		try
		{
			List<SavedArticleInfo> artInfoList = dataSource.getSavedArticleList();
			
			final ListView lv = (ListView) findViewById( R.id.favoritesListView );
			final View emptyText = findViewById( R.id.favorites_empty_text );
			
			// Empty list: both views are hidden, then after 350 ms the empty text appears with a
			// 500 ms fade from alpha 0 to 1.
			if( artInfoList.size() == 0 )
			{
				lv.setVisibility( View.GONE );
				emptyText.setVisibility( View.GONE );
				emptyText.postDelayed( new Runnable() {
					@Override
					public void run() {
						emptyText.setVisibility( View.VISIBLE );
						AlphaAnimation anim = new AlphaAnimation( 0.0f, 1.0f );
						anim.setDuration( 500 );
						emptyText.startAnimation( anim );
					}
				}, 350 );
				
				mainact.favoritesAdapter = null;
			}
			else
			{
				lv.setVisibility( View.VISIBLE );
				emptyText.setVisibility( View.GONE );
				FavoriteArticlesAdapter faa = new FavoriteArticlesAdapter( this, artInfoList );
				lv.setAdapter( faa );
				favoritesAdapter = faa;
				mainact.favoritesAdapter = favoritesAdapter;
			}
		} catch ( Exception e ) { LogUtils.e( e ); }
	}
	
	
	public void setImageBitmap( ImageView img, Bitmap bmp ) 
	{
		ImageUtils.fitImageBitmap( img,  bmp);
	}

	@Override
	public void onConfigurationChanged( Configuration config )
	{
		super.onConfigurationChanged( config );
	}
	
	// === onClick === 
	public void pressed_btCross( View source ){ finish(); }	
	
	public void pressed_favoriteArticleRow( View source ){
		// Rows tagged with a QueryData only show a notice and open nothing.
		if ( source.getTag() instanceof QueryData ) {
			mainact.notifyUser("Not implemented yet");
			return;
		} 
		
		SavedArticleInfo sai = (SavedArticleInfo) source.getTag();
		// If the row itself has no tag, the parent's tag is used; if that cast fails, the tap is
		// ignored.
		if ( sai == null ) try {
			sai = ((SavedArticleInfo)((View) source.getParent()).getTag());
		} catch ( Exception e ){
			return;
		}
		if ( sai != null ){
			Intent i = new Intent();
			i.putExtra( "sai", sai.articleID );
			// Besides "sai", "na" carries the IDs of all listed articles as a JSON array string in
			// list order, so two bookmarks give a two-element array. If building it throws, "na"
			// is left out but the article still opens.
			try {
				JSONArray articleIds = new JSONArray();
				for( SavedArticleInfo a : favoritesAdapter.objs ) {
					articleIds.put( a.articleID );
				}
				i.putExtra( "na", articleIds.toString() );
			} catch ( Exception e ) {
			}
			
			/* start article activity */
			i.putExtra("pc", true);
			i.setClass( this, ArticleViewActivity.class );
			startActivity( i );
		}
	}
	// === onClick === 
		
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() 
	{
		try{ 
			// Guarded because mainact is null when onCreate finished early; the exception is
			// logged and destruction continues.
			mainact.favoritesAdapter = null;			
		} catch ( Exception e ) { LogUtils.e("Exception in BookmarksActivity::onDestroy", e); }
		super.onDestroy();
	}
	
	
	/**
	 * objs is the same list given to ArrayAdapter, so removing from it changes the adapter's count
	 * once notifyDataSetChanged is called.
	 */
	class FavoriteArticlesAdapter extends ArrayAdapter<SavedArticleInfo>{
		public List<SavedArticleInfo> objs;
		
		public FavoriteArticlesAdapter(Context context, List<SavedArticleInfo> objects  ) {
			super(context, R.layout.row_fav_article, 0, objects );
			objs = objects;
		}
		
		@Override
		public View getView( int position, View convertView, ViewGroup parent ) 
		{
			View vi = convertView;
			// Only newly inflated rows apply the show_bookmark_body setting; recycled rows keep
			// the perex visibility they already had.
			if ( vi == null )
			{
				vi = getLayoutInflater().inflate( R.layout.row_fav_article, parent, false );
				int show = getResources().getInteger( R.integer.show_bookmark_body );
				if( show == 0 ) vi.findViewById( R.id.row_perex ).setVisibility( View.GONE );
			}
		
			SavedArticleInfo info = objs.get( position );

			// pubdate
			TextView pubdate = (TextView) vi.findViewById( R.id.row_pubdate );
			// The date is shown only when a publication date format is configured and the stored
			// date is positive.
			if ( mainact.getAppConf().sdf_publication_date != null && info.articleDate > 0 ) {
				pubdate.setText( mainact.getAppConf().sdf_publication_date.format( info.articleDate ) );
				// a recycled row may have the date hidden
				pubdate.setVisibility( View.VISIBLE );
			}
			else pubdate.setVisibility( View.GONE );
			
			String title = SavedArticleInfo.getArticleTitle( info, replace_bookmark_title  );
			String excerpt = SavedArticleInfo.getArticleSummary( info,  replace_bookmark_title );

			TextView text;
			text = (TextView) vi.findViewById( R.id.row_title );
			text.setText( title.trim() );

			// Set again on every getView, so a recycled row's listener refers to the article now
			// shown in it.
			vi.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick( View v ){
					AlertDialog.Builder builder = new AlertDialog.Builder( BookmarksActivity.this );
					builder
						.setMessage( R.string.bookmark_remove_q )
						.setCancelable( true )
						.setPositiveButton( BookmarksActivity.this.getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int id ) {
								dialog.dismiss();
								// Removes the bookmark from storage first, then from the list,
								// then refreshes the rows and the content view.
								dataSource.removeFromSaved( info.articleID );
								objs.remove( info );
								notifyDataSetChanged();
								findViewById(android.R.id.content).invalidate();
							}
						})
						.setNegativeButton( BookmarksActivity.this.getString(R.string.no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int id ) {
								dialog.cancel();
							}
						});
					builder.create().show();
					return true;
				}
			});
			vi.setTag( info );
			
			// perex (podtitulek)
			text = (TextView) vi.findViewById( R.id.row_perex );
			// Only "&amp;" is unescaped in the excerpt. Other entities stay as they are.
			text.setText( excerpt.replaceAll( "&amp;", "&" ).trim() );
			
			final ImageView img =  (ImageView) vi.findViewById( R.id.row_image );
			String imgU = info.imageurl;
			// A bitmap cached under the feed key is used only if it has a positive width and
			// height. Otherwise an ImageLoadingTask gets the image URL and the feed key, plus the
			// bitmap cached under the other key.
			if ( imgU != null && imgU.length() > 0 )
			{
				Bitmap loadedBM = null;
				String keyFeed = Helper.getImageKey(info,true);
				boolean isFeedCached = MainActivity.imgCached( keyFeed );
				if( isFeedCached )  loadedBM = MainActivity.getCachedImage( keyFeed );
				
				// if missing or zero sized (corrupted), load it again
				int height = 0, width = 0;
				// A NullPointerException here is printed and leaves both sizes at 0, which sends
				// the row down the reload path.
				if( loadedBM != null ) try{
					height = loadedBM.getHeight();
					width = loadedBM.getWidth();
				}catch( NullPointerException e ){
					e.printStackTrace();
				}; 
				if( height > 0 && width > 0 ){					
					setImageBitmap( img, loadedBM );
					
				}else{
					//try loading fake bitmap
					String keyFake = Helper.getImageKey(info,false);
					Bitmap fakeBM =  MainActivity.getCachedImage( keyFake );
					ImageLoadingTask task = new ImageLoadingTask( img, 0 );
					task.isBookmarkView = true;	
					task.fadeIn = false;
					task.fakeLoadedBM = fakeBM;
					task.executeNowOrLater( imgU, keyFeed );
				}
			} else img.setImageBitmap( bmNoArticleImage );

			vi.setContentDescription( "bookmarkItem" );
			// pressed_favoriteArticleRow reads this tag to find the article.
			vi.setTag( info );
			return vi;
		}
	}	
}
