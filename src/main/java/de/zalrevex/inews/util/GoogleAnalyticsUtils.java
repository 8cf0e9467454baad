/*
 * Forwards app analytics events to Firebase Analytics through static helpers. Each helper returns
 * at once when MainActivity.isGATrackingActive() is false. Public methods either build a Bundle
 * and log it themselves, or unpack a model object (PDF page, QueryData, Page, ad URL) and delegate
 * to a private sender keyed by PageHitTypes. Every path that logs an event or sets a property
 * first calls initAnalytics, which lazily creates the single FirebaseAnalytics instance held in a
 * static field and reuses it afterwards.
 */
package de.zalrevex.inews.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.galrirex.inewshd.MainActivity;

import inews.model.PDFTitle;
import inews.model.Page;
import inews.model.QueryData;

public class GoogleAnalyticsUtils {
	/**
	 * Shared by all senders; stays null until the first initAnalytics call and is then reused for
	 * the rest of the process.
	 */
	private static FirebaseAnalytics mFirebaseAnalytics;


	@SuppressLint("MissingPermission")
	public static void onUserSignIn(Context context, String login_name) {
		if (!MainActivity.isGATrackingActive()) {
			return;
		}
		initAnalytics(context);
		try {
			Log.d("GoogleAnalyticsUtils", "Firebase onUserSignIn event: login login_name: " + login_name);
		} catch (Exception e) {
			Log.d("GoogleAnalyticsUtils", e.getMessage());
		}
		// Reported as the "login" event, with the login name as its only parameter.
		Bundle bundle = new Bundle();
		bundle.putString("login_name", login_name);
		mFirebaseAnalytics.logEvent("login", bundle);
	}


	public static void sendTiming(Context context, long time, String category, String name, String label) {
		if (!MainActivity.isGATrackingActive()) {
			return;
		}
		initAnalytics(context);
		try {
			LogUtils.i("Firebase sendTiming time: " + (int) (time / 1000));
			Log.d("GoogleAnalyticsUtils", "Firebase sendTiming time: " + time + " category: " + category + " timingName: " + name + " timingLabel: " + label);
		} catch (Exception e) {
			Log.d("GoogleAnalyticsUtils", e.getMessage());
		}
		Bundle bundle = new Bundle();
		// The label becomes the parameter name and the category becomes the event name; time is
		// divided by 1000 with integer truncation, so 2500 becomes 2 and anything under 1000
		// becomes 0.
		bundle.putInt(label, (int) (time / 1000));
		mFirebaseAnalytics.logEvent(category, bundle);
	}

	@SuppressLint("MissingPermission")
	public static void sendEvent(Context context, String event, String param_name, String param_value) {
		if (!MainActivity.isGATrackingActive()) {
			return;
		}
		initAnalytics(context);
		try {
			Log.d("GoogleAnalyticsUtils", "Firebase sendEvent -> eventName: " + event + " contentName: " + param_name + " content: " + param_value);
		} catch (Exception e) {
			Log.d("GoogleAnalyticsUtils", "Firebase sendEvent error");
		}
		Bundle bundle = new Bundle();
		// The caller picks both the event name and the name of the single string parameter.
		bundle.putString(param_name, param_value);
		mFirebaseAnalytics.logEvent(event, bundle);
	}


	@SuppressLint("MissingPermission")
	private static void sendAdwebPageHit(Context context, PageHitTypes hitType, String title, String page) {
		if (!MainActivity.isGATrackingActive()) {
			return;
		}
		Log.d("GoogleAnalyticsUtils", "Firebase sendAdwebPageHit PageHitTypes: " + hitType + " name: " + title + " id: " + page + " adweb_url: " + page);
		initAnalytics(context);
		try {
			Log.d("GoogleAnalyticsUtils", "Firebase sendAdwebPageHit tag: " + title + " adweb_url: " + page);
		} catch (Exception e) {
			Log.d("GoogleAnalyticsUtils", e.getMessage());
		}
		Bundle bundle = new Bundle();
		// The trimmed zone tag from sendAdwebHit arrives as page and is stored as adweb_url; the
		// title (the ad URL) appears only in the debug log.
		bundle.putString("adweb_url", page);
		// The event name is the enum constant's name, so this yields "adweb".
		mFirebaseAnalytics.logEvent(hitType.name(), bundle);
	}


	@SuppressLint("MissingPermission")
	private static void sendPageHit(Context context, PageHitTypes pageHitType, String pdfPage_title, int pdfPage_pageno, int pdfPage_duration) {
		if (!MainActivity.isGATrackingActive()) {
			return;
		}
		initAnalytics(context);
		Bundle bundle = new Bundle();
		bundle.putString("pdfPage_title", pdfPage_title);
		bundle.putInt("pdfPage_pageno", pdfPage_pageno);
		bundle.putInt("pdfPage_duration", pdfPage_duration);
		try {
			Log.d("GoogleAnalyticsUtils", "Firebase sendPageHit PageHitTypes: " + pageHitType + " pdfPage_title: " + pdfPage_title + " pdfPage_pageno: " + pdfPage_pageno + " pdfPage_duration: " + pdfPage_duration);
		} catch (Exception e) {
			Log.d("GoogleAnalyticsUtils", e.getMessage());
		}
		// The event name comes from the constant, so sendPdfPageHit produces the "pdfPage" event.
		mFirebaseAnalytics.logEvent(pageHitType.name(), bundle);
	}


	@SuppressLint("MissingPermission")
	private static void sendContentPageHit(Context context, PageHitTypes contentPageKey, String pageName, int index, String followPageKey, int followPageIndex) {
		if (!MainActivity.isGATrackingActive()) {
			return;
		}
		initAnalytics(context);
		Bundle bundle = new Bundle();

		// A positive follow-page index is appended to the name: "Sport" with followPageIndex 2 is
		// reported as "Sport/2", while 0 or a negative index leaves "Sport" unchanged.
		if (followPageIndex > 0) {
			bundle.putString("contentPage_name", pageName + "/" + followPageIndex);
		} else {
			bundle.putString("contentPage_name", pageName);
		}
		bundle.putInt("contentPage_index", index);
		bundle.putInt("contentPage_followPage", followPageIndex);
		try {
			Log.d("GoogleAnalyticsUtils", "Firebase sendContentPageHit type: " + contentPageKey + " contentPage_name: " + pageName + " contentPage_index: " + index + " contentPage_followPage:" + followPageIndex);
		} catch (Exception e) {
			Log.d("GoogleAnalyticsUtils", e.getMessage());
		}
		// The event name is the literal "contentPage" rather than contentPageKey.name(); the two
		// match for the only constant passed here.
		mFirebaseAnalytics.logEvent("contentPage", bundle);
	}


	@SuppressLint("MissingPermission")
	private static void sendPageHit(final Context context, final PageHitTypes type, String name, String id, String key, final int value) {
		if (!MainActivity.isGATrackingActive()) {
			return;
		}
		initAnalytics(context);
		// The type test compares the enum name with "article" lexicographically: article (0),
		// contentPage and pdfPage (positive) pass, while adweb (negative) does not. For a passing
		// type, a hit with a null key and a value of 1 or less is dropped. For example, an article
		// without a story URL and a duration of 1 is not sent, but the same article with a
		// duration of 5 is.
		if (key == null && (type.toString().compareTo("article") >= 0 && value <= 1)) {
			return;
		}

		try {
			Log.d("GoogleAnalyticsUtils", "Firebase sendPageHit PageHitTypes: " + type + " name: " + name + " id: " + id + " valueName: " + key + " value:" + value);
		} catch (Exception e) {
			Log.d("GoogleAnalyticsUtils", e.getMessage());
		}
		Bundle bundle = new Bundle();
		// The same comparison selects the article parameters; otherwise the key serves both as the
		// "content" value and as the name of the int parameter holding value.
		if (type.toString().compareTo("article") >= 0) {
			bundle.putString("article_title", name);
			bundle.putString("article_id", id);
			bundle.putInt("article_duration", value);
		} else {
			bundle.putString("item_name", name);
			bundle.putString("item_id", id);
			bundle.putString("content", key);
			bundle.putInt(key, value);
		}
		mFirebaseAnalytics.logEvent(type.name(), bundle);
	}


	public static void sendPdfPageHit(Context context, final PDFTitle.PublicationDate.PDFEdition.PDFPage pdfPage, final int duration) {
		if (!MainActivity.isGATrackingActive()) {
			return;
		}

		try {
			Log.d("GoogleAnalyticsUtils", "Firebase sendPdfPageHit PDFPage: " + pdfPage + " duration: " + duration);
		} catch (Exception e) {
			Log.d("GoogleAnalyticsUtils", e.getMessage());
		}
		// This resolves to the five-argument overload, where the section becomes the title and the
		// index the page number; initAnalytics runs there.
		sendPageHit(context, PageHitTypes.pdfPage, pdfPage.section, pdfPage.index, duration);
	}


	public static void sendArticleHit(Context context, final QueryData data, int duration) {
		if (!MainActivity.isGATrackingActive()) {
			return;
		}
		try {
			Log.d("GoogleAnalyticsUtils", "Firebase sendArticleHit QueryData: " + data + " duration: " + duration);
		} catch (Exception e) {
			Log.d("GoogleAnalyticsUtils", e.getMessage());
		}
		// The story URL is passed as key, so an article with no story URL and a duration of 1 or
		// less is not reported (see the check in the six-argument sendPageHit).
		sendPageHit(context, PageHitTypes.article, data.title, data.getArticleID(), data.getStoryURL(), duration);
	}


	public static void sendAdwebHit(Context context, final String url, final String zonetag) {
		if (!MainActivity.isGATrackingActive()) {
			return;
		}
		try {
			Log.d("GoogleAnalyticsUtils", "Firebase sendAdwebHit name: " + url + " urlzonetag: " + zonetag);
		} catch (Exception e) {
			Log.d("GoogleAnalyticsUtils", e.getMessage());
		}
		// The zone tag is trimmed here, so a null zonetag throws a NullPointerException; the url
		// goes in as title.
		sendAdwebPageHit(context, PageHitTypes.adweb, url, zonetag.trim());
	}


	public static void sendContentPageHit(Context context, final Page page) {
		if (!MainActivity.isGATrackingActive()) {
			return;
		}
		// A null page is ignored silently, before any logging or initialisation.
		if (page == null) {
			return;
		}
		try {
			Log.d("GoogleAnalyticsUtils", "Firebase sendContentPageHit page: " + page);
		} catch (Exception e) {
			Log.d("GoogleAnalyticsUtils", e.getMessage());
		}
		// followPageIndex decides whether the private overload adds a "/n" suffix to the reported
		// name.
		sendContentPageHit(context, PageHitTypes.contentPage, page.name, page.index, "followPage", page.followPageIndex);
	}


	public static void sendOpen(Context context, String type, String arg1, String arg2) {
		if (!MainActivity.isGATrackingActive()) {
			return;
		}
		initAnalytics(context);
		Bundle bundle = new Bundle();
		// The match is exact and case-sensitive; every other type, including "beilagen", is logged
		// as an "edition" event with edition name and publication. A null type throws a
		// NullPointerException.
		if (type.equals("Beilagen")) {
			// "Beilagen" are the supplements
			bundle.putString("supplement_title", arg1);
			bundle.putString("supplement_id", arg2);
			try {
				Log.d("GoogleAnalyticsUtils", "Firebase sendOpen kind: " + type + " supplement_title: " + arg1 + " supplement_id: " + arg2);
			} catch (Exception e) {
				Log.d("GoogleAnalyticsUtils", "error");
			}
			mFirebaseAnalytics.logEvent("supplement", bundle);
		} else {
			bundle.putString("edition_name", arg1);
			bundle.putString("edition_publication", arg2);
			try {
				Log.d("GoogleAnalyticsUtils", "Firebase sendOpen kind: " + type + " edition_name: " + arg1 + " edition_publication: " + arg2);
			} catch (Exception e) {
				Log.d("GoogleAnalyticsUtils", "error");
			}
			mFirebaseAnalytics.logEvent("edition", bundle);
		}
	}


	public static void setProperty(Context context, String propertyName, String property) {
		if (!MainActivity.isGATrackingActive()) {
			return;
		}
		try {
			Log.d("GoogleAnalyticsUtils", "Firebase propertyName: " + propertyName + " property: " + property);
		} catch (Exception e) {
			Log.d("GoogleAnalyticsUtils", e.getMessage());
		}
		// Initialisation happens after the debug log but still before setUserProperty needs the
		// instance.
		initAnalytics(context);
		mFirebaseAnalytics.setUserProperty(propertyName, property);
	}

	public static void sendShareClickHit(Context context, String shareType, String shareId) {
		if (!MainActivity.isGATrackingActive()) {
			return;
		}

		initAnalytics(context);
		Bundle bundle = new Bundle();
		bundle.putString("share_type", shareType);
		bundle.putString("share_id", shareId);
		try {
			Log.d("GoogleAnalyticsUtils", "Firebase sendShareClickHit event: share sharetype: " + shareType + " shareid: " + shareId);
		} catch (Exception e) {
			Log.d("GoogleAnalyticsUtils", e.getMessage());
		}
		// Always reported under the fixed event name "share".
		mFirebaseAnalytics.logEvent("share", bundle);
	}


	private static void initAnalytics(Context context) {
		// Only the first call creates the instance; later calls keep it even when a different
		// Context is passed.
		if (mFirebaseAnalytics == null) {
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
		}
	}


	/**
	 * The constant names are used verbatim as Firebase event names via name(), and their string
	 * order relative to "article" decides which branch sendPageHit takes.
	 */
	private enum PageHitTypes {
		contentPage, pdfPage, article, adweb
	}
}
