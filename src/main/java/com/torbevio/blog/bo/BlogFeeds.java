/*
 * Holds one blog feed's identifiers, title, URL, owner kind and timestamps, and keeps a display
 * copy of the update time in step with the raw value. Equality and hashing rest on feedID alone,
 * while ordering rests on the parsed update time, so two feeds can be unequal yet compare as 0.
 */
package com.torbevio.blog.bo;

import com.torbevio.blog.utils.TimeUtils;

import java.util.Date;

public class BlogFeeds implements Comparable<BlogFeeds>{
	private int feedID;
	private int accountID;
	private String title;
	private String url;
	private boolean isDefault;
	private String updated;
	private String formattedUpdated;
	private String blogID;
	/**
	 * Same value as the default that DBAdapter's upgrade gives the feeds table's last_synced
	 * column.
	 */
	private String lastSynced = "2008-01-01 00:00";
	/**
	 * MINE, OTHERS and WPBLOGS are the values meant for the whose field.
	 */
	public static final int MINE = 1;
	public static final int OTHERS = 2;
	public static final int WPBLOGS = 3;
	private int whose;
	public BlogFeeds() {

	}
	public BlogFeeds(String url) {
		this.url = url;
	}
	public int getFeedID() {
		return feedID;
	}

	public void setFeedID(int id) {
		this.feedID = id;
	}
	public int getAccountID() {
		return accountID;
	}

	public void setAccountID(int accountID) {
		this.accountID = accountID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public String getUpdated() {
		return updated;
	}

	public void setUpdated(String updated) {
		this.updated = updated;
                // formattedUpdated is only set here, so it always reflects the last value passed
                // to setUpdated.
                formattedUpdated = TimeUtils.getFormattedDate(updated);
	}

	public String getBlogID() {
		return blogID;
	}

	public void setBlogID(String blogID) {
		this.blogID = blogID;
	}

	public int getWhose() {
		return whose;
	}

	public void setWhose(int whose) {
		this.whose = whose;
	}
	public String getFormattedUpdated() {
		return formattedUpdated;
	}
	public String getLastSynced() {
		return lastSynced;
	}
	public void setLastSynced(String date) {
		lastSynced = date;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof BlogFeeds)) {
			return false;
		}
		BlogFeeds feeds = (BlogFeeds)obj;
		return feeds.getFeedID() == feedID;
	}

	public int hashCode() {
		return feedID;
	}
	/**
	 * Sorts newest first: if this feed's updated parses to a later date than the other's, the
	 * result is -1, an earlier date gives 1 and equal dates give 0.
	 */
	public int compareTo(BlogFeeds feeds) {
		int value = 0;
		Date date = TimeUtils.getDate(this.getUpdated());
		Date dat = TimeUtils.getDate(feeds.getUpdated());
		if(date.after(dat)) {
			value = -1;
		} else if(date.before(dat)) {
			value = 1;
		}
		return value;
	}
	
}
