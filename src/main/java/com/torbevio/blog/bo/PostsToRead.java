package com.torbevio.blog.bo;

/**
 * An unread post as UnreadPosts lists it: its row id, its feed and its title.
 */
public class PostsToRead {
	private int postId;
	private int feedId;
	private String postTitle;

	public int getPostId() {
		return postId;
	}

	public void setPostId(int postId) {
		this.postId = postId;
	}

	public int getFeedId() {
		return feedId;
	}

	public void setFeedId(int feedId) {
		this.feedId = feedId;
	}

	public String getPostTitle() {
		return postTitle;
	}

	public void setPostTitle(String postTitle) {
		this.postTitle = postTitle;
	}
}
