/*
 * Wraps the app's private "settings" SharedPreferences with a typed getter and setter for each
 * user option. Each getter supplies its own default when the key is absent, mostly false. Each
 * setter opens an editor, writes one key and commits before returning. Instances keep only the
 * preferences handle and the last editor, so any number of them created by the app read and write
 * the same stored values.
 */
package com.torbevio.blog.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppUtils 
{
	private static final String SHARED_PREFS = "settings";
	private static final String UPDATE_FREQ = "update_frequency";
	private static final String FEED_UPDATE = "feed_update";
	private static final String AUTO_UPDATE = "auto_update";
	private static final String AUTO_GEOTAG = "auto_geotag";
	private static final String DRAFTS_SYNC = "drafts_sync";
	private static final String NOTIFY_STATUS = "notification_status";
	private static final String UPDATE_AT_BOOT = "update_at_boot";
	private static final String SIGNATURE_ENABLED = "signature_enabled";
	private static final String SIGNATURE = "signature";
	private static final String POST_ON_TWITTER = "twitter_enabled";
	
	private SharedPreferences prefs;
	/**
	 * Reassigned by every setter and used only within that call.
	 */
	private SharedPreferences.Editor edit;
	
	public AppUtils(Context context)
	{
		prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
	}
	
	public boolean isAutoUpdate()
	{
		return prefs.getBoolean(AUTO_UPDATE, false);
	}
	
	public boolean isAutoGeotag()
	{
		return prefs.getBoolean(AUTO_GEOTAG, false);
	}
	
	public void setAutoUpdate(boolean autoUpdate)
	{
		edit = prefs.edit();
		edit.putBoolean(AUTO_UPDATE, autoUpdate);
		// commit() writes synchronously on the calling thread; its success result is not passed
		// back to callers.
		edit.commit();
	}
	
	public void setAutoGeotag(boolean autoGeotag)
	{
		edit = prefs.edit();
		edit.putBoolean(AUTO_GEOTAG, autoGeotag);
		edit.commit();
	}
	
	public void setUpdateAtBoot(boolean update)
	{
		edit = prefs.edit();
		edit.putBoolean(UPDATE_AT_BOOT, update);
		edit.commit();
	}
	
	public boolean isUpdateAtBoot()
	{
		return prefs.getBoolean(UPDATE_AT_BOOT, false);
	}
	
	public void setUpdateFrequency(int index)
	{
		edit = prefs.edit();
		edit.putInt(UPDATE_FREQ, index);
		edit.commit();
	}
	
	public int getUpdateFrequency()
	{
		// Defaults to index 2, which BootReceiver turns into a 120-minute interval; it handles
		// indexes 0 to 5.
		return prefs.getInt(UPDATE_FREQ, 2);
	}
	
	public void setDraftsSync(boolean status)
	{
		edit = prefs.edit();
		edit.putBoolean(DRAFTS_SYNC, status);
		edit.commit();
	}
	
	public boolean isDraftsSync()
	{
		return prefs.getBoolean(DRAFTS_SYNC, false);
	}
	
	public void setFeedService(boolean enabled)
	{
		edit = prefs.edit();
		edit.putBoolean(FEED_UPDATE, enabled);
		edit.commit();
	}
	
	/**
	 * Returns only the flag stored by setFeedService; it does not query whether any service is
	 * actually running.
	 */
	public boolean isFeedServiceRunning()
	{
		return prefs.getBoolean(FEED_UPDATE, false);
	}
	
	public boolean isNotificationEnabled()
	{
		return prefs.getBoolean(NOTIFY_STATUS, false);
	}
	
	public void setNotificationEnabled(boolean enabled)
	{
		edit = prefs.edit();
		edit.putBoolean(NOTIFY_STATUS, enabled);
		edit.commit();
	}
	
	/**
	 * Writes the same key that getTwitterEnabled reads, so both names refer to one setting.
	 */
	public void setShareEnabled(boolean enabled)
	{
		edit = prefs.edit();
		edit.putBoolean(POST_ON_TWITTER, enabled);
		edit.commit();
	}
	
	public boolean getTwitterEnabled()
	{
		return prefs.getBoolean(POST_ON_TWITTER, false);
	}
	
	public String getSignature()
	{
		// Supplies fixed default text until a signature has been saved.
		return prefs.getString(SIGNATURE, "Posted via Blogaway");
	}
	
	public void setSignature(String signature)
	{
		edit = prefs.edit();
		edit.putString(SIGNATURE, signature);
		edit.commit();
	}
	
	public boolean isSignatureEnabled()
	{
		return prefs.getBoolean(SIGNATURE_ENABLED, false);
	}
	
	public void setSignatureEnabled(boolean enable)
	{
		edit = prefs.edit();
		edit.putBoolean(SIGNATURE_ENABLED, enable);
		edit.commit();
	}
}
