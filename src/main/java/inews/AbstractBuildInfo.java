/*
 * Supplies the shared base for build-specific configuration receivers: it stores the display
 * metrics, density, activity and screen-type flags passed to initialize, and answers a few
 * configuration keys from the app's manifest metadata and package info. getString reads that
 * metadata on first use and caches it in instance fields, and the same read sets the static
 * DEMO_HACK flag that demoHack returns. onReceive and updateUI only log, correctUI does nothing,
 * and the PDF date formatter is created lazily on its first request.
 */
package inews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.util.Log;

import cz.galrirex.inewshd.MainActivity;

import de.zalrevex.inews.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Left abstract because hookInfoBanners, isFreeEdition, getInt, getProp, getBuild, getColor,
 * getHeaderPanelHeight, applyCorners and getNavbarTextSize from IBuildInfo are not implemented
 * here.
 */
public abstract class AbstractBuildInfo extends BroadcastReceiver implements IBuildInfo {
	final static String Tag = "AbstractBuildInfo";

	/**
	 * Static, so every instance shares the activity set by the most recent initialize call;
	 * onReceive and updateUI only log once it is non-null.
	 */
	protected static MainActivity activity;
	protected static boolean isPhone, isLargeScreen;// inheriting
	/**
	 * Stays false until getString has read the manifest metadata, so demoHack returns false before
	 * the first getString call.
	 */
	protected static boolean DEMO_HACK = false;

	protected DisplayMetrics dm;
	protected float pixdens;

	protected SimpleDateFormat pdfDateFormatter;

	@Override
	public void initialize(DisplayMetrics displayMetrics, MainActivity mainActivity, boolean phone, boolean largeScreen) {
		this.dm = displayMetrics;
		activity = mainActivity;
		// Density is kept apart from dm so that subclasses can scale pixel values directly.
		pixdens = displayMetrics.density;
		isPhone = phone;
		isLargeScreen = largeScreen;
	}

	@Override
	public boolean demoHack() {
		return DEMO_HACK;
	}
	
	
	/**
	 * Caches filled by the first getString call, which is triggered while _APPCONFIG_URL is still
	 * empty.
	 */
	protected String _APPCONFIG_VERS_NAME = "";
	protected int _APPCONFIG_VERS_CODE = -1;
	protected String _APPCONFIG_URL = "";
	protected String _APPCONFIG_URL_ver = "";

	@Override
	public String getString(Context context, String key) {
		// The URL field acts as the "already loaded" marker; if the manifest has no APPCONFIG_URL
		// entry, the metadata is read again on every call.
		if (CommonUtils.isEmpty(_APPCONFIG_URL)) {
			try {
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				_APPCONFIG_URL = (String) ai.metaData.get("APPCONFIG_URL");
				_APPCONFIG_URL_ver = (String) ai.metaData.get("APPCONFIG_URL_ver");
				// A missing DEMO_HACK entry leaves the flag false.
				DEMO_HACK = ai.metaData.getBoolean("DEMO_HACK",false);

				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				_APPCONFIG_VERS_NAME = packageInfo.versionName;
				_APPCONFIG_VERS_CODE = packageInfo.versionCode;
			} catch ( PackageManager.NameNotFoundException e) {
				Log.e(Tag, e.getMessage(), e);
				e.printStackTrace();
				// When the package cannot be found, null is returned for every key and the caches
				// keep their earlier values.
				return null;
			}
		}

		// The keys are the short constants from IBuildInfo: "1" gives the URL, "2" the URL_ver
		// value, "7" the version name and "8" the version code as a decimal string.
		if (key.equals(APPCONFIG_URL)) {
			return _APPCONFIG_URL;
		} else if (key.equals(APPCONFIG_URL_ver)) {
			return _APPCONFIG_URL_ver;
		} else if (key.equals(APPCONFIG_VERS_NAME)) {
			return _APPCONFIG_VERS_NAME;
		} else if (key.equals(APPCONFIG_VERS_CODE))
			return "" + _APPCONFIG_VERS_CODE;
		// Any other key, such as FACEBOOK_APP_ID, falls through to null.
		return null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (activity != null)
			Log.i(Tag, "onReceive - not function");
	}

	@Override
	public void updateUI(int id) {
		if (activity != null)
			Log.i(Tag, "updateUI - not function");

	}

	@Override
	public void correctUI(MainActivity activity, boolean topTablet) {
		// not used
	}

	@Override
	public Locale getDefaultLocale() {
		return Locale.getDefault();
	}

	@Override
	public SimpleDateFormat getPdfDateFormatter() {
		if (pdfDateFormatter == null) {
			// Gives the full weekday name in the default locale, followed by day, month and
			// four-digit year separated by dots.
			pdfDateFormatter = new SimpleDateFormat("EEEE, dd.MM.yyyy", Locale.getDefault());
		}
		return pdfDateFormatter;
	}


}
