/*
 * Reads the stored auto-update setting on every broadcast it receives, without inspecting the
 * incoming intent. It then either schedules UpdateService on a repeating wall-clock alarm whose
 * interval comes from the saved frequency index, or cancels any alarm already set for that
 * service.
 */
package com.torbevio.blog.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbevio.blog.utils.AppUtils;

public class BootReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent arg1) 
	{
		AppUtils appUtils = new AppUtils(context);
		
		if(appUtils.isAutoUpdate())
		{
			AlarmManager aManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			Intent intent = new Intent(context, UpdateService.class);
			PendingIntent pIntent = PendingIntent.getService(context, 0, intent, 1);
			// Cancelling with an equivalent PendingIntent (same service, request code 0) first
			// removes any earlier schedule, so only the new interval stays active.
			aManager.cancel(pIntent);
			
			// One minute in milliseconds, multiplied into minutes by the frequency index. The
			// stored default index 2 gives 120 × 60000 = 7,200,000 ms (two hours); an index
			// outside 0–5 leaves one minute.
			long delay = 60000L;
			
			switch(appUtils.getUpdateFrequency())
			{
			case 0:
				delay *= 30;
				break;
				
			case 1:
				delay *= 60;
				break;
				
			case 2:
				delay *= 120;
				break;
				
			case 3:
				delay *= 240;
				break;
				
			case 4:
				delay *= 720;
				break;
				
			case 5:
				delay *= 1440;
				break;
			}
			
			// The first trigger is the current time, so an update starts right away; RTC alarms do
			// not wake a sleeping device.
			aManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), delay, pIntent);
		}
		else
		{
			AlarmManager aManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			Intent intent = new Intent(context, UpdateService.class);
			PendingIntent pIntent = PendingIntent.getService(context, 0, intent, 1);
			aManager.cancel(pIntent);	
		}
	}
	
}
