package com.talronia.talronia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * NewsManager is responsible for displaying news on screen at the first case
 * to user. News will be displayed only once per news item.
 */
public class NewsManager
{
	private final static String KEY_PREF_NEWS_CHECKPOINT_DATE = "news.checkpoint.date";

	public interface Callback
	{
		/**
		 * Called when news content is determined.
		 * @param content news content or null if no more news
		 * @param error error object or null
		 */
		public void newsObtained(String content, Exception error);
	}
	
	/**
	 * News details.
	 */
	private class News
	{
		public Date dateAvailable;
		public String content;

		public News(String content, Date dateAvailable)
		{
			super();
			this.content = content;
			this.dateAvailable = dateAvailable;
		}
	};

	/**
	 * News content.
	 */
	private final News[] allNews = new News[] {
		new News(
			"Wow, good news! Talronia website now allows you to transfer all the images "+
			"to your computer with just one click, so you can also use Talronia as a file transferring system. "+
			"Try it now!",
			new Date(1416254968000L))
	};
	
	private final Context context;
	
	public NewsManager(Context context)
	{
		this.context = context;
		Arrays.sort(allNews, new Comparator<News>()
		{
		    @Override
		    public int compare(News lhs, News rhs)
		    {
		        return rhs.dateAvailable.compareTo(lhs.dateAvailable);
		    }
		});
	}
	
	/**
	 * Obtain the newest message when it is dated on or after the stored
	 * checkpoint. Without a stored checkpoint the newest message is
	 * always returned.
	 */
	public void newsToCurrentDate(Callback cb)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	long lastNewsDateMillis = prefs.getLong(KEY_PREF_NEWS_CHECKPOINT_DATE, 0);
        if(0 != lastNewsDateMillis)
        {
        	Date lastNewsDate = new Date(lastNewsDateMillis);
        	if(allNews.length > 0 && allNews[0].dateAvailable.compareTo(lastNewsDate) >= 0)
        		cb.newsObtained(allNews[0].content, null);
        	else
        		cb.newsObtained(null, null);
        }
        else
        {
        	cb.newsObtained(allNews.length > 0 ? allNews[0].content : null, null);
        }
	}

	/**
	 * Set last news datetime to current time.
	 */
	public void setCheckpointToCurrentDate()
	{
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(KEY_PREF_NEWS_CHECKPOINT_DATE, new Date().getTime());
        editor.commit();
	}
}
