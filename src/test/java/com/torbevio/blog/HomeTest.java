package com.torbevio.blog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void launcherOpensHomeAndEachEntryOpensItsScreen() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Home.class.getName(), launch.getComponent().getClassName());
		Home home = Robolectric.buildActivity(Home.class, launch).setup().get();

		int[] images = {R.id.imgCreatePost, R.id.imgDrafts, R.id.imgReadBlogs, R.id.imgAccounts, R.id.imgSettings};
		Class<?>[] screens = {CreatePost.class, Drafts.class, BlogRoll.class, Accounts.class, Settings.class};
		for (int i = 0; i < images.length; i++) {
			home.findViewById(images[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		// With no account stored, My blogs says so and opens nothing.
		home.findViewById(R.id.imgMyBlogs).performClick();
		assertEquals(app.getString(R.string.T_CONFIG_ACC), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(home).getNextStartedActivity());
	}
}
