/*
 * Stored snapshot of an article: its id, title, summary (perex), image URL and caption, and the
 * article date and an added time in epoch milliseconds. Static title and summary helpers follow
 * the same fallback rules as QueryData's.
 */
package inews.model;

import de.zalrevex.inews.util.CommonUtils;

import java.util.ArrayList;
import java.util.Date;

public class SavedArticleInfo
{
	public  String articleID, title, perex;
    public  String imageurl, imgtitle;
	public  long   articleDate;
    public  long   added;
    public  ArrayList<PDFTitle.MediaNode> medias;

	public SavedArticleInfo()
	{
	}

	/**
	 * date must be non-null because it is stored as getTime() milliseconds; imgtitle, added and
	 * medias keep their defaults.
	 */
	public SavedArticleInfo(String articleID, String title, String summary, String imageurl, Date date)
	{
		this.articleID = articleID;
		this.title = title;
		this.perex = summary;
		this.imageurl = imageurl;
		this.articleDate = date.getTime();
	}

	public static String getArticleTitle(SavedArticleInfo article, int level)
	{
		if(article == null)
			return "";
		else if(level == 0)
			return article.title;
		else if(CommonUtils.notEmpty(article.title))
			return article.title;
		else if(CommonUtils.notEmpty(article.perex) && CommonUtils.notEmpty(article.perex.trim()))
			return article.perex;
		else if(CommonUtils.notEmpty(article.imgtitle))
			return article.imgtitle;
		else return "";
	}

	public static String getArticleSummary(SavedArticleInfo article, int level)
	{
		if(article == null)
			return "";
		else if(level == 0)
			return article.perex;
		else if(CommonUtils.notEmpty(article.title))
			return article.perex;
		else return "";
	}

}
