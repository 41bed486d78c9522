package com.torbevio.blog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import blogger.BloggerStub;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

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
}
