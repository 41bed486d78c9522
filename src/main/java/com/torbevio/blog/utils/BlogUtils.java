package com.torbevio.blog.utils;

import android.content.Context;
import android.util.Log;

import com.torbevio.blog.bo.BlogAccount;
import com.torbevio.blog.bo.BlogFeeds;
import com.torbevio.blog.bo.BlogPosts;
import com.torbevio.blog.db.DBAdapter;
import com.torbevio.blog.exceptions.BlogawayException;
import com.google.gdata.client.GoogleAuthTokenFactory;
import com.google.gdata.client.GoogleService;
import com.google.gdata.client.Query;
import com.google.gdata.client.media.MediaService;
import com.google.gdata.data.Category;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.Entry;
import com.google.gdata.data.Feed;
import com.google.gdata.data.HtmlTextConstruct;
import com.google.gdata.data.OutOfLineContent;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.media.MediaByteArraySource;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Talks to Blogger through the GData client. The system property "blogger.server" (a URL such as
 * http://host:port) points both the sign-in and the feeds at another server; without it they go to
 * Google's own hosts.
 */
public class BlogUtils {

	private static final String TAG = "BlogUtils";
	private static final String SERVICE_NAME = "blogger";
	private static final String APP_NAME = "torbevio-blog-1.0";
	private static final String LABEL_SCHEME = "http://www.blogger.com/atom/ns#";

	private static String server() {
		return System.getProperty("blogger.server");
	}

	private static String feedsBase() {
		return server() != null ? server() : "http://www.blogger.com";
	}

	/**
	 * A service that is not signed in. It is a MediaService so that it can upload attachments.
	 */
	public static MediaService getService() {
		if (server() == null) {
			return new MediaService(SERVICE_NAME, APP_NAME, "https", "www.google.com");
		}
		try {
			URL url = new URL(server());
			return new MediaService(SERVICE_NAME, APP_NAME, url.getProtocol(), url.getAuthority());
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static MediaService getService(String user, String pass) throws BlogawayException {
		MediaService service = getService();
		try {
			service.setUserCredentials(user, pass);
		} catch (AuthenticationException e) {
			throw new BlogawayException(e.getMessage(), e);
		}
		return service;
	}

	/**
	 * The ClientLogin token, for a GoogleLogin Authorization header.
	 */
	public static String getAuthString(String user, String pass) throws BlogawayException {
		GoogleService service = getService(user, pass);
		return ((GoogleAuthTokenFactory.UserToken) service.getAuthTokenFactory().getAuthToken()).getValue();
	}

	/**
	 * The blogs of the signed-in user, as feeds of the account: title, page URL, blog ID and
	 * updated time.
	 */
	public static ArrayList<BlogFeeds> getBlogs(GoogleService service) throws IOException, ServiceException {
		Feed result = service.getFeed(new URL(feedsBase() + "/feeds/default/blogs"), Feed.class);
		ArrayList<BlogFeeds> blogs = new ArrayList<BlogFeeds>();
		for (Entry entry : result.getEntries()) {
			BlogFeeds blog = new BlogFeeds(entry.getHtmlLink().getHref());
			blog.setTitle(entry.getTitle().getPlainText());
			blog.setBlogID(entry.getId().substring(entry.getId().indexOf("blog-") + 5));
			blog.setUpdated(entry.getUpdated().toUiString());
			blog.setWhose(BlogFeeds.MINE);
			blogs.add(blog);
		}
		return blogs;
	}

	public static Feed getComments(String blogID, String postID, String user, String pass) throws BlogawayException {
		GoogleService service = (user == null) ? getService() : getService(user, pass);
		try {
			return service.getFeed(commentsUrl(blogID, postID), Feed.class);
		} catch (IOException e) {
			throw new BlogawayException(e.getMessage(), e);
		} catch (ServiceException e) {
			throw new BlogawayException(e.getMessage(), e);
		}
	}

	public static void postComment(String blogID, String postID, String user, String pass, String text)
			throws BlogawayException {
		Entry comment = new Entry();
		comment.setContent(new PlainTextConstruct(text));
		try {
			getService(user, pass).insert(commentsUrl(blogID, postID), comment);
		} catch (IOException e) {
			throw new BlogawayException(e.getMessage(), e);
		} catch (ServiceException e) {
			throw new BlogawayException(e.getMessage(), e);
		}
	}

	private static URL commentsUrl(String blogID, String postID) throws BlogawayException {
		try {
			return new URL(feedsBase() + "/feeds/" + blogID + "/" + postID + "/comments/default");
		} catch (IOException e) {
			throw new BlogawayException(e.getMessage(), e);
		}
	}

	/**
	 * Publishes a new post to the blog, or, with an editLink, changes the post found there. The
	 * tags are comma separated and become the post's labels.
	 */
	public static Entry savePost(GoogleService service, String blogID, String editLink, String title, String html,
			String tags) throws IOException, ServiceException {
		Entry entry = new Entry();
		entry.setTitle(new PlainTextConstruct(title));
		entry.setContent(new HtmlTextConstruct(html));
		for (String tag : tags.split(",")) {
			if (tag.trim().length() > 0) {
				entry.getCategories().add(new Category(LABEL_SCHEME, tag.trim()));
			}
		}
		if (editLink != null) {
			return service.update(new URL(editLink), entry);
		}
		return service.insert(new URL(feedsBase() + "/feeds/" + blogID + "/posts/default"), entry);
	}

	/**
	 * Uploads an attachment's bytes and returns the address where they are served.
	 */
	public static String uploadAttachment(MediaService service, String blogID, byte[] data, String mimeType)
			throws IOException, ServiceException {
		URL url = new URL(feedsBase() + "/feeds/" + blogID + "/media/default");
		Entry entry = service.insert(url, Entry.class, new MediaByteArraySource(data, mimeType));
		return ((OutOfLineContent) entry.getContent()).getUri();
	}

	/**
	 * The posts feed of a stored blog address; a blog followed by its feed address holds the feed
	 * path already.
	 */
	public static String getPostsFeedUrl(String blogUrl) {
		return blogUrl.toLowerCase().contains("feeds/") ? blogUrl : blogUrl + "feeds/posts/default";
	}

	public static void deletePost(GoogleService service, String link) throws IOException, ServiceException {
		service.delete(new URL(link));
	}

	/**
	 * Fetches each stored blog's posts published since its last sync, stores the new ones and moves
	 * the blog's last sync to the newest of them. Returns how many posts were new; a blog that fails
	 * is skipped.
	 */
	public static int checkForNewPosts(Context context) {
		int count = 0;
		DBAdapter dbAdapter = DataUtils.getDBAdapter(context);
		for (BlogFeeds feed : dbAdapter.getFeedTable().getAllFeeds()) {
			try {
				GoogleService service;
				if (feed.getAccountID() != 0) {
					BlogAccount account = dbAdapter.getAccountTable().getAccount(feed.getAccountID());
					service = getService(account.getUser(), account.getPass());
				} else {
					service = getService();
				}
				Query query = new Query(new URL(getPostsFeedUrl(feed.getUrl())));
				query.setPublishedMin(new DateTime(TimeUtils.getDate(feed.getLastSynced())));
				ArrayList<BlogPosts> posts = new ArrayList<BlogPosts>();
				for (Entry e : service.query(query, Feed.class).getEntries()) {
					BlogPosts post = new BlogPosts();
					post.setHtmlLink(e.getHtmlLink() != null ? e.getHtmlLink().getHref() : "NA");
					post.setPostName(e.getTitle().getPlainText());
					post.setAuthor(e.getAuthors().get(0).getName());
					post.setUpdated(e.getUpdated().toUiString());
					post.setLink(e.getSelfLink().getHref());
					post.setPostId(e.getId().substring(e.getId().indexOf("post-") + 5));
					post.setFeedID(feed.getFeedID());
					posts.add(post);
				}
				ArrayList<BlogPosts> added = dbAdapter.getPostTable().insertPosts(posts, feed.getFeedID(), feed.getBlogID());
				if (added.size() > 0) {
					dbAdapter.getFeedTable().updateLastSyncDateOfFeed(feed.getFeedID(), added.get(0).getUpdated());
				}
				count += added.size();
			} catch (Exception e) {
				Log.w(TAG, "Checking " + feed.getUrl() + " failed", e);
			}
		}
		dbAdapter.close();
		return count;
	}
}
