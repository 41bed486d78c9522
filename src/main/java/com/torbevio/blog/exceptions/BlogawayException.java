/*
 * Checked exception type for this app's own failures, with the usual constructors for a message, a
 * cause, or both.
 */
package com.torbevio.blog.exceptions;

public class BlogawayException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public BlogawayException() {
	}

	public BlogawayException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BlogawayException(String detailMessage) {
		super(detailMessage);
	}

	public BlogawayException(Throwable throwable) {
		super(throwable);
	}
}
