/*
 * Exercises writing to the stub blog. One test composes, bolds, attaches an image to, signs and
 * publishes a new post. Another edits a post opened from Reader and checks the result on the
 * server through the GData client. The rest save, reopen and delete drafts, and check the link and
 * image dialogs. The helpers build CreatePost from an intent and fill its title, content and tags.
 * They then publish through the menu and wait for the screen to finish, and read back what Reader
 * shows for a post of blog 1001.
 */
package com.torbevio.blog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torbevio.blog.bo.BlogPosts;
import com.torbevio.blog.db.DBAdapter;
import com.torbevio.blog.layouts.ImageDialog;
import com.torbevio.blog.layouts.LinkDialog;
import com.torbevio.blog.utils.AppUtils;
import com.torbevio.blog.utils.BlogUtils;
import com.google.gdata.data.Entry;
import com.google.gdata.data.HtmlTextConstruct;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WritingTest extends Harness {

	private static CreatePost compose(Intent intent, String title, String content, String tags) {
		// An empty intent gives a new post; an intent from Reader or Drafts opens an existing one.
		CreatePost create = Robolectric.buildActivity(CreatePost.class, intent).setup().get();
		type(create, R.id.editTitle, title);
		type(create, R.id.editContent, content);
		type(create, R.id.editTags, tags);
		return create;
	}

	private static void publish(CreatePost create) throws InterruptedException {
		create.onOptionsItemSelected(item("Publish"));
		// Publishing finishes the screen when the server answers, so the wait ends once it is
		// finishing.
		waitFor(create::isFinishing);
	}

	private static void attachImage(CreatePost create) {
		create.onOptionsItemSelected(item("Add image"));
		// Answers the picker that Add image started with a file Uri of a drawable in the source
		// tree; the path is relative to the test run's working directory.
		shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File("src/main/res/drawable/image.png"))));
	}

	private static String postShown(int index) throws InterruptedException {
		// Refreshes blog 1001, opens the post at index in Reader and returns the body Reader
		// shows.
		read(refresh(feed("1001").getFeedID()), index);
		return Reader.strContent.toString();
	}

	private static int drafts() {
		DBAdapter db = db();
		// Opens the database only for this count and closes it again.
		int count = db.getDraftTable().retrieveDrafts().size();
		db.close();
		return count;
	}

	@Test
	public void newPostIsFormattedSignedAttachedAndPublished() throws Exception {
		CreatePost none = Robolectric.buildActivity(CreatePost.class).setup().get();
		// Without an account, CreatePost closes at once and asks for an account to be set up.
		assertTrue(none.isFinishing());
		assertEquals(app().getString(R.string.T_CONFIG_ACC), ShadowToast.getTextOfLatestToast());

		addAccount("Ann", "ann@example.com", "annpass");
		new AppUtils(app()).setSignatureEnabled(true);
		new AppUtils(app()).setSignature("-- Ann");
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.imgCreatePost).performClick();
		CreatePost create = compose(shadowOf(home).getNextStartedActivity(), "Snow", "First snow today", "walks, winter");
		// The post goes to Ann's blog, which is shown as the target.
		assertEquals("Blog: Ann walks", ((TextView) create.findViewById(R.id.tvFeedName)).getText().toString());
		EditText content = create.findViewById(R.id.editContent);
		// The range 0 to 5 covers "First", so Bold wraps that word.
		content.setSelection(0, 5);
		create.findViewById(R.id.btnBold).performClick();

		File file = new File("src/main/res/drawable/image.png");
		// The file's bytes are kept to compare with what the published image address serves.
		byte[] picture = Files.readAllBytes(file.toPath());
		create.onOptionsItemSelected(item("Add image"));
		Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// After a picture is picked, its preview becomes visible.
		assertEquals(View.VISIBLE, create.findViewById(R.id.imgPicture).getVisibility());

		publish(create);
		assertEquals("Post published", ShadowToast.getTextOfLatestToast());
		String shown = postShown(0);
		assertTrue(shown, shown.contains("<b>First</b> snow today"));
		assertTrue(shown, shown.contains("<p>-- Ann</p>"));
		assertTrue(shown, shown.contains("Labels: walks, winter"));
		// Adding 10 skips the ten characters of the img src opening to the address, which ends at
		// the next quote; the bytes there must equal the picked file.
		String src = shown.substring(shown.indexOf("<img src=\"") + 10);
		try (InputStream in = new URL(src.substring(0, src.indexOf('"'))).openStream()) {
			assertArrayEquals(picture, in.readAllBytes());
		}

		// Tags are stored once each.
		publish(compose(new Intent(), "More snow", "Deeper", "winter,ice"));
		DBAdapter db = db();
		// The labels walks, winter and ice give three, since winter is stored once; tags without a
		// space after the comma are split as well.
		assertEquals(3, db.getAllLabels().size());
		db.close();
	}

	@Test
	public void editFromReaderChangesThePostOnBlogger() throws Exception {
		addAccount("Ann", "ann@example.com", "annpass");
		new AppUtils(app()).setSignatureEnabled(true);
		new AppUtils(app()).setSignature("-- Ann");
		CreatePost create = compose(new Intent(), "Frost", "White fields", "walks, winter");
		attachImage(create);
		// Clicking the preview opens ImageDialog to set the image's layout and size.
		create.findViewById(R.id.imgPicture).performClick();
		ImageDialog dialog = (ImageDialog) ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.spinnerLayout)).setSelection(ImageDialog.LAYOUT_CENTER);
		((Spinner) dialog.findViewById(R.id.spinnerSize)).setSelection(ImageDialog.SMALL_IMAGE);
		dialog.findViewById(R.id.btnOk).performClick();
		// Idling the main looper lets the dialog's result reach the screen.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Cancel keeps the settings given before.
		create.findViewById(R.id.imgPicture).performClick();
		dialog = (ImageDialog) ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.spinnerSize)).setSelection(ImageDialog.XTRA_LARGE_IMAGE);
		// Cancel drops the extra-large size picked in the dialog, so the post keeps centred and
		// small.
		dialog.findViewById(R.id.btnCancel).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		publish(create);

		Posts posts = refresh(feed("1001").getFeedID());
		// Row 0 is the newest post, Frost; its link is kept to fetch it from the server after the
		// edit.
		BlogPosts frost = (BlogPosts) row(posts.findViewById(R.id.listPosts), 0).getTag();
		String link = frost.getLink();
		Reader reader = read(posts, 0);
		reader.onOptionsItemSelected(item("Edit"));
		CreatePost edit = Robolectric.buildActivity(CreatePost.class, shadowOf(reader).getNextStartedActivity()).setup().get();
		assertEquals("Frost", ((TextView) edit.findViewById(R.id.editTitle)).getText().toString());
		assertEquals("walks, winter", ((TextView) edit.findViewById(R.id.editTags)).getText().toString());
		Spanned text = ((EditText) edit.findViewById(R.id.editContent)).getText();
		assertTrue(text.toString().contains("White fields"));
		// The opened content holds no ImageSpan, so the image is not part of the editor's text.
		assertEquals(0, text.getSpans(0, text.length(), ImageSpan.class).length);
		type(edit, R.id.editTitle, "Hard frost");
		publish(edit);
		assertEquals("Post changed", ShadowToast.getTextOfLatestToast());

		Entry changed = BlogUtils.getService("ann@example.com", "annpass").getEntry(new URL(link), Entry.class);
		assertEquals("Hard frost", changed.getTitle().getPlainText());
		// Both tags remain as the entry's two categories.
		assertEquals(2, changed.getCategories().size());
		String html = ((HtmlTextConstruct) changed.getTextContent().getContent()).getHtml();
		// The image comes first in the body, with the small size as width 200 and the centred
		// style.
		assertTrue(html, html.startsWith("<img src=\"") && html.contains("width=\"200\" style=\"display:block;margin:0 auto 10px\"/>"));
		// The signature appears only once after the edit, since its first and last positions are
		// equal.
		assertEquals(html, html.indexOf("-- Ann"), html.lastIndexOf("-- Ann"));
		// Calling onResume reloads the list, which now shows the new title.
		posts.onResume();
		waitFor(() -> posts.findViewById(R.id.pBar).getVisibility() == View.GONE);
		assertEquals("  Hard frost", ((TextView) row(posts.findViewById(R.id.listPosts), 0).findViewById(R.id.tvPostTitle)).getText().toString());

		// A new post ahead of it in the next refresh leaves it read.
		publish(compose(new Intent(), "Thaw", "Wet fields", ""));
		// The newer post comes before Frost in this refresh, and Frost must keep its read mark.
		refresh(feed("1001").getFeedID());
		DBAdapter db = db();
		assertTrue(db.getPostTable().retrievePostByID(frost.getPostInternalId()).isRead());
		db.close();
	}

	@Test
	public void draftsAreSavedUnderTheirOwnIdOpenedAndDeleted() throws Exception {
		addAccount("Ann", "ann@example.com", "annpass");
		// Content with angle brackets must come back as typed when the draft is reopened.
		CreatePost create = compose(new Intent(), "Idea", "<half> a thought", "ideas");
		create.onOptionsItemSelected(item("Save draft"));
		assertEquals(app().getString(R.string.T_DRAFTS_SAVED), ShadowToast.getTextOfLatestToast());
		// Saving the same screen twice updates one draft and does not add a second.
		create.onOptionsItemSelected(item("Save draft"));
		assertEquals(1, drafts());

		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.imgDrafts).performClick();
		Drafts screen = Robolectric.buildActivity(Drafts.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ListView list = screen.findViewById(R.id.listDrafts);
		assertEquals("Idea", ((TextView) row(list, 0).findViewById(R.id.tvTitle)).getText().toString());
		screen.onItemClick(list, row(list, 0), 0, 0);
		CreatePost again = Robolectric.buildActivity(CreatePost.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		assertEquals("<half> a thought", ((TextView) again.findViewById(R.id.editContent)).getText().toString().trim());
		type(again, R.id.editTitle, "Idea, grown");
		// Saving a reopened draft updates it, and publishing it removes it, so the count goes from
		// 1 to 0.
		again.onOptionsItemSelected(item("Save draft"));
		assertEquals(1, drafts());
		publish(again);
		assertEquals(0, drafts());

		compose(new Intent(), "One", "1", "").onOptionsItemSelected(item("Save draft"));
		compose(new Intent(), "Two", "2", "").onOptionsItemSelected(item("Save draft"));
		compose(new Intent(), "Three", "3", "").onOptionsItemSelected(item("Save draft"));
		// Calling onResume reloads the list with the three new drafts.
		screen.onResume();
		// With the rows One, Two and Three, deleting row 1 removes Two, and Three moves up to row
		// 1.
		screen.onItemLongClick(list, row(list, 1), 1, 1);
		screen.onContextItemSelected(item("Delete"));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Three", ((TextView) row(list, 1).findViewById(R.id.tvTitle)).getText().toString());
		assertEquals(2, drafts());
		// Delete all empties both the list and the drafts table.
		screen.onOptionsItemSelected(item("Delete all"));
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, drafts());
	}

	@Test
	public void formattingActsOnTheSelectionAndLinksAndAttachmentsCanBeRemoved() throws Exception {
		addAccount("Ann", "ann@example.com", "annpass");
		CreatePost create = compose(new Intent(), "T", "hello world", "");
		EditText content = create.findViewById(R.id.editContent);
		Spanned text = content.getText();
		// The range 6 to 11 is "world" in italic, and 0 to 5 is "hello" in bold.
		content.setSelection(6, 11);
		create.findViewById(R.id.btnItalic).performClick();
		content.setSelection(0, 5);
		create.findViewById(R.id.btnBold).performClick();
		assertEquals(2, text.getSpans(0, 11, StyleSpan.class).length);
		// Normal acts on the current selection, 0 to 5, so only the italic span starting at 6
		// remains.
		create.findViewById(R.id.btnNormal).performClick();
		assertEquals(1, text.getSpans(0, 11, StyleSpan.class).length);
		assertEquals(6, text.getSpanStart(text.getSpans(0, 11, StyleSpan.class)[0]));
		// Clear removes the remaining style spans from the text.
		create.findViewById(R.id.btnClear).performClick();
		assertEquals(0, text.getSpans(0, 11, StyleSpan.class).length);

		// A link with no selection inserts its label at the cursor; an empty URL is refused.
		content.setSelection(5);
		create.onOptionsItemSelected(item("Add link"));
		LinkDialog link = (LinkDialog) ShadowDialog.getLatestDialog();
		// OK with an empty URL is refused with a toast and the dialog stays open.
		link.findViewById(R.id.btnOk).performClick();
		assertEquals(app().getString(R.string.T_ENTER_URL), ShadowToast.getTextOfLatestToast());
		((EditText) link.findViewById(R.id.editURL)).setText("http://example.com/");
		((EditText) link.findViewById(R.id.editLabel)).setText(" there");
		link.findViewById(R.id.btnOk).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// With no selection, the label " there" is inserted at the cursor at 5, and its link spans
		// 5 to 11, its six characters.
		assertEquals("hello there world", content.getText().toString());
		URLSpan span = content.getText().getSpans(0, 17, URLSpan.class)[0];
		assertEquals(5, content.getText().getSpanStart(span));
		assertEquals(11, content.getText().getSpanEnd(span));

		attachImage(create);
		create.findViewById(R.id.imgPicture).performClick();
		ImageDialog dialog = (ImageDialog) ShadowDialog.getLatestDialog();
		// Delete in the image dialog removes the attachment, and the preview goes GONE.
		dialog.findViewById(R.id.btnDelete).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.GONE, create.findViewById(R.id.imgPicture).getVisibility());
	}
}
