package com.torbevio.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torbevio.blog.bo.BlogAccount;
import com.torbevio.blog.bo.BlogFeeds;
import com.torbevio.blog.db.DBAdapter;
import com.torbevio.blog.utils.BlogUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends Harness {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void choose(Activity screen, ListView list, int index, String action) {
		((android.widget.AdapterView.OnItemLongClickListener) screen).onItemLongClick(list, row(list, index), index, index);
		screen.onContextItemSelected(item(action));
	}

	@Test
	public void addAccountStoresItWithItsBlogsAndAccountsListsIt() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.imgAccounts).performClick();
		Accounts accounts = Robolectric.buildActivity(Accounts.class, shadowOf(home).getNextStartedActivity()).setup().get();
		accounts.findViewById(R.id.btnAddAccount).performClick();
		assertEquals(Setup.class.getName(), shadowOf(accounts).getNextStartedActivity().getComponent().getClassName());

		addAccount("", "ann@example.com", "annpass");
		assertEquals(app().getString(R.string.T_ENTER_USER), ShadowToast.getTextOfLatestToast());
		addAccount("Ann", "ann@example.com", "");
		assertEquals(app().getString(R.string.T_ENTER_PWD), ShadowToast.getTextOfLatestToast());
		addAccount("Ann", "ann@example.com", "wrong");
		assertEquals(app().getString(R.string.T_LOGIN_FAILED), ShadowToast.getTextOfLatestToast());
		assertTrue(addAccount("Ann", "ann@example.com", "annpass").isFinishing());
		assertEquals(app().getString(R.string.T_ACC_ADD_SUCCESS), ShadowToast.getTextOfLatestToast());

		DBAdapter db = db();
		BlogAccount ann = db.getAccountTable().getDefaultAccount();
		ArrayList<BlogFeeds> blogs = db.getFeedTable().getFeeds(ann.getAccountID(), BlogFeeds.MINE);
		db.close();
		assertEquals("annpass", ann.getPass());
		assertEquals(2, blogs.size());
		assertEquals(stub.base() + "/blogs/1001/", blogs.get(0).getUrl());
		assertEquals("1001", blogs.get(0).getBlogID());
		assertTrue(blogs.get(0).isDefault() ^ blogs.get(1).isDefault());

		ListView list = accounts.findViewById(R.id.listAccounts);
		accounts.onResume();
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View row = row(list, 0);
		assertEquals("    Ann", text(row, R.id.tvAccountName));
		assertEquals("ann@example.com", text(row, R.id.tvUser));
		assertEquals("2 feed(s)", text(row, R.id.tvFeeds));
	}

	@Test
	public void aStoredAccountOrUserIsRefused() throws Exception {
		addAccount("Ann", "ann@example.com", "annpass");
		addAccount("Ann", "other@example.com", "x");
		assertEquals(app().getString(R.string.T_ACC_EXISTS), ShadowToast.getTextOfLatestToast());
		addAccount("Ann again", "ann@example.com", "annpass");
		assertEquals(app().getString(R.string.T_USER_EXISTS), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void captchaAnswerFromItsPageSignsIn() throws Exception {
		Setup setup = addAccount("Bob", "bob@example.com", "bobpass");
		Intent ask = shadowOf(setup).getNextStartedActivity();
		CaptchaSolver solver = Robolectric.buildActivity(CaptchaSolver.class, ask).setup().get();
		String url = shadowOf((android.webkit.WebView) solver.findViewById(R.id.webView)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(stub.base() + "/accounts/Captcha?ctoken="));
		solver.findViewById(R.id.btnSubmit).performClick();
		assertEquals(app().getString(R.string.T_ENTER_CAPTCHA), ShadowToast.getTextOfLatestToast());

		// A wrong answer fails the sign-in.
		type(solver, R.id.editCaptcha, "sparrow");
		solver.findViewById(R.id.btnSubmit).performClick();
		ShadowToast.reset();
		shadowOf(setup).receiveResult(ask, Activity.RESULT_OK, shadowOf(solver).getResultIntent());
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app().getString(R.string.T_LOGIN_FAILED), ShadowToast.getTextOfLatestToast());

		// The word the page shows signs in.
		setup.findViewById(R.id.btnOk).performClick();
		waitFor(() -> captchaAsked(setup));
		ask = shadowOf(setup).getNextStartedActivity();
		solver = Robolectric.buildActivity(CaptchaSolver.class, ask).setup().get();
		try (InputStream page = new URL(ask.getStringExtra("captchaurl")).openStream()) {
			String html = new String(page.readAllBytes(), "UTF-8");
			type(solver, R.id.editCaptcha, html.substring(html.indexOf("<h1>") + 4, html.indexOf("</h1>")));
		}
		solver.findViewById(R.id.btnSubmit).performClick();
		shadowOf(setup).receiveResult(ask, Activity.RESULT_OK, shadowOf(solver).getResultIntent());
		waitFor(setup::isFinishing);
		assertEquals(app().getString(R.string.T_ACC_ADD_SUCCESS), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deletingTheDefaultAccountRemovesItsBlogsAndPassesTheDefaultOn() throws Exception {
		addAccount("Ann", "ann@example.com", "annpass");
		stub.users.get("bob@example.com").captchaWord = null;
		addAccount("Bob", "bob@example.com", "bobpass");
		Accounts accounts = Robolectric.buildActivity(Accounts.class).setup().get();
		ListView list = accounts.findViewById(R.id.listAccounts);
		waitFor(() -> list.getAdapter() != null);

		choose(accounts, list, 1, "Set as default");
		DBAdapter db = db();
		assertEquals("Bob", db.getAccountTable().getDefaultAccount().getAccountName());
		assertTrue(((BlogAccount) list.getAdapter().getItem(1)).isDefault());

		choose(accounts, list, 1, "Delete account");
		ArrayList<BlogAccount> left = db.getAccountTable().getAllAccounts();
		assertEquals(1, left.size());
		assertTrue(left.get(0).isDefault());
		assertEquals("Ann", left.get(0).getAccountName());
		assertEquals(2, db.getFeedTable().getAllFeeds().size());
		db.close();
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void changedPasswordIsStoredAndSignsInAgain() throws Exception {
		addAccount("Ann", "ann@example.com", "annpass");
		stub.users.get("ann@example.com").password = "newpass";
		Accounts accounts = Robolectric.buildActivity(Accounts.class).setup().get();
		ListView list = accounts.findViewById(R.id.listAccounts);
		waitFor(() -> list.getAdapter() != null);
		choose(accounts, list, 0, "Change password");

		ManageAccount manage = Robolectric.buildActivity(ManageAccount.class, shadowOf(accounts).getNextStartedActivity()).setup().get();
		type(manage, R.id.editPassword, "newpass");
		manage.findViewById(R.id.btnLogin).performClick();
		Button save = manage.findViewById(R.id.btnSave);
		waitFor(save::isEnabled);
		save.performClick();
		assertEquals(app().getString(R.string.T_PWD_CHANGED), ShadowToast.getTextOfLatestToast());

		DBAdapter db = db();
		BlogAccount ann = db.getAccountTable().getDefaultAccount();
		db.close();
		assertEquals("newpass", ann.getPass());
		BlogUtils.getService(ann.getUser(), ann.getPass());
	}

	@Test
	public void myBlogsListsTheAccountsBlogsAndSetsTheDefault() throws Exception {
		addAccount("Ann", "ann@example.com", "annpass");
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.imgMyBlogs).performClick();
		Feeds feeds = Robolectric.buildActivity(Feeds.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals("Ann", ((TextView) feeds.findViewById(R.id.tvHeader)).getText().toString());
		ListView list = feeds.findViewById(R.id.listFeeds);
		assertEquals(2, list.getAdapter().getCount());

		BlogFeeds other = (BlogFeeds) (((BlogFeeds) list.getAdapter().getItem(0)).isDefault() ? list.getAdapter().getItem(1) : list.getAdapter().getItem(0));
		int index = list.getAdapter().getItem(0) == other ? 0 : 1;
		choose(feeds, list, index, "Set as default");
		DBAdapter db = db();
		assertEquals(other.getFeedID(), db.getFeedTable().retrieveDefaultFeed().getFeedID());
		db.close();
		assertTrue(other.isDefault());

		feeds.onItemClick(list, row(list, index), index, index);
		Intent posts = shadowOf(feeds).getNextStartedActivity();
		assertEquals(Posts.class.getName(), posts.getComponent().getClassName());
		assertEquals(other.getFeedID(), posts.getIntExtra("feedid", 0));
		assertFalse(feeds.isFinishing());
	}
}
