/*
 * Keeps each blog feed as a row of the SQLite "feeds" table and converts rows to and from
 * BlogFeeds objects. The "whose" column separates the user's own feeds (value 1) from others, and
 * the default flag is stored as the text "true" or "false". insertFeeds and setDefaultFeed keep
 * one owned feed marked default, which retrieveDefaultFeed then reads back. Every list reader
 * builds a fresh BlogFeeds per row, closes its cursor and sorts the result with Collections.sort,
 * so the order comes from BlogFeeds' own comparison.
 */
package com.torbevio.blog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbevio.blog.bo.BlogFeeds;

import java.util.ArrayList;
import java.util.Collections;

public class FeedTable {

	private static final String TABLE_FEEDS = "feeds";
	private static final String KEY_ID = "_id";
	private static final String KEY_ACCOUNT = "account";
	private static final String KEY_FEED_TITLE = "title";
	private static final String KEY_FEED_URL = "url";
	private static final String KEY_DEFAULT_FEED = "isdefault";
	private static final String KEY_LAST_SYNCED = "last_synced";
	private static final String KEY_FEED_UPDATED = "updated";
	private static final String KEY_FEED_BLOGID = "blogid";
	private static final String KEY_FEED_WHOSE = "whose";
	private static final String KEY_TRUE = "true";
	private static final String KEY_FALSE = "false";

	/** Value of the "whose" column for feeds owned by the user */
	private static final int OWNED_FEED = 1;

	/**
	 * Database handle supplied by the package-level constructor; every method runs its statements
	 * directly on it.
	 */
	private SQLiteDatabase sqlDB;

	FeedTable(SQLiteDatabase database) {
		sqlDB = database;
	}

	/**
	 * The feeds list must hold at least one entry, because get(0) is read before the loop and
	 * throws on an empty list.
	 */
	public void insertFeeds(long accountID, ArrayList<BlogFeeds> feeds) {

		// Only the first feed is tested: if it is owned and no owned feed is stored yet, it
		// becomes the default, so the user's first owned feed ever inserted is the default one.
		if (feeds.get(0).getWhose() == OWNED_FEED) {
			Cursor cursor = sqlDB.query(TABLE_FEEDS, null,
					KEY_FEED_WHOSE + "=" + OWNED_FEED, null,
					null, null, null);
			if (cursor.getCount() == 0) {
				feeds.get(0).setDefault(true);
			}
			cursor.close();
		}
		// One ContentValues is reused for every row; each pass puts all eight columns again, so no
		// value from the previous feed survives into the next insert.
		ContentValues values = new ContentValues();
		for (BlogFeeds feed : feeds) {
			values.put(KEY_ACCOUNT, accountID);
			values.put(KEY_FEED_TITLE, feed.getTitle());
			values.put(KEY_FEED_URL, feed.getUrl());
			if (feed.isDefault()) {
				values.put(KEY_DEFAULT_FEED, KEY_TRUE);
			} else {
				values.put(KEY_DEFAULT_FEED, KEY_FALSE);
			}
			values.put(KEY_LAST_SYNCED, feed.getLastSynced());
			values.put(KEY_FEED_UPDATED, feed.getUpdated());
			values.put(KEY_FEED_BLOGID, feed.getBlogID());
			values.put(KEY_FEED_WHOSE, feed.getWhose());
			sqlDB.insert(TABLE_FEEDS, null, values);
		}
	}

	/**
	 * Reads owned feeds of every account, not of one account.
	 */
	public ArrayList<BlogFeeds> getAllMyFeeds() {
		ArrayList<BlogFeeds> feeds = new ArrayList<BlogFeeds>();
		BlogFeeds feed;
		Cursor cursor = sqlDB.query(TABLE_FEEDS, null, KEY_FEED_WHOSE + "="
				+ OWNED_FEED, null, null, null, null);
		while (cursor.moveToNext()) {
			feed = new BlogFeeds();
			feed.setAccountID(cursor.getInt(cursor.getColumnIndex(KEY_ACCOUNT)));
			feed.setFeedID(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
			feed.setTitle(cursor.getString(cursor.getColumnIndex(KEY_FEED_TITLE)));
			feed.setUrl(cursor.getString(cursor.getColumnIndex(KEY_FEED_URL)));
			// Any stored text other than exactly "false" counts as default, so "true" and any
			// other value both give true.
			if (cursor.getString(cursor.getColumnIndex(KEY_DEFAULT_FEED)).equals(
					KEY_FALSE)) {
				feed.setDefault(false);
			} else {
				feed.setDefault(true);
			}
			feed.setLastSynced(cursor.getString(cursor.getColumnIndex(KEY_LAST_SYNCED)));
			feed.setUpdated(cursor.getString(cursor.getColumnIndex(KEY_FEED_UPDATED)));
			feed.setBlogID(cursor.getString(cursor.getColumnIndex(KEY_FEED_BLOGID)));
			feed.setWhose(cursor.getInt(cursor.getColumnIndex(KEY_FEED_WHOSE)));
			feeds.add(feed);
		}
		cursor.close();
		Collections.sort(feeds);
		return feeds;
	}

	/**
	 * loads all feeds of a particular account by the internal account id
	 * 
	 * @param accountID
	 * @param whoose
	 */
	public ArrayList<BlogFeeds> getFeeds(int accountID, int whoose) {
		ArrayList<BlogFeeds> feeds = new ArrayList<BlogFeeds>();
		BlogFeeds feed;
		Cursor cursor = sqlDB.query(TABLE_FEEDS, null, KEY_ACCOUNT + "="
				+ accountID + " AND " + KEY_FEED_WHOSE + "=" + whoose, null,
				null, null, null);
		while (cursor.moveToNext()) {
			feed = new BlogFeeds();
			feed.setAccountID(cursor.getInt(cursor.getColumnIndex(KEY_ACCOUNT)));
			feed.setFeedID(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
			feed.setTitle(cursor.getString(cursor.getColumnIndex(KEY_FEED_TITLE)));
			feed.setUrl(cursor.getString(cursor.getColumnIndex(KEY_FEED_URL)));
			if (cursor.getString(cursor.getColumnIndex(KEY_DEFAULT_FEED)).equals(
					KEY_FALSE)) {
				feed.setDefault(false);
			} else {
				feed.setDefault(true);
			}
			feed.setLastSynced(cursor.getString(cursor.getColumnIndex(KEY_LAST_SYNCED)));
			feed.setUpdated(cursor.getString(cursor.getColumnIndex(KEY_FEED_UPDATED)));
			feed.setBlogID(cursor.getString(cursor.getColumnIndex(KEY_FEED_BLOGID)));
			feed.setWhose(cursor.getInt(cursor.getColumnIndex(KEY_FEED_WHOSE)));
			feeds.add(feed);
		}
		cursor.close();
		Collections.sort(feeds);
		return feeds;
	}

	/**
	 * Matches the URL against every row, whatever its account or owner; the URL is passed as a
	 * bound argument, not pasted into the clause.
	 */
	public boolean feedExists(String url) {
		boolean retVal = false;
		Cursor cursor = sqlDB.query(TABLE_FEEDS, null, KEY_FEED_URL + "=?",
				new String[] { String.valueOf(url) }, null, null, null);
		if (cursor.getCount() > 0)
			retVal = true;
		cursor.close();
		return retVal;
	}

	/**
	 * Retrieves the details of a particular feed any based on the internal
	 * feedID
	 * 
	 * @param feedID
	 */
	public BlogFeeds getFeedDetails(int feedID) {
		Cursor cursor = sqlDB.query(TABLE_FEEDS, null, KEY_ID + "="
				+ feedID, null, null, null, null);
		BlogFeeds feed = new BlogFeeds();
		cursor.moveToNext();
		{
			feed.setFeedID(feedID);
			feed.setTitle(cursor.getString(cursor.getColumnIndex(KEY_FEED_TITLE)));
			feed.setAccountID(cursor.getInt(cursor.getColumnIndex(KEY_ACCOUNT)));
			feed.setBlogID(cursor.getString(cursor.getColumnIndex(KEY_FEED_BLOGID)));
			feed.setUpdated(cursor.getString(cursor.getColumnIndex(KEY_FEED_UPDATED)));
			feed.setUrl(cursor.getString(cursor.getColumnIndex(KEY_FEED_URL)));
			feed.setWhose(cursor.getInt(cursor.getColumnIndex(KEY_FEED_WHOSE)));
			if (cursor.getString(cursor.getColumnIndex(KEY_DEFAULT_FEED)).equals(
					KEY_FALSE)) {
				feed.setDefault(false);
			} else {
				feed.setDefault(true);
			}
			feed.setLastSynced(cursor.getString(cursor.getColumnIndex(KEY_LAST_SYNCED)));
		}
		cursor.close();
		return feed;

	}

	/**
	 * Clears the flag on every owned feed first and only then sets it on feedID; reversing the two
	 * updates would clear the new default as well.
	 */
	public void setDefaultFeed(int accountID, int feedID) {
		ContentValues values = new ContentValues();
		values.put(KEY_DEFAULT_FEED, KEY_FALSE);
		// The clear applies to owned feeds of all accounts.
		sqlDB.update(TABLE_FEEDS, values,KEY_FEED_WHOSE+"="+OWNED_FEED ,
				null);
		// put replaces the "false" value under the same key, so the reused values now carry only
		// "true".
		values.put(KEY_DEFAULT_FEED, KEY_TRUE);
		sqlDB.update(TABLE_FEEDS, values, KEY_ID + "=" + feedID, null);
	}

	/**
	 * Returns null when no owned feed is flagged default; if several are flagged, only the first
	 * row is read.
	 */
	public BlogFeeds retrieveDefaultFeed() {
		BlogFeeds feed = new BlogFeeds();
		Cursor cursor = sqlDB.query(TABLE_FEEDS, null, KEY_DEFAULT_FEED
				+ "='" + KEY_TRUE + "' AND " + KEY_FEED_WHOSE+"="+OWNED_FEED, null, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToNext();
			{
				feed.setAccountID(cursor.getInt(cursor.getColumnIndex(KEY_ACCOUNT)));
				feed.setFeedID(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
				feed.setTitle(cursor.getString(cursor.getColumnIndex(KEY_FEED_TITLE)));
				feed.setUrl(cursor.getString(cursor.getColumnIndex(KEY_FEED_URL)));
				if (cursor.getString(cursor.getColumnIndex(KEY_DEFAULT_FEED)).equals(
						KEY_FALSE)) {
					feed.setDefault(false);
				} else {
					feed.setDefault(true);
				}
				feed.setLastSynced(cursor.getString(cursor.getColumnIndex(KEY_LAST_SYNCED)));
				feed.setUpdated(cursor.getString(cursor.getColumnIndex(KEY_FEED_UPDATED)));
				feed.setBlogID(cursor.getString(cursor.getColumnIndex(KEY_FEED_BLOGID)));
				feed.setWhose(cursor.getInt(cursor.getColumnIndex(KEY_FEED_WHOSE)));
			}
		}else{
			feed = null;
		}
		cursor.close();
		return feed;
	}

	/**
	 * Removes only the feed row; its posts live in the posts table and are removed separately.
	 */
	public void deleteFeedByID(int selectedBlog) {
		sqlDB.delete(TABLE_FEEDS, KEY_ID + "=" + selectedBlog, null);
	}

	/**
	 * Reads every row, owned or not, of every account.
	 */
	public ArrayList<BlogFeeds> getAllFeeds() {
		ArrayList<BlogFeeds> feeds = new ArrayList<BlogFeeds>();
		BlogFeeds feed;
		Cursor cursor = sqlDB.query(TABLE_FEEDS, null, null, null, null, null,
				null);
		while (cursor.moveToNext()) {
			feed = new BlogFeeds();
			feed.setAccountID(cursor.getInt(cursor.getColumnIndex(KEY_ACCOUNT)));
			feed.setFeedID(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
			feed.setTitle(cursor.getString(cursor.getColumnIndex(KEY_FEED_TITLE)));
			feed.setUrl(cursor.getString(cursor.getColumnIndex(KEY_FEED_URL)));
			if (cursor.getString(cursor.getColumnIndex(KEY_DEFAULT_FEED)).equals(
					KEY_FALSE)) {
				feed.setDefault(false);
			} else {
				feed.setDefault(true);
			}
			feed.setLastSynced(cursor.getString(cursor.getColumnIndex(KEY_LAST_SYNCED)));
			feed.setUpdated(cursor.getString(cursor.getColumnIndex(KEY_FEED_UPDATED)));
			feed.setBlogID(cursor.getString(cursor.getColumnIndex(KEY_FEED_BLOGID)));
			feed.setWhose(cursor.getInt(cursor.getColumnIndex(KEY_FEED_WHOSE)));
			feeds.add(feed);
		}
		cursor.close();
		Collections.sort(feeds);
		return feeds;
	}

	/**
	 * Unlike the two-argument overload, this returns the account's feeds of every owner value.
	 */
	public ArrayList<BlogFeeds> getFeeds(int accountID) {
		ArrayList<BlogFeeds> feeds = new ArrayList<BlogFeeds>();
		BlogFeeds feed;
		Cursor cursor = sqlDB.query(TABLE_FEEDS, null, KEY_ACCOUNT + "="
				+ accountID, null, null, null, null);
		while (cursor.moveToNext()) {
			feed = new BlogFeeds();
			feed.setAccountID(cursor.getInt(cursor.getColumnIndex(KEY_ACCOUNT)));
			feed.setFeedID(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
			feed.setTitle(cursor.getString(cursor.getColumnIndex(KEY_FEED_TITLE)));
			feed.setUrl(cursor.getString(cursor.getColumnIndex(KEY_FEED_URL)));
			if (cursor.getString(cursor.getColumnIndex(KEY_DEFAULT_FEED)).equals(
					KEY_FALSE)) {
				feed.setDefault(false);
			} else {
				feed.setDefault(true);
			}
			feed.setLastSynced(cursor.getString(cursor.getColumnIndex(KEY_LAST_SYNCED)));
			feed.setUpdated(cursor.getString(cursor.getColumnIndex(KEY_FEED_UPDATED)));
			feed.setBlogID(cursor.getString(cursor.getColumnIndex(KEY_FEED_BLOGID)));
			feed.setWhose(cursor.getInt(cursor.getColumnIndex(KEY_FEED_WHOSE)));
			feeds.add(feed);
		}
		cursor.close();
		Collections.sort(feeds);
		return feeds;
	}
	
	/**
	 * Counts by loading and sorting the full list for the account.
	 */
	public int getNumberOfFeedsInAcoount(int accountID) {
		ArrayList<BlogFeeds> feeds = getFeeds(accountID);
		return feeds.size();
	}
	
	/**
	 * Writes the same string to both last_synced and updated.
	 */
	public void updateLastSyncDateOfFeed(int feedInternalID,String dateTime) {
		ContentValues values = new ContentValues();
		values.put(KEY_LAST_SYNCED, dateTime);
		values.put(KEY_FEED_UPDATED, dateTime);
		sqlDB.update(TABLE_FEEDS, values, KEY_ID + "=" + feedInternalID, null);
	}

}
