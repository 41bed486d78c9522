/*
 * Stores blog posts in the SQLite "posts" table, each linked to its feed by the feedid column and
 * identified both by the row's _id and by its own post id. insertPosts merges a fetched batch into
 * the table, adding posts whose post id is new for the feed and rewriting the rest in place while
 * keeping their read flag. The read flag is written as a Java boolean, which SQLite keeps as 1 or
 * 0; the readers test for the text "1", getUnreadPosts selects is_read=0 and markAsRead writes
 * true. Readers return new BlogPosts objects, sorted by BlogPosts' own comparison where
 * Collections.sort is called.
 */
package com.torbevio.blog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbevio.blog.bo.BlogPosts;
import com.torbevio.blog.bo.PostsToRead;

import java.util.ArrayList;
import java.util.Collections;

public class PostTable {

	private static final String TABLE_POST = "posts";
	private static final String KEY_ID = "_id";
	private static final String KEY_AUTHOR = "author";
	private static final String KEY_FEED_ID = "feedid";
	private static final String KEY_POSTID = "postid";
	private static final String KEY_POST_NAME = "post_title";
	private static final String KEY_FEED_UPDATED = "updated";
	private static final String KEY_FEED_BLOGID = "blogid";
	private static final String KEY_POST_LINK = "link";
	private static final String KEY_POST_IS_READ = "is_read";
	private static final String KEY_POST_HTML_LINK = "html_link";

	/**
	 * Database handle supplied by the package-level constructor.
	 */
	private SQLiteDatabase sqlDB;

	PostTable(SQLiteDatabase database) {
		sqlDB = database;
	}

	/**
	 * Inserts new posts and updates the ones already stored; returns a list
	 * of the posts added
	 * 
	 * @param listOfPosts
	 * @param feedID
	 * @param blogId
	 */
	public ArrayList<BlogPosts> insertPosts(ArrayList<BlogPosts> listOfPosts,
			int feedID, String blogId) {
		ContentValues values = new ContentValues();
		ArrayList<BlogPosts> postsAdded = new ArrayList<BlogPosts>();
		// Post ids are looked up for the feedID argument, while each inserted row takes its feedid
		// from the post itself.
		ArrayList<String> postIDsInDB = retrieveDBPostIDs(feedID);

		for (BlogPosts post : listOfPosts) {
			long retVal = -1;
			// A post counts as new only when its post id is absent from this feed's stored ids;
			// contains compares strings with equals.
			if (!postIDsInDB.contains(post.getPostId())) {
				values.put(KEY_AUTHOR, post.getAuthor());
				values.put(KEY_FEED_ID, post.getFeedID());
				values.put(KEY_POSTID, post.getPostId());
				values.put(KEY_POST_NAME, post.getPostName());
				values.put(KEY_FEED_UPDATED, post.getUpdated());
				values.put(KEY_FEED_BLOGID, blogId);
				values.put(KEY_POST_LINK, post.getLink());
				values.put(KEY_POST_IS_READ, post.isRead());
				values.put(KEY_POST_HTML_LINK, post.getHtmlLink());
				// insert returns the new row id, or -1 if the row could not be added.
				retVal = sqlDB.insert(TABLE_POST, null, values);
				post.setPostInternalId((int) retVal);
				postsAdded.add(post);
			} else {
				values.put(KEY_AUTHOR, post.getAuthor());
				values.put(KEY_FEED_ID, post.getFeedID());
				values.put(KEY_POSTID, post.getPostId());
				values.put(KEY_POST_NAME, post.getPostName());
				values.put(KEY_FEED_UPDATED, post.getUpdated());
				values.put(KEY_FEED_BLOGID, blogId);
				values.put(KEY_POST_LINK, post.getLink());
				values.put(KEY_POST_HTML_LINK, post.getHtmlLink());
				// The stored read flag stays: drop the one that a new post before this one put.
				values.remove(KEY_POST_IS_READ);
				// Existing rows are matched on the link column, not on post id; retVal here is the
				// number of rows changed, and that count is what setPostInternalId below stores.
				retVal = sqlDB.update(TABLE_POST, values, KEY_POST_LINK
						+ "=?", new String[] { String.valueOf(post.getLink()) });
			}
			post.setPostInternalId((int) retVal);
		}
		// Only inserted posts are returned; updated ones are changed in place but left out.
		return postsAdded;
	}

	/**
	 * retrieves a list of the posts on a feed
	 * 
	 * @param feedID
	 */
	public ArrayList<BlogPosts> getPostsByFeedID(int feedID) {
		ArrayList<BlogPosts> posts = new ArrayList<BlogPosts>();
		BlogPosts post;
		Cursor cursor = sqlDB.query(TABLE_POST, null,
				KEY_FEED_ID + "=" + feedID, null, null, null, null);
		while (cursor.moveToNext()) {
			post = new BlogPosts();
			post.setAuthor(cursor.getString(cursor.getColumnIndex(KEY_AUTHOR)));
			post.setBlogId(cursor.getString(cursor.getColumnIndex(KEY_FEED_BLOGID)));
			post.setFeedID(feedID);
			post.setPostId(cursor.getString(cursor.getColumnIndex(KEY_POSTID)));
			post.setPostName(cursor.getString(cursor.getColumnIndex(KEY_POST_NAME)));
			post.setUpdated(cursor.getString(cursor.getColumnIndex(KEY_FEED_UPDATED)));
			post.setPostInternalId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
			post.setLink(cursor.getString(cursor.getColumnIndex(KEY_POST_LINK)));
			String isRead = cursor.getString(cursor.getColumnIndex(KEY_POST_IS_READ));
			post.setHtmlLink(cursor.getString(cursor.getColumnIndex(KEY_POST_HTML_LINK)));
			// Stored true reads back as "1"; any other text, including "0", gives an unread post.
			if (isRead.equals("1")) {
				{
					post.setRead(true);
				}
			} else {
				post.setRead(false);
			}
			posts.add(post);
		}
		cursor.close();
		Collections.sort(posts);
		return posts;
	}

	public BlogPosts retrievePostByID(int rowID) {
		BlogPosts post;
		Cursor cursor = sqlDB.query(TABLE_POST, null, KEY_ID + "=" + rowID,
				null, null, null, null);
		// Expects rowID to match a stored row: moveToNext's result is not checked before the
		// columns are read.
		cursor.moveToNext();
		{
			post = new BlogPosts();
			post.setPostInternalId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
			post.setAuthor(cursor.getString(cursor.getColumnIndex(KEY_AUTHOR)));
			post.setBlogId(cursor.getString(cursor.getColumnIndex(KEY_FEED_BLOGID)));
			post.setFeedID(cursor.getInt(cursor.getColumnIndex(KEY_FEED_ID)));
			post.setPostId(cursor.getString(cursor.getColumnIndex(KEY_POSTID)));
			post.setPostName(cursor.getString(cursor.getColumnIndex(KEY_POST_NAME)));
			post.setUpdated(cursor.getString(cursor.getColumnIndex(KEY_FEED_UPDATED)));
			post.setLink(cursor.getString(cursor.getColumnIndex(KEY_POST_LINK)));
			String isRead = cursor.getString(cursor.getColumnIndex(KEY_POST_IS_READ));
			post.setHtmlLink(cursor.getString(cursor.getColumnIndex(KEY_POST_HTML_LINK)));
			if (isRead.equals("1")) {
				post.setRead(true);
			} else {
				post.setRead(false);
			}
		}
		cursor.close();
		return post;
	}

	/**
	 * Deletes a post based on its post id
	 * 
	 * @param postID
	 */
	public void deletePostByPostID(String postID) {
		// Deletes every row with this post id, whatever its feed.
		sqlDB.delete(TABLE_POST, KEY_POSTID + "=?",
				new String[] { String.valueOf(postID) });
	}

	/**
	 * Loads the feed's posts and deletes each by post id, so a row in another feed sharing one of
	 * those post ids is deleted too.
	 */
	public void deleteAllPostsForFeed(int feedId) {
		ArrayList<BlogPosts> listOfPosts = getPostsByFeedID(feedId);
		for (BlogPosts post : listOfPosts) {
			deletePostByPostID(post.getPostId());
		}
	}

	public void markAsRead(int postInternalId) {
		ContentValues values = new ContentValues();
		// The boolean is stored as 1, which the readers' "1" test and getUnreadPosts' is_read=0
		// filter rely on.
		values.put(KEY_POST_IS_READ, true);
		sqlDB.update(TABLE_POST, values, KEY_ID + "=" + postInternalId, null);
	}

	private ArrayList<String> retrieveDBPostIDs(int feedID) {
		Cursor cursor = sqlDB.query(TABLE_POST, null,
				KEY_FEED_ID + "=" + feedID, null, null, null, null);
		ArrayList<String> listOfBlogIDs = new ArrayList<String>();
		while (cursor.moveToNext()) {
			listOfBlogIDs.add(cursor.getString(cursor.getColumnIndex(KEY_POSTID)));
		}
		cursor.close();
		return listOfBlogIDs;
	}

	public ArrayList<PostsToRead> getUnreadPosts() {
		ArrayList<PostsToRead> listOfPosts = new ArrayList<PostsToRead>();
		PostsToRead post;
		// Covers posts of all feeds; the result is not sorted.
		Cursor cursor = sqlDB.query(TABLE_POST, null, KEY_POST_IS_READ + "=0",
				null, null, null, null);
		while (cursor.moveToNext()) {
			post = new PostsToRead();
			// The PostsToRead post id is the row's _id, not the postid column.
			post.setPostId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
			post.setFeedId(cursor.getInt(cursor.getColumnIndex(KEY_FEED_ID)));
			post.setPostTitle(cursor.getString(cursor.getColumnIndex(KEY_POST_NAME)));
			listOfPosts.add(post);
		}
		cursor.close();
		return listOfPosts;
	}

	/**
	 * retrieves a list of the posts on a feed for pagination
	 * 
	 * @param feedID the internal feed id
	 * @param pageNo the page to load
	 */
	public ArrayList<BlogPosts> getPostsByFeedIDAndPage(int feedID, int pageNo) {
		ArrayList<BlogPosts> posts = new ArrayList<BlogPosts>();
		BlogPosts post;
		// Pages start at 0 and hold 10 rows: pageNo 2 gives start 20, so LIMIT 20,10 returns rows
		// 21 to 30 in newest-updated-first order.
		int start = (pageNo) * 10;
		int end = 10;

		// ordering and paging are appended to the selection clause
		String limit = " order by " + KEY_FEED_UPDATED + " DESC LIMIT " + start
				+ "," + end;
		// With a clause of feedid=5 plus the appended text, the query runs as WHERE feedid=5 order
		// by updated DESC LIMIT 20,10; updated is compared as stored text.
		Cursor cursor = sqlDB.query(TABLE_POST, null, KEY_FEED_ID + "="
				+ feedID + limit, null, null, null, null);
		while (cursor.moveToNext()) {
			post = new BlogPosts();
			post.setAuthor(cursor.getString(cursor.getColumnIndex(KEY_AUTHOR)));
			post.setBlogId(cursor.getString(cursor.getColumnIndex(KEY_FEED_BLOGID)));
			post.setFeedID(feedID);
			post.setPostId(cursor.getString(cursor.getColumnIndex(KEY_POSTID)));
			post.setPostName(cursor.getString(cursor.getColumnIndex(KEY_POST_NAME)));
			post.setUpdated(cursor.getString(cursor.getColumnIndex(KEY_FEED_UPDATED)));
			post.setPostInternalId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
			post.setLink(cursor.getString(cursor.getColumnIndex(KEY_POST_LINK)));
			String isRead = cursor.getString(cursor.getColumnIndex(KEY_POST_IS_READ));
			post.setHtmlLink(cursor.getString(cursor.getColumnIndex(KEY_POST_HTML_LINK)));
			if (isRead.equals("1")) {
				{
					post.setRead(true);
				}
			} else {
				post.setRead(false);
			}
			posts.add(post);
		}
		cursor.close();
		// The rows of the page are then re-sorted by BlogPosts' own comparison, which may differ
		// from the SQL order.
		Collections.sort(posts);
		return posts;
	}
	
	
	
	/**
	 * Sets post_title on every row whose link column equals the second argument.
	 */
	public void updatePost(String title,String htmlLink) {

		ContentValues values = new ContentValues();
		values.put(KEY_POST_NAME, title);
		sqlDB.update(TABLE_POST, values, KEY_POST_LINK + "=?",
				new String[] { String.valueOf(htmlLink) });
	}
}
