/*
 * Drives the blog-reading screens under Robolectric against the stub server held in stub. The
 * tests follow a blog by its address, page and refresh posts, read, share and delete a post, and
 * list and reply to comments. Each test builds a screen with Robolectric.buildActivity and passes
 * the intent that screen started to the next buildActivity call, so every screen gets the extras
 * its caller put in. Checks read toasts, list rows and the local database. Background work is
 * awaited with waitFor, and the main looper is idled where a result is posted back to the list.
 */
package com.torbevio.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.torbevio.blog.bo.BlogPosts;
import com.torbevio.blog.db.DBAdapter;
import com.torbevio.blog.layouts.AddFeedDialog;
import com.torbevio.blog.utils.ExceptionUtils;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest extends Harness {

	/**
	 * Opens the add-blog dialog through the menu, types the address and presses OK. The dialog is
	 * returned so a caller can check whether it closed.
	 */
	private AddFeedDialog follow(BlogRoll roll, String url) throws InterruptedException {
		roll.onOptionsItemSelected(item("Add Blog"));
		AddFeedDialog dialog = (AddFeedDialog) ShadowDialog.getLatestDialog();
		type(dialog, R.id.editFeedUrl, url);
		// The toast is reset first so the wait below ends on the toast this attempt produces, not
		// one left from an earlier attempt.
		ShadowToast.reset();
		dialog.findViewById(R.id.btnOk).performClick();
		// The toast is the only sign here that adding finished, so each attempt the test makes is
		// expected to end in one.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return dialog;
	}

	/**
	 * The cast to TextView also covers EditText fields, which is what the add-blog dialog's URL
	 * field is set through.
	 */
	private static void type(android.app.Dialog dialog, int id, String text) {
		((TextView) dialog.findViewById(id)).setText(text);
	}

	@Test
	public void followBlogByItsAddress() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.imgReadBlogs).performClick();
		BlogRoll roll = Robolectric.buildActivity(BlogRoll.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ListView list = roll.findViewById(R.id.listBlogs);

		// Four attempts in order: an empty address, an address the stub answers with "Not Found",
		// a valid blog, and the same blog again, which is refused as a duplicate.
		follow(roll, "");
		assertEquals(app().getString(R.string.MSG_ADD_FEED), ShadowToast.getTextOfLatestToast());
		follow(roll, stub.base() + "/blogs/9999");
		assertEquals("Not Found", ShadowToast.getTextOfLatestToast());
		AddFeedDialog dialog = follow(roll, stub.base() + "/blogs/2001/");
		assertEquals(app().getString(R.string.T_FEED_CONFIGURED), ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
		// Idling the main looper lets the list update that adding posted run before the row count
		// is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		// The expected name keeps the leading spaces the row shows before the blog title.
		assertEquals("    Bob cooks", ((TextView) row(list, 0).findViewById(R.id.tvFeedName)).getText().toString());
		follow(roll, stub.base() + "/blogs/2001/");
		assertEquals(app().getString(R.string.T_DUPLICATE_FEED), ShadowToast.getTextOfLatestToast());

		// Commenting needs a stored account.
		Reader reader = read(refresh(feed("2001").getFeedID()), 0);
		// Reader puts the shown body in the static strContent, so the check reads it there rather
		// than from the WebView.
		assertTrue(Reader.strContent.toString().contains("Leeks and potatoes."));
		// No account is stored in this test, so asking to comment ends in the no-account toast.
		reader.onOptionsItemSelected(item("Comment"));
		assertEquals(app().getString(R.string.T_NO_ACC_ADDED), ShadowToast.getTextOfLatestToast());

		// The long click selects the row for the context menu; Delete then clears it from both the
		// list and the feeds table.
		roll.onItemLongClick(list, row(list, 0), 0, 0);
		roll.onContextItemSelected(item("Delete"));
		assertEquals(0, list.getAdapter().getCount());
		DBAdapter db = db();
		assertEquals(0, db.getFeedTable().getAllFeeds().size());
		db.close();

		// By its feed address the blog is followed and read as well.
		follow(roll, stub.base() + "/blogs/2001/feeds/posts/default");
		assertEquals(app().getString(R.string.T_FEED_CONFIGURED), ShadowToast.getTextOfLatestToast());
		// Following by the feed address stores the same blog, so refreshing the new feed id yields
		// its one post.
		assertEquals(1, refresh(feed("2001").getFeedID()).<ListView>findViewById(R.id.listPosts).getAdapter().getCount());
	}

	@Test
	public void postsRefreshMarksDraftsAndOpensThePostInReader() throws Exception {
		// Refreshing blog 1001 fills the list with three posts; row 0 is Ann's draft, marked as
		// such in its author line.
		addAccount("Ann", "ann@example.com", "annpass");
		Posts posts = refresh(feed("1001").getFeedID());
		ListView list = posts.findViewById(R.id.listPosts);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("By: Ann (draft)", ((TextView) row(list, 0).findViewById(R.id.tvAuthor)).getText().toString());
		// Clicking a draft only shows a toast; it does not open Reader.
		posts.onItemClick(list, row(list, 0), 0, 0);
		assertEquals("You cannot view a draft", ShadowToast.getTextOfLatestToast());

		// Opening row 2 marks the post read in the BlogPosts object kept as that row's tag.
		Reader reader = read(posts, 2);
		BlogPosts post = (BlogPosts) row(list, 2).getTag();
		assertTrue(post.isRead());
		assertEquals("    Autumn hills", ((TextView) reader.findViewById(R.id.tvPostTitle)).getText().toString());
		String shown = Reader.strContent.toString();
		// The body is followed by a line break and the post's labels, joined by a comma and a
		// space.
		assertTrue(shown, shown.contains("<p>The <b>hills</b> were red.</p><br>Labels: walks, autumn"));
	}

	@Test
	public void privatePostIsFetchedAgainWithItsAccountsToken() throws Exception {
		addAccount("Ann", "ann@example.com", "annpass");
		// Blog 1002's post is private; its content only shows when the post is fetched again with
		// the stored account's token, with no "Not authorized" toast left behind.
		Reader reader = read(refresh(feed("1002").getFeedID()), 0);
		assertTrue(Reader.strContent.toString().contains("Only for me."));
		assertFalse("Not authorized".equals(ShadowToast.getTextOfLatestToast()));
		reader.onOptionsItemSelected(item("See Comments"));
		Intent comments = shadowOf(reader).getNextStartedActivity();
		// See Comments passes the post id and a nonzero authstr extra to the comments screen.
		assertEquals("21", comments.getStringExtra("post_id"));
		assertTrue(comments.getIntExtra("authstr", 0) != 0);
	}

	@Test
	public void readerSharesAndDeletesOwnPosts() throws Exception {
		addAccount("Ann", "ann@example.com", "annpass");
		Posts posts = refresh(feed("1001").getFeedID());
		Reader reader = read(posts, 1);
		reader.onOptionsItemSelected(item("Share"));
		// Share wraps an ACTION_SEND intent in a chooser, so the inner intent is read from
		// EXTRA_INTENT; its text ends with the post's page address.
		Intent share = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(stub.base() + "/blogs/1001/12.html"));

		reader.onOptionsItemSelected(item("Delete"));
		waitFor(reader::isFinishing);
		// Delete finishes Reader with result code 5 and the deleted post id, and drops the post
		// locally, so three stored posts become two.
		assertEquals(5, shadowOf(reader).getResultCode());
		assertEquals("12", shadowOf(reader).getResultIntent().getStringExtra("postID"));
		DBAdapter db = db();
		assertEquals(2, db.getPostTable().getPostsByFeedID(feed("1001").getFeedID()).size());
		db.close();
		// A new refresh also shows two, so the post is gone from the stub blog as well.
		Posts again = refresh(feed("1001").getFeedID());
		ListView list = again.findViewById(R.id.listPosts);
		assertEquals(2, list.getAdapter().getCount());

		// Offline the post stays stored, and the screen may close before the answer comes.
		again.onItemClick(list, row(list, 1), 1, 1);
		// The Reader is kept as a controller so it can be paused, stopped and destroyed while its
		// delete is still under way.
		ActivityController<Reader> offline = Robolectric.buildActivity(Reader.class, shadowOf(again).getNextStartedActivity()).setup();
		// Waiting for the WebView's data makes sure the post loaded before the stub is stopped.
		waitFor(() -> shadowOf((WebView) offline.get().findViewById(R.id.webView)).getLastLoadData() != null);
		// With the stub stopped, the delete below cannot reach the server.
		stub.stop();
		ShadowToast.reset();
		offline.get().onOptionsItemSelected(item("Delete"));
		// The screen is destroyed before the answer arrives; the failure toast must still appear,
		// and both stored posts must stay.
		offline.pause().stop().destroy();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		db = db();
		assertEquals(2, db.getPostTable().getPostsByFeedID(feed("1001").getFeedID()).size());
		db.close();
	}

	@Test
	public void pagesHoldTenPostsAndStopAtTheLast() throws Exception {
		addAccount("Ann", "ann@example.com", "annpass");
		int feedID = feed("1001").getFeedID();
		ArrayList<BlogPosts> many = new ArrayList<BlogPosts>();
		// Twelve posts, p0 to p11, with day of month i + 1, so Post 11 is the newest and Post 0
		// the oldest.
		for (int i = 0; i < 12; i++) {
			BlogPosts post = new BlogPosts();
			post.setPostId("p" + i);
			post.setFeedID(feedID);
			post.setPostName("Post " + i);
			post.setUpdated(String.format("2026-10-%02d 10:00", i + 1));
			many.add(post);
		}
		DBAdapter db = db();
		db.getPostTable().insertPosts(many, feedID, "1001");
		db.close();

		// Posts is built directly with the feedid extra, so the pages come from the twelve stored
		// posts.
		Posts posts = Robolectric.buildActivity(Posts.class, new Intent().putExtra("feedid", feedID)).setup().get();
		ListView list = posts.findViewById(R.id.listPosts);
		View bar = posts.findViewById(R.id.pBar);
		// The progress bar going GONE marks a page load as done.
		waitFor(() -> bar.getVisibility() == View.GONE);
		// The first page holds ten posts, newest first, so row 0 is Post 11 and Previous is
		// disabled.
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("  Post 11", ((TextView) row(list, 0).findViewById(R.id.tvPostTitle)).getText().toString());
		assertFalse(posts.findViewById(R.id.btnPrev).isEnabled());
		posts.findViewById(R.id.btnNext).performClick();
		// The worker thread hands the page to the list through the main thread only.
		for (int i = 0; i < 100 && list.getAdapter().getCount() == 10; i++) {
			// Polls up to 100 times, 10 ms apart. The count must still be ten afterwards because
			// the page only reaches the list by the main thread, which the waitFor below lets run.
			Thread.sleep(10);
		}
		assertEquals(10, list.getAdapter().getCount());
		waitFor(() -> bar.getVisibility() == View.GONE);
		// The second page holds the remaining 12 - 10 = 2 posts.
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(posts.findViewById(R.id.btnPrev).isEnabled());
		ShadowToast.reset();
		// Next past the last page shows "No posts to view", keeps the second page's two rows with
		// Post 1 first, and disables Next.
		posts.findViewById(R.id.btnNext).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && bar.getVisibility() == View.GONE);
		assertEquals("No posts to view", ShadowToast.getTextOfLatestToast());
		assertEquals("  Post 1", ((TextView) row(list, 0).findViewById(R.id.tvPostTitle)).getText().toString());
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(posts.findViewById(R.id.btnPrev).isEnabled());
		assertFalse(posts.findViewById(R.id.btnNext).isEnabled());
		// Previous goes back to the first page of ten and disables itself again.
		posts.findViewById(R.id.btnPrev).performClick();
		waitFor(() -> bar.getVisibility() == View.GONE);
		assertEquals(10, list.getAdapter().getCount());
		assertFalse(posts.findViewById(R.id.btnPrev).isEnabled());
	}

	@Test
	public void refreshErrorsShowTheirListedText() throws Exception {
		addAccount("Ann", "ann@example.com", "annpass");
		// The stub is stopped before the refresh, so sign-in fails and the listed text for an
		// unreachable server is shown.
		stub.stop();
		refresh(feed("1001").getFeedID());
		assertEquals("Could not sign in: the server could not be reached", ShadowToast.getTextOfLatestToast());
		// A message with no listed text is returned unchanged.
		assertEquals("Gone fishing", ExceptionUtils.getDisplayExMsg("Gone fishing", app()));
	}

	@Test
	public void commentsListAndAReplyIsPosted() throws Exception {
		addAccount("Ann", "ann@example.com", "annpass");
		// The comments screen is opened directly with the post id, blog id and title extras it
		// reads.
		Intent intent = new Intent().putExtra("post_id", "11").putExtra("blog_id", "1001").putExtra("post_title", "Autumn hills");
		Comments comments = Robolectric.buildActivity(Comments.class, intent).setup().get();
		ListView list = comments.findViewById(R.id.listComments);
		waitFor(() -> list.getAdapter() != null);
		// The toast reports how many comments were fetched, here one.
		assertEquals("1 comment(s) retrieved", ShadowToast.getTextOfLatestToast());
		assertEquals("Lovely colours", ((TextView) row(list, 0).findViewById(R.id.content)).getText().toString());
		assertEquals("By: Bob", ((TextView) row(list, 0).findViewById(R.id.author)).getText().toString());

		comments.onItemLongClick(list, row(list, 0), 0, 0);
		// Reply opens CreateComment with the post title and the text prefilled as "@Bob: ".
		comments.onContextItemSelected(item("Reply"));
		CreateComment create = Robolectric.buildActivity(CreateComment.class, shadowOf(comments).getNextStartedActivity()).setup().get();
		assertEquals("Autumn hills", ((TextView) create.findViewById(R.id.tvPostTitle)).getText().toString());
		TextView text = create.findViewById(R.id.editComment);
		assertEquals("@Bob: ", text.getText().toString());
		// A comment of only a space is refused with a toast.
		text.setText(" ");
		create.onOptionsItemSelected(item("Post"));
		assertEquals("Write a comment first", ShadowToast.getTextOfLatestToast());
		text.setText("@Bob: thanks");
		create.onOptionsItemSelected(item("Post"));
		// Posting runs in the background and finishes the screen when done.
		waitFor(create::isFinishing);
		assertEquals(app().getString(R.string.T_COMMENT_POSTED), ShadowToast.getTextOfLatestToast());

		// The refresh button reloads the list, and Ann's reply appears second, after Bob's
		// comment.
		comments.findViewById(R.id.btnRefresh).performClick();
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("By: Ann", ((TextView) row(list, 1).findViewById(R.id.author)).getText().toString());
	}
}
