/*
 * Declares an empty class in the database package, with no fields or methods.
 */
package com.torbevio.blog.db;

public class CommentTable {

}
