package com.torbevio.blog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.torbevio.blog.bo.BlogFeeds;
import com.torbevio.blog.db.DBAdapter;
import com.torbevio.blog.utils.DataUtils;

import blogger.BloggerStub;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the Blogger stand-in with the sample data on a free loopback port before each test and
 * points the app at it.
 */
public abstract class Harness {
	protected BloggerStub stub;

	@Before
	public void startStub() throws Exception {
		stub = BloggerStub.start(0, Paths.get("stubs/sample-data.tsv"));
		System.setProperty("blogger.server", stub.base());
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	/** Runs the main looper until the condition holds, while the screens' worker threads run. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static DBAdapter db() {
		return DataUtils.getDBAdapter(app());
	}

	protected static void type(android.app.Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Adds an account through Setup, as Accounts' button opens it, and returns the screen. */
	protected static Setup addAccount(String name, String user, String pass) throws InterruptedException {
		Setup setup = Robolectric.buildActivity(Setup.class).setup().get();
		type(setup, R.id.editName, name);
		type(setup, R.id.editUsername, user);
		type(setup, R.id.editPassword, pass);
		ShadowToast.reset();
		setup.findViewById(R.id.btnOk).performClick();
		waitFor(() -> setup.isFinishing() || ShadowToast.getTextOfLatestToast() != null
				|| captchaAsked(setup));
		return setup;
	}

	protected static boolean captchaAsked(Setup setup) {
		Intent next = shadowOf(setup).peekNextStartedActivity();
		return next != null && next.getComponent().getClassName().equals(CaptchaSolver.class.getName());
	}

	protected static android.view.MenuItem item(String title) {
		return new org.robolectric.fakes.RoboMenuItem(app()).setTitle(title);
	}

	/** The row view of a list's item, carrying the tag that the screens read. */
	protected static View row(ListView list, int index) {
		return list.getAdapter().getView(index, null, list);
	}

	/** Opens Posts for a stored blog and fetches its posts from Blogger. */
	protected static Posts refresh(int feedID) throws InterruptedException {
		Posts posts = Robolectric.buildActivity(Posts.class, new Intent().putExtra("feedid", feedID)).setup().get();
		View bar = posts.findViewById(R.id.pBar);
		waitFor(() -> bar.getVisibility() == View.GONE);
		ShadowToast.reset();
		posts.findViewById(R.id.btnRefresh).performClick();
		waitFor(() -> bar.getVisibility() == View.GONE);
		return posts;
	}

	protected static BlogFeeds feed(String blogID) {
		DBAdapter db = db();
		for (BlogFeeds feed : db.getFeedTable().getAllFeeds()) {
			if (feed.getBlogID().equals(blogID)) {
				db.close();
				return feed;
			}
		}
		throw new AssertionError(blogID);
	}

	protected static Reader read(Posts posts, int index) throws InterruptedException {
		ListView list = posts.findViewById(R.id.listPosts);
		ShadowToast.reset();
		posts.onItemClick(list, row(list, index), index, index);
		Reader reader = Robolectric.buildActivity(Reader.class, shadowOf(posts).getNextStartedActivity()).setup().get();
		waitFor(() -> shadowOf((WebView) reader.findViewById(R.id.webView)).getLastLoadData() != null
				|| ShadowToast.getTextOfLatestToast() != null);
		return reader;
	}
}
