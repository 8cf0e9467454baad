/*
 * Sends an article's title with its link, or with its plain-text summary when there is no link, to
 * another app through the system chooser, and counts the apps able to receive it. Both paths build
 * the same plain-text send intent, so the count matches what the chooser offers.
 */
package cz.galrirex.inewshd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;

import de.zalrevex.inews.util.GoogleAnalyticsUtils;
import de.zalrevex.inews.util.LogUtils;

import inews.model.QueryData;

/**
 * Shares an article (title and link, or title and text when it has no link) through the system share sheet. TAG is also the log tag of
 * the push and background-job code.
 */
public class ShareManager {

	public static final String TAG = "ShareManager";

	/** How many apps can receive a shared link; below 1 the share button is hidden. */
	public static int getShareChannelsCount(Context ctx) {
		// Extras play no part in intent matching, so empty subject and text still find every app
		// that accepts plain-text sends.
		return ctx.getPackageManager().queryIntentActivities(sendIntent("", ""), 0).size();
	}

	/** Opens the share chooser for the article. Returns false when it has nothing to share. */
	public static boolean shareArticle(Activity from, QueryData article) {
		if (article == null)
			return false;
		// A saved article keeps no link: its text (as the article screen shows it) goes instead.
		boolean hasLink = article.storyURL != null && article.storyURL.length() > 0;
		// A non-empty link wins; otherwise the summary's HTML becomes plain text, so "<b>Hi</b> "
		// gives "Hi"; with neither, the body is empty.
		String body = hasLink ? article.storyURL : article.summary != null ? Html.fromHtml(article.summary).toString().trim() : "";
		if (body.length() == 0) {
			LogUtils.w("shareArticle: no link or text to share");
			return false;
		}
		String title = article.title != null ? article.title.trim() : "";
		// Title "T" and link "U" give the text "T\nU"; an empty title leaves only the body and a
		// default chooser title.
		Intent send = sendIntent(title, title.length() > 0 ? title + "\n" + body : body);
		from.startActivity(Intent.createChooser(send, title.length() > 0 ? title : null));
		GoogleAnalyticsUtils.sendShareClickHit(from, "article", article.getArticleID() != null ? article.getArticleID() : article.storyURL);
		return true;
	}

	private static Intent sendIntent(String subject, String text) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, text);
		return i;
	}
}
