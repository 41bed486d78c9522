/*
 * Covers the background update path. The settings screen saves preferences and schedules an alarm
 * for UpdateService, and the boot receiver schedules it again. New posts are counted on the stub
 * server, and the notification leads to the unread-posts list. Databases left at schema versions
 * 10 and 1 are upgraded. Alarms are read from Robolectric's shadow AlarmManager. Old databases are
 * written directly with SQLiteDatabase and closed, so DBAdapter finds and upgrades them on its
 * next open.
 */
package com.torbevio.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torbevio.blog.bo.BlogAccount;
import com.torbevio.blog.bo.BlogDraft;
import com.torbevio.blog.db.DBAdapter;
import com.torbevio.blog.db.DBConstants;
import com.torbevio.blog.services.BootReceiver;
import com.torbevio.blog.services.UpdateService;
import com.torbevio.blog.threads.AddFeedThread;
import com.torbevio.blog.utils.AppUtils;
import com.torbevio.blog.utils.BlogUtils;
import com.torbevio.blog.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest extends Harness {

	/**
	 * The alarm manager is looked up again on each call, so each check sees the current schedule.
	 */
	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/** Ann's two blogs and Bob's, followed: five posts on Blogger, Ann's draft among them. */
	private void storeBlogs() throws Exception {
		addAccount("Ann", "ann@example.com", "annpass");
		AddFeedThread follow = new AddFeedThread(app(), new android.os.Handler(), stub.base() + "/blogs/2001/");
		// start followed by join makes the follow finish on its own thread before any check runs.
		follow.start();
		follow.join();
	}

	@Test
	public void settingsAreSavedOnLeavingAndTheAlarmFollowsThem() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.imgSettings).performClick();
		// The settings screen is kept as a controller so the test can pause and resume it.
		ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class, shadowOf(home).getNextStartedActivity()).setup();
		Settings settings = controller.get();
		((CheckBox) settings.findViewById(R.id.chkAutoUpdate)).setChecked(true);
		((Spinner) settings.findViewById(R.id.spinnerFreq)).setSelection(0);
		((CheckBox) settings.findViewById(R.id.cbNotifications)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.chkSignature)).setChecked(true);
		type(settings, R.id.editSignature, "-- Ann");
		// Pausing the screen is what saves the settings and reschedules the alarm; no save button
		// is pressed.
		controller.pause();

		AppUtils appUtils = new AppUtils(app());
		assertTrue(appUtils.isAutoUpdate() && appUtils.isNotificationEnabled() && appUtils.isSignatureEnabled());
		// Spinner position 0 is stored as frequency 0, which gives a 30-minute interval: 30 *
		// 60000 = 1800000 ms.
		assertEquals(0, appUtils.getUpdateFrequency());
		assertEquals("-- Ann", appUtils.getSignature());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(30 * 60000L, alarm.getIntervalMs());
		// The alarm's PendingIntent is checked to start UpdateService.
		assertEquals(UpdateService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// After resuming, unchecking auto update and pausing again removes the alarm.
		controller.resume();
		((CheckBox) settings.findViewById(R.id.chkAutoUpdate)).setChecked(false);
		controller.pause();
		assertNull(alarms().getNextScheduledAlarm());
	}

	@Test
	public void bootReceiverMapsEachFrequencyAndIsRegisteredForBoot() {
		// The first receiver found for ACTION_BOOT_COMPLETED must be BootReceiver.
		assertEquals(BootReceiver.class.getName(), app().getPackageManager()
				.queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0).get(0).activityInfo.name);
		AppUtils appUtils = new AppUtils(app());
		appUtils.setAutoUpdate(true);
		// Minutes by frequency index: index 0 is 30 and index 5 is 1440, while the last, index 6,
		// is 1, so the array is not in rising order.
		long[] minutes = {30, 60, 120, 240, 720, 1440, 1};
		for (int index = 0; index < minutes.length; index++) {
			appUtils.setUpdateFrequency(index);
			// Each boot broadcast reads the stored frequency and schedules the matching interval;
			// for example, index 2 gives 120 * 60000 = 7200000 ms.
			new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
			assertEquals(minutes[index] * 60000L, alarms().getNextScheduledAlarm().getIntervalMs());
		}
	}

	@Test
	public void checkForNewPostsCountsOnlyNewPosts() throws Exception {
		storeBlogs();
		// The first check counts all five stored-blog posts as new, and a second finds none.
		assertEquals(5, BlogUtils.checkForNewPosts(app()));
		assertEquals(0, BlogUtils.checkForNewPosts(app()));
		BlogUtils.savePost(BlogUtils.getService("ann@example.com", "annpass"), "1001", null, "Fresh", "<p>new</p>", "");
		// One post saved to blog 1001 then counts as exactly one new post.
		assertEquals(1, BlogUtils.checkForNewPosts(app()));
	}

	@Test
	public void updateServiceNotifiesAndUnreadPostsOpensThem() throws Exception {
		storeBlogs();
		new AppUtils(app()).setNotificationEnabled(true);
		// startCommand runs the service once; the notification is awaited, not read right away.
		Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(manager).size() == 1);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// The notification text carries the count of new posts.
		assertEquals("5 new post(s)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();

		// UnreadPosts is built from the notification's content intent, as tapping it would open
		// it.
		UnreadPosts unread = Robolectric.buildActivity(UnreadPosts.class, open).setup().get();
		ListView list = unread.findViewById(R.id.listUnread);
		assertEquals(5, list.getAdapter().getCount());
		int draft = 0;
		// Finds the draft's row by its title "Unfinished", since the order of the five rows is not
		// fixed here.
		while (!"Unfinished".equals(list.getAdapter().getItem(draft))) {
			draft++;
		}
		unread.onItemClick(list, row(list, draft), draft, draft);
		assertEquals("You cannot view a draft", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(unread).getNextStartedActivity());
		// (draft + 1) % 5 picks another row and wraps to 0 when the draft is last, for example 4
		// gives 0.
		int post = (draft + 1) % 5;
		unread.onItemClick(list, row(list, post), post, post);
		Intent reader = shadowOf(unread).getNextStartedActivity();
		assertEquals(Reader.class.getName(), reader.getComponent().getClassName());
		DBAdapter db = db();
		// Opening one post leaves four unread, and that post is marked read by the id Reader
		// receives.
		assertEquals(4, db.getPostTable().getUnreadPosts().size());
		assertTrue(db.getPostTable().retrievePostByID(reader.getIntExtra("postid", 0)).isRead());
		db.close();
	}

	/** A database that an older version left, holding Ann's account with its password as that version kept it. */
	private static SQLiteDatabase oldDatabase(String pass, String... tables) {
		// Writes into the same file DBAdapter opens, using the given CREATE statements, so the
		// next open finds an older schema.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath(DBConstants.DB_NAME), null);
		for (String table : tables) {
			old.execSQL(table);
		}
		ContentValues account = new ContentValues();
		account.put(DBConstants.C_ACC_USER, "ann@example.com");
		account.put(DBConstants.C_ACC_NAME, "Ann");
		// The password is stored as given: encrypted for the version-10 test and plain for the
		// version-1 test.
		account.put(DBConstants.C_ACC_PASS, pass);
		account.put(DBConstants.C_ACC_FEEDS, "0");
		account.put(DBConstants.C_ACC_DEFAULT, "true");
		old.insert(DBConstants.TB_ACCOUNT, null, account);
		return old;
	}

	@Test
	public void databaseOfVersionTenIsUpgraded() {
		SQLiteDatabase old = oldDatabase(DataUtils.encryptPassword("annpass"), DBConstants.SQL_C_TABLE_ACCOUNT, DBConstants.SQL_C_TABLE_FEEDS,
				DBConstants.SQL_C_TABLE_POSTS, DBConstants.SQL_C_TABLE_DRAFTS, DBConstants.SQL_C_TABLE_TAGS);
		// Three posts whose link is a page, "NA" and null; the upgrade keeps only one, as the
		// count below shows.
		String[] links = {"http://blog/1.html", "NA", null};
		for (String link : links) {
			ContentValues post = new ContentValues();
			post.put(DBConstants.C_POSTS_FEEDID, 1);
			// String.valueOf turns the null link into the text "null", so the three post ids
			// differ.
			post.put(DBConstants.C_POSTS_POSTID, String.valueOf(link));
			post.put(DBConstants.C_POSTS_ISREAD, false);
			post.put(DBConstants.C_POSTS_UPDATED, "2026-11-01 10:00");
			post.put(DBConstants.C_POSTS_HTMLLINK, link);
			old.insert(DBConstants.TB_POSTS, null, post);
		}
		// The version is set before closing so DBAdapter's open sees version 10 and upgrades from
		// it.
		old.setVersion(10);
		old.close();

		DBAdapter db = db();
		BlogAccount ann = db.getAccountTable().getDefaultAccount();
		// After the upgrade the password reads back as plain text.
		assertEquals("annpass", ann.getPass());
		assertEquals(1, db.getPostTable().getPostsByFeedID(1).size());
		// Adding a tag checks that the tags table works after the upgrade.
		db.addTag("kept");
		assertEquals(1, db.getAllLabels().size());
		// Opened again, the adapter's tables work on the new handle.
		db.close();
		db.open();
		assertEquals("annpass", db.getAccountTable().getDefaultAccount().getPass());
		db.close();
	}

	@Test
	public void databaseOfVersionOneGetsEachLaterColumnAndTable() throws Exception {
		// Version-1 tables are today's CREATE statements with later columns cut out by string
		// replace. Each replaced text must match DBConstants exactly, or the column stays in.
		SQLiteDatabase old = oldDatabase("annpass", DBConstants.SQL_C_TABLE_ACCOUNT,
				DBConstants.SQL_C_TABLE_FEEDS.replace("," + DBConstants.C_FEED_LAST_SYNCED + " text", ""),
				DBConstants.SQL_C_TABLE_POSTS.replace("," + DBConstants.C_POSTS_ISREAD + " boolean," + DBConstants.C_POSTS_HTMLLINK + " text", ""),
				DBConstants.SQL_C_TABLE_DRAFTS.replace(", " + DBConstants.C_DRAFTS_ATTACHMENT + " text", ""));
		ContentValues feed = new ContentValues();
		feed.put(DBConstants.C_FEED_ACCOUNTID, 1);
		feed.put(DBConstants.C_FEED_TITLE, "Ann walks");
		feed.put(DBConstants.C_FEED_FEEDURL, stub.base() + "/blogs/1001/");
		feed.put(DBConstants.C_FEED_DEFAULT, "true");
		feed.put(DBConstants.C_FEED_UPDATED, "2026-11-01 10:00");
		feed.put(DBConstants.C_FEED_BLOGID, "1001");
		feed.put(DBConstants.C_FEED_WHOSE, 1);
		// The feed points at stub blog 1001; insert returns its row id, which the refresh below
		// uses.
		long feedID = old.insert(DBConstants.TB_FEEDS, null, feed);
		old.setVersion(1);
		old.close();

		// Refreshing stores three posts, which needs the read flag and link columns the upgrade
		// added.
		assertEquals(3, refresh((int) feedID).<ListView>findViewById(R.id.listPosts).getAdapter().getCount());
		DBAdapter db = db();
		BlogDraft draft = new BlogDraft();
		draft.setAttachment("file:///picture.png");
		// A draft's attachment saves and reads back, so the attachment column was added too.
		assertEquals("file:///picture.png", db.getDraftTable().getDraftByID((int) db.getDraftTable().insertDraft(draft)).getAttachment());
		db.addTag("kept");
		assertEquals(1, db.getAllLabels().size());
		db.close();
	}
}
