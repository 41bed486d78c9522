/*
 * Holds one post's identifiers, author, title, links, read flag and update time, deriving a
 * display form of the time whenever it is set. Posts sort by parsed update time, newest first.
 */
package com.torbevio.blog.bo;

import com.torbevio.blog.utils.TimeUtils;

import java.util.Date;

public class BlogPosts implements Comparable<BlogPosts> {
	private String postId;
	private String blogId;
	private int feedID;
	private String author;
	private String updated;
	private String formattedUpdated;
	private String link;
	private String postName;
	private boolean isRead;
	private String htmlLink;
	private int postInternalId;

	public String getHtmlLink() {
		return htmlLink;
	}

	public void setHtmlLink(String htmlLink) {
		this.htmlLink = htmlLink;
	}

	public int getFeedID() {
		return feedID;
	}

	public void setFeedID(int feedID) {
		this.feedID = feedID;
	}

	public String getPostName() {
		return postName;
	}

	public void setPostName(String postName) {
		this.postName = postName;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getUpdated() {
		return updated;
	}

	public void setUpdated(String updated) {
		this.updated = updated;
                // formattedUpdated has no setter, so this line is its only source.
                formattedUpdated = TimeUtils.getFormattedDate(updated);
	}

	public String getPostId() {
		return postId;
	}

	public void setPostId(String postid) {
		this.postId = postid;
	}

	public String getBlogId() {
		return blogId;
	}

	public void setBlogId(String blogId) {
		this.blogId = blogId;
	}

	public int getPostInternalId() {
		return postInternalId;
	}

	public void setPostInternalId(int postInternalId) {
		this.postInternalId = postInternalId;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getFormattedUpdated() {
		return formattedUpdated;
	}

	/**
	 * Parses updated anew on every call; compareTo calls it up to four times per comparison.
	 */
	public Date getUpdatedDate() {
		return TimeUtils.getDate(updated);
	}

	public int compareTo(BlogPosts posts) {

		// Example: a post updated later than the other gives -1, so it comes first in an ascending
		// sort; an earlier one gives 1 and the same instant gives 0.
		return this.getUpdatedDate().after(posts.getUpdatedDate()) ? -1 : this.getUpdatedDate().before(posts.getUpdatedDate()) ? 1 : 0;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}
}
