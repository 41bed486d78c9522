/*
 * Holds the database file name, schema version, table and column names, and the CREATE TABLE
 * statements built from them, which DBAdapter's helper runs on a new install.
 */
package com.torbevio.blog.db;

public class DBConstants {
	public static final String DB_NAME = "blogger.dbs";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new version on the
	 * next open; the upgrade steps in DBAdapter test against these numbers.
	 */
	public static final int DB_VER = 11;
	public static final String TB_ACCOUNT = "accounts";
	public static final String TB_FEEDS = "feeds";
	public static final String TB_POSTS = "posts";
	public static final String TB_TAGS = "tags";
	public static final String TB_DRAFTS = "drafts";
	public static final String TB_COMMENTS = "comments";

	/**
	 * Primary key column of every table; DBAdapter's onUpgrade also writes it as the literal
	 * "_id".
	 */
	public static final String KEY_ROW = "_id";
	// ----Account table cols----//
	public static final String C_ACC_USER = "username";
	public static final String C_ACC_NAME = "name";
	public static final String C_ACC_PASS = "password";
	public static final String C_ACC_FEEDS = "feeds";
	/**
	 * Holds the text "true" or "false", not a boolean.
	 */
	public static final String C_ACC_DEFAULT = "isdefault";

	// ----Feeds table cols----//
	public static final String C_FEED_ACCOUNTID = "account";
	public static final String C_FEED_TITLE = "title";
	public static final String C_FEED_FEEDURL = "url";
	/**
	 * Same column name as the accounts default flag, but in the feeds table.
	 */
	public static final String C_FEED_DEFAULT = "isdefault";
	public static final String C_FEED_UPDATED = "updated";
	public static final String C_FEED_BLOGID = "blogid";
	public static final String C_FEED_WHOSE = "whose";
	public static final String C_FEED_LAST_SYNCED = "last_synced";

	// ----Posts table cols----//
	public static final String C_POSTS_FEEDID = "feedid";
	public static final String C_POSTS_TITLE = "post_title";
	public static final String C_POSTS_UPDATED = "updated";
	public static final String C_POSTS_AUTHOR = "author";
	public static final String C_POSTS_POSTID = "postid";
	public static final String C_POSTS_BLOGID = "blogid";
	public static final String C_POSTS_LINK = "link";
	/**
	 * Typed boolean, which SQLite stores as an integer; rows given the column by the upgrade
	 * default to 0.
	 */
	public static final String C_POSTS_ISREAD = "is_read";
        public static final String C_POSTS_HTMLLINK = "html_link";
	
	// ----Drafts table cols----//
	public static final String C_DRAFTS_FEEDID = "feedid";
	public static final String C_DRAFTS_FEEDNAME = "feedname";
	public static final String C_DRAFTS_TITLE = "title";
	public static final String C_DRAFTS_CONTENT = "content";
	public static final String C_DRAFTS_TAGS = "tags";
	public static final String C_DRAFTS_ATTACHMENT = "attachment";
	
	// ----Tags table cols----//
	public static final String C_TAGS = "tags";
	
	// ----CREATE TABLE STATEMENTS----//
	public static final String SQL_C_TABLE_ACCOUNT = "create table " + TB_ACCOUNT + "(" + KEY_ROW + " integer primary key autoincrement,"
			+ C_ACC_USER + " text," + C_ACC_NAME + " text," + C_ACC_PASS + " text," + C_ACC_FEEDS + " text," + C_ACC_DEFAULT + " text);";

	/**
	 * The feeds, posts and drafts statements already carry last_synced, is_read, html_link and
	 * attachment, the columns onUpgrade adds with ALTER TABLE, so a new column needs adding both
	 * here and as an upgrade step.
	 */
	public static final String SQL_C_TABLE_FEEDS = "create table " + TB_FEEDS + "(" + KEY_ROW + " integer primary key autoincrement,"
			+ C_FEED_ACCOUNTID + " integer," + C_FEED_TITLE + " text," + C_FEED_FEEDURL + " text," + C_FEED_DEFAULT + " text,"
			+ C_FEED_UPDATED + " text," + C_FEED_BLOGID + " text," + C_FEED_WHOSE + " integer," + C_FEED_LAST_SYNCED + " text);";

	public static final String SQL_C_TABLE_POSTS = "create table " + TB_POSTS + "(" + KEY_ROW + " integer primary key autoincrement," + C_POSTS_FEEDID
			+ " integer," + C_POSTS_TITLE + " text," + C_POSTS_UPDATED + " text," + C_POSTS_AUTHOR + " text," + C_POSTS_POSTID + " text," + C_POSTS_BLOGID
			+ " text," + C_POSTS_LINK + " text," + C_POSTS_ISREAD + " boolean," + C_POSTS_HTMLLINK + " text);";
	
	/**
	 * feedid is typed integer; DraftTable writes it as a Long.
	 */
	public static final String SQL_C_TABLE_DRAFTS = "create table " + TB_DRAFTS + "(" + KEY_ROW + " integer primary key autoincrement,"
			+ C_DRAFTS_FEEDID + " integer," + C_DRAFTS_FEEDNAME + " text, " + C_DRAFTS_TITLE + " text," + C_DRAFTS_CONTENT + " text, " + C_DRAFTS_TAGS + " text, " + C_DRAFTS_ATTACHMENT + " text);";
	
	/**
	 * Run by onCreate and again by several upgrade steps; it has no IF NOT EXISTS, so a second run
	 * on the same database throws.
	 */
	public static final String SQL_C_TABLE_TAGS = "create table " + TB_TAGS + "(" + KEY_ROW + " integer primary key autoincrement," + C_TAGS + " text);";
}
