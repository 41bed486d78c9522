package com.torbevio.blog;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import blogger.BloggerStub;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program under Robolectric (not a test: the default test run leaves it out): the
 * Blogger stand-in with its sample data, then the manifest's launcher screen, and prints what the
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		BloggerStub stub = BloggerStub.start(0, Paths.get("stubs/sample-data.tsv"));
		System.setProperty("blogger.server", stub.base());
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(Home.class, launch).setup().get();
		System.out.println("Blogger stand-in at " + stub.base() + "\n== " + app.getString(R.string.app_name) + ": "
				+ screen.getClass().getSimpleName() + " ==");
		print(screen.getWindow().getDecorView());
		stub.stop();
	}

	private static void print(View view) {
		if (view instanceof TextView && view.isShown()) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
