/*
 * Lists the per-build hooks that MainActivity code calls: an initialize step taking display
 * metrics and screen-type flags, banner and UI hooks, edition and demo checks, and keyed lookups
 * of strings, ints, properties and colors. The keys are short string constants declared here.
 * AbstractBuildInfo implements part of this contract and leaves the remaining methods to concrete
 * subclasses.
 */
package inews;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import cz.galrirex.inewshd.MainActivity;

import inews.model.PDFTitle;

import java.text.SimpleDateFormat;
import java.util.Locale;

public interface IBuildInfo {

	public void initialize(DisplayMetrics dm, MainActivity mainActivity, boolean isPhone, boolean isLargeScreen);

	public void hookInfoBanners();

	public boolean isFreeEdition(PDFTitle.PublicationDate pdat);

	public boolean demoHack();

	/**
	 * The values passed as key to getString; AbstractBuildInfo.getString handles "1", "2", "7" and
	 * "8" and returns null for the others.
	 */
	String APPCONFIG_URL = "1";
	String APPCONFIG_URL_ver = "2";
	String FACEBOOK_APP_ID = "3";
	String TWITTER_OAUTH_KEY = "4";
	String TWITTER_SECRET_KEY = "5";
	String KEY_NUM_OF_FREE_EDITIONS = "6";
	String APPCONFIG_VERS_NAME = "7";
	String APPCONFIG_VERS_CODE = "8";
	String EDITION_STRING_FORMAT = "9";
	String KEY_ENCODED = "enc";

	/**
	 * Keys meant for getColor.
	 */
	String COLOR_NAV_TEXT = "c_navtext";
	String COLOR_NAV_TEXT_SELECTED = "c_navtext2";

	String getString(Context context, String key);

	int getInt(String key);

	Object getProp(String string);

	MainActivity.ABuild getBuild();

	int getColor(String key);

	int getHeaderPanelHeight();

	void applyCorners(MainActivity mainActivity, View mainTabhost);

	void updateUI(int id);

	void correctUI(MainActivity activity, boolean topTablet);

	Locale getDefaultLocale();

	float getNavbarTextSize();

	SimpleDateFormat getPdfDateFormatter();

}
