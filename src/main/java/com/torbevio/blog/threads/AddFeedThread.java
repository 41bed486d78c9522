/*
 * Adds someone else's blog feed to the local feed table on a background thread and reports the
 * outcome through the BloggerThread handler. It first checks the database for the URL, then
 * fetches the blog's posts feed via a GData GoogleService and builds one BlogFeeds entry with
 * account ID 0 marked OTHERS. Message 1 signals success and 2 that the feed already exists. A
 * NullPointerException while fetching or parsing sends 1000, and other failures go out as
 * exception text.
 */
package com.torbevio.blog.threads;

import android.content.Context;
import android.os.Handler;

import com.torbevio.blog.bo.BlogFeeds;
import com.torbevio.blog.db.DBAdapter;
import com.torbevio.blog.utils.BlogUtils;
import com.torbevio.blog.utils.DataUtils;
import com.google.gdata.client.GoogleService;
import com.google.gdata.data.Feed;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class AddFeedThread extends BloggerThread 
{
	private String feedURL;
	
	public AddFeedThread(Context context, Handler handler, String feedURL) 
	{
		super(context, handler);
		
		this.feedURL = feedURL;
	}

	@Override
	public void run()
	{
		DBAdapter adapter = DataUtils.getDBAdapter(context);
		try 
		{
			// Stops duplicates: an already stored URL is answered with code 2 and nothing is
			// fetched.
			if(!adapter.getFeedTable().feedExists(feedURL))
			{
				URL url = new URL(BlogUtils.getPostsFeedUrl(feedURL));
				
				GoogleService service = BlogUtils.getService();
				
				try 
				{
					ArrayList<BlogFeeds> listOfFeeds = new ArrayList<BlogFeeds>();
					
					Feed resultFeed = service.getFeed(url, Feed.class);

					BlogFeeds feed = new BlogFeeds();
					
					feed.setAccountID(0);
					feed.setWhose(BlogFeeds.OTHERS);
					
					feed.setTitle(resultFeed.getTitle().getPlainText());
					feed.setUpdated(resultFeed.getUpdated().toUiString());
					String id = resultFeed.getId();
					// Keeps everything after the first "blog-" as the blog ID, so "x.blog-42"
					// becomes "42". Without "blog-", indexOf gives -1 and the substring starts at
					// index 4.
					id = id.substring(id.indexOf("blog-") + 5);
					feed.setBlogID(id);
					feed.setUrl(feedURL);
					feed.setWhose(BlogFeeds.OTHERS);
					
					listOfFeeds.add(feed);

					adapter.getFeedTable().insertFeeds(0L, listOfFeeds);
					adapter.close();
					sendBasicMessage(1);
				} 
				catch (IOException e) 
				{
					packAndSendException(e);
				} 
				catch (ServiceException e) 
				{
					packAndSendException(e);
				}
				catch(NullPointerException e)
				{
					// Caught before the general Exception so a missing title, updated time or ID
					// reaches the handler as code 1000 rather than as exception text.
					sendBasicMessage(1000);
				}
				catch (Exception e) 
				{
					packAndSendException(e);
				}
				finally
				{
					// Runs on every exit from the inner try, including after a successful insert.
					adapter.close();
				}
			}
			else
			{
				adapter.close();
				sendBasicMessage(2);
			}
		} 
		catch (MalformedURLException e1) 
		{
			adapter.close();
			packAndSendException(e1);
		}
	}
}
