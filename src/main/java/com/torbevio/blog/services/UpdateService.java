/*
 * A started (not bound) service that checks for new blog posts on a worker thread each time it is
 * started. When the check reports at least one new post and notifications are enabled in AppUtils,
 * it replaces any earlier notification with one saying how many posts arrived, which opens
 * UnreadPosts when tapped.
 */
package com.torbevio.blog.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.torbevio.blog.R;
import com.torbevio.blog.UnreadPosts;
import com.torbevio.blog.utils.AppUtils;
import com.torbevio.blog.utils.BlogUtils;

public class UpdateService extends Service implements Runnable
{
	private static final String TAG = "Update Service";
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means no client can bind; the service is only used through start
		// requests.
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) 
	{
		super.onStart(intent, startId);
		// Each start spawns its own thread so the network check in run() stays off the main
		// thread; overlapping starts run concurrently.
		Thread thread = new Thread(this, "Updates");
		thread.start();
	}

	@Override
	public void run()
	{
		Log.i(TAG, "Updating");
		// The count alone decides whether to notify: zero or a negative value skips straight to
		// the final log line.
		int count = BlogUtils.checkForNewPosts(getBaseContext());
		AppUtils appUtils = new AppUtils(getBaseContext());
		if(count > 0 && appUtils.isNotificationEnabled())
		{
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager nManager = (NotificationManager) getSystemService(ns);
			// Clears any notification previously posted under the same ID, which is the ID used by
			// notify() below.
			nManager.cancel(R.string.app_name);
			
			Intent intent = new Intent(getBaseContext(), UnreadPosts.class);
			PendingIntent pIntent = PendingIntent.getActivity(getBaseContext(), 0, intent, 0);
			
			int icon = R.drawable.icon;
			CharSequence tickerText = "New posts";
			long when = System.currentTimeMillis();
			
			Context context = getBaseContext();
			CharSequence contentTitle = "New posts";
			// For example, a count of 3 yields "3 new post(s)".
			CharSequence contentText = count + " new post(s)";
			Notification notification = new Notification.Builder(context).setSmallIcon(icon)
					.setTicker(tickerText).setWhen(when).setContentTitle(contentTitle)
					.setContentText(contentText).setContentIntent(pIntent).build();
			
			final int HELLO_ID = R.string.app_name;
			
			nManager.notify(HELLO_ID, notification);
		}
		Log.i(TAG, "Update finished");
	}

}
