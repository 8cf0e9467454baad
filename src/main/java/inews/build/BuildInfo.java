/*
 * Supplies the build-specific settings and behaviour for the HST build: fixed properties and keys,
 * navigation colours and sizes, and a German day-and-date banner. hookInfoBanners fills the banner
 * once and schedules a repeating alarm shortly after each local midnight. That alarm's broadcast
 * reaches onReceive, which refreshes the text. On each tab change, updateUI decides whether the
 * banner is visible, using the shared static firstCall flag to skip the first qualifying call. On
 * phones the banner always ends hidden. Failures while scheduling are logged, not thrown.
 */
package inews.build;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cz.galrirex.inewshd.MainActivity;
import cz.galrirex.inewshd.Tools;

import de.zalrevex.inews.util.LogUtils;
import de.bravodex.newsplus.R;

import inews.AbstractBuildInfo;
import inews.model.PDFTitle;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BuildInfo extends AbstractBuildInfo {

	@Override
	public MainActivity.ABuild getBuild() {
		return MainActivity.ABuild.HST;
	}
	
	@Override
	public Object getProp(String name) {
		// The name "enc" yields Boolean.TRUE; every other name, null included, returns the same
		// fixed string.
		if("enc".equals(name))return Boolean.TRUE;
		return "tLizM6pVWk3k1aL7NNiVMW29ImwN+zjdDLpIOY5U2hfyBuGGT1JiJGNfxl0cbdUk7iflrFLvk0jP2lQQlDJzhkgqJLdlHf94rrJawKXy57zJ6WLQ6eKGvDEjd5FOAMELZX3Qo4jiohE1zRRFDMeDkfwwta9pVrQN8qiCzlKOksf6WxvAVCs1HvpbimOhIUEvl+phU1F1PH5zFnY5T2ZRd5h8z6l8MKcCLkMHlvyBH3yGVQrt2l9aTvKf1H28W6hYhLKIdh1psWQjY+HnHcdqjLrHB2s4Pew9vtLcH9Q4GcrQTzA06Wushz85WjVuQoD8Ho9MMxpuP7URdMy4gSPe1c6tWVz5YuwA7gXGztJkt9+ZGpnUSB4efP5XKIycNGNugRJBsGZzVFNx3yi6Edb0yzl24BMbgDYqaGlUVCSLQml3d91mMmjgUuORJyoEFhx12X39if5h2pUHdhhWOy1EBWjgMYibWrhq0OjvvPOTPhHKOs8IUhuul0UDs3xgXCUAQ3yWRlAlZ4e+ZR8CDSBgJSLoWH+OKZNrNfdIMP1SD2hAFFWlRpU43hNC1KsSy91VWi7VWwVFjeppsZBdddbSZA==";
	}
	
	@Override
	public int getColor(String name) {

		// Only the two navigation text names map to colour resources; any other name falls through
		// to black. name must not be null, because equals is called on it.
		if (name.equals(COLOR_NAV_TEXT)) {
			// Context.getColor exists from API 23 (M); older devices use the deprecated
			// Resources.getColor, which does not take a theme.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				return activity.getColor(R.color.hstcolor_nav_text);
			} else {
				return activity.getResources().getColor(R.color.hstcolor_nav_text);
			}
		}
		if (name.equals(COLOR_NAV_TEXT_SELECTED)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				return activity.getColor(R.color.hstcolor_nav_text_selected);
			} else {
				return activity.getResources().getColor(R.color.hstcolor_nav_text_selected);
			}
		}

		return Color.BLACK;
	}

	/**
	 * These keys are public and static, so other code can assign them before getString reads them,
	 * and they are shared by all instances.
	 */
	public
	static String _FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	public
	static String _TWITTER_OAUTH_KEY = "YOUR_TWITTER_OAUTH_KEY";
	public
	static String _TWITTER_SECRET_KEY = "YOUR_TWITTER_SECRET_KEY";

	@Override
	public String getString(Context ctxt, String id) {
		// A switch on a String throws NullPointerException when id is null; ids not matched here
		// go to the superclass.
		switch (id) {
			case FACEBOOK_APP_ID:
				return _FACEBOOK_APP_ID;
			case TWITTER_OAUTH_KEY:
				return _TWITTER_OAUTH_KEY;
			case TWITTER_SECRET_KEY:
				return _TWITTER_SECRET_KEY;
		}
		return super.getString(ctxt, id);
	}
	
	@Override
	public int getInt(String id) {
		// Every id, "6" included, yields 0.
		switch(id){
		case "6":
			return 0;
		}
		return 0;
	}
	
	/**
	 * No corners are applied in this build.
	 */
	@Override
	public void applyCorners(MainActivity ctxt,View view) {

	}

	@Override
	public int getHeaderPanelHeight(){
		// View.getHeight reports 0 until the top bar image has been laid out, and this throws if
		// that view is missing from the activity's layout.
		return activity.findViewById(R.id.imgtopbar_bg).getHeight();
	}

	@Override
	public float getNavbarTextSize(){
		// getDimensionPixelSize rounds the dimension to whole pixels, so the returned float never
		// has a fraction.
		return activity.getResources().getDimensionPixelSize(R.dimen.hst_navbar_text);
	}

	/**
	 * Appended after the date text; it stays empty unless something assigns it.
	 */
	String dateSuffix = "";
	/**
	 * Day name and date are formatted for Locale.GERMANY; phones use
	 * Tools.getDatumSlovneMontAsNum, other devices Tools.getDatumSlovne.
	 */
	private void showDate(){
		Date date = new Date();
		((TextView) activity.findViewById(R.id.hst_banner_dayname)).setText(Tools.getDayOfWeek(date, Locale.GERMANY));
		TextView dateView=((TextView) activity.findViewById(R.id.hst_banner_date));
		if(isPhone){
			dateView.setText(Tools.getDatumSlovneMontAsNum(date, Locale.GERMANY)+dateSuffix);
		} else {
			dateView.setText(Tools.getDatumSlovne(date, Locale.GERMANY)+dateSuffix);
		}
	}

	private void hideDate(){
		((TextView) activity.findViewById(R.id.hst_banner_dayname)).setVisibility(View.GONE);
		((TextView) activity.findViewById(R.id.hst_banner_date)).setVisibility(View.GONE);
	}

	@Override
	public void updateUI(int tab) {
		if(activity!=null){
			// the date banner is only shown on tabs 0, 1 and 2
			if(tab!=0&&tab!=1&&tab!=2){
				activity.findViewById(R.id.hst_banner_dayname).setVisibility(View.GONE);
				activity.findViewById(R.id.hst_banner_date).setVisibility(View.GONE);
				hideDate();
			} else {
				// The first call on one of these tabs only clears the flag, so the banner keeps
				// its current state; later calls show it and refresh the text. Because firstCall
				// is static, it is cleared once per process, not once per instance.
				if(firstCall){
					firstCall=false;
				} else {
					activity.findViewById(R.id.hst_banner_dayname).setVisibility(View.VISIBLE);
					activity.findViewById(R.id.hst_banner_date).setVisibility(View.VISIBLE);
					showDate();
				}
			}
			// This runs last, so on phones the banner ends hidden whatever the tab branch did.
			if(isPhone){
				activity.findViewById(R.id.hst_banner_dayname).setVisibility(View.GONE);
				activity.findViewById(R.id.hst_banner_date).setVisibility(View.GONE);
			}
		}
	}

    @Override
    public boolean isFreeEdition(PDFTitle.PublicationDate date) {

        // No edition counts as free, whatever its date.
        return false;
    }

    @Override
    public void onReceive(Context ctxt, Intent intent){
        // The daily alarm's Intent targets this class; the refresh is skipped while no activity is
        // attached.
        if(activity!=null){
            showDate();
        }
    }

	private PendingIntent alarmIntent;
	private AlarmManager alarmMgr;
	
	@Override
	public void hookInfoBanners() {
		// The date is shown at once, then a daily refresh is scheduled.
		showDate();

		// From API 31 (S) a PendingIntent must state its mutability, which setAlarmAndroid does
		// with FLAG_IMMUTABLE.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
			setAlarmAndroid();
		} else {
			setAlarmOldAndroid();
		}
	}
	/**
	 * Shared by all instances and cleared by the first updateUI call on tabs 0 to 2.
	 */
	public static boolean firstCall = true;

	private void setAlarmOldAndroid() {

		AlarmManager mgr;
		PendingIntent alarmIntent;
		try {
			mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(activity, BuildInfo.class);
			alarmIntent = PendingIntent.getBroadcast(activity, 0, intent, 0);
			Calendar now = Calendar.getInstance();
			now.setTimeInMillis(System.currentTimeMillis());
			// The calendar is moved to 00:00:20 of the next day, so the first trigger falls just
			// after midnight.
			now.set(Calendar.HOUR_OF_DAY, 0);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 20);
			now.add(Calendar.DATE, 1);
			long localTimeShift = now.getTimeInMillis() - System.currentTimeMillis(); // time left until just after the next midnight
			// The wall-clock distance is added to elapsedRealtime because ELAPSED_REALTIME alarms
			// count from boot. For example, at 22:15:00 the shift is 1 h 45 min 20 s, or 6,320,000
			// ms. This alarm type does not wake the device, and inexact repeating lets the system
			// batch it, so later firings about a day apart may drift.
			long startTriggerTime = SystemClock.elapsedRealtime() + localTimeShift;
			mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, startTriggerTime, AlarmManager.INTERVAL_DAY,
					alarmIntent);
		} catch (Exception error) {
			Log.e(BuildInfo.class.getSimpleName(), "setAlarmOldAndroid() Fehler: " + error.getMessage());
		}
	}

	private void setAlarmAndroid() {
		
		try {
			alarmMgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(activity, BuildInfo.class);

			// FLAG_NO_CREATE returns an existing matching PendingIntent, or null, without creating
			// one. Any earlier alarm with request code 99 is therefore cancelled before
			// rescheduling.
			int flags=PendingIntent.FLAG_NO_CREATE|PendingIntent.FLAG_IMMUTABLE;
			// constants for PendingIntent
			final int ALARM_REQUEST_CODE = 99;

			PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, ALARM_REQUEST_CODE, intent, flags);
			// Test, if the pending intent exists already
			if ( pendingIntent != null && alarmMgr != null ) {    // cancel previous settings
				alarmMgr.cancel(pendingIntent);
			}

			// FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras; the
			// result is kept in the field alarmIntent.
			flags=PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE;
			try {
				alarmIntent = PendingIntent.getBroadcast(activity, ALARM_REQUEST_CODE, intent, flags);
			} catch (Exception e) {
				LogUtils.e("BuildInfo PendingIntent.getBroadcast() Fehler: " + e.getMessage());
			}

			Calendar now = Calendar.getInstance();
			now.setTimeInMillis(System.currentTimeMillis());
			now.set(Calendar.HOUR_OF_DAY, 0);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 20);
			now.add(Calendar.DATE, 1);
			long localTimeShift = now.getTimeInMillis() - System.currentTimeMillis(); // time left until just after the next midnight
			long startTriggerTime = SystemClock.elapsedRealtime() + localTimeShift;
			// The midnight calculation is the same as in setAlarmOldAndroid, and any exception
			// here is logged rather than thrown.
			alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, startTriggerTime, AlarmManager.INTERVAL_DAY,
					alarmIntent);
		} catch (Exception error) {
			Log.e(BuildInfo.class.getSimpleName(), "setAlarmAndroid() Fehler: " + error.getMessage());
		}

	}

	
}
