/*
 * Handles the broadcast that a scheduled alarm delivers: it holds a wake lock that turns the
 * screen on, builds a notification from the intent's "message" and "messageId" extras, and posts
 * it. The title comes from the app label, and the small and large icons are looked up by name at
 * run time. Tapping the notification opens TalterelMainActivity. An intent without a message posts
 * nothing but still takes and releases the wake lock.
 */
package com.talterel.spongebob;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
		Log.d("NOTIFDBG","onReceive");
        PowerManager powermanager=(PowerManager)context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock mWakeLock;
		
		try
		{
        	// If this level is refused, the catch builds a lock with only the wake-up flags, so
        	// the acquire below still has a lock.
        	mWakeLock = powermanager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "NotificationReceiver");
		}
		catch(Exception e)
		{
			// Retry without the full wake lock level
			mWakeLock = powermanager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "NotificationReceiver");			
		}
		
        mWakeLock.acquire();
		
		if(intent != null && intent.getStringExtra("message") != null)
		{
			Log.d("NOTIFDBG", "Message received");
			String message = intent.getStringExtra("message");
			// messageId becomes the notification id, so alarms with different ids show as separate
			// notifications while a repeated id replaces the earlier one; a missing extra gives 0.
			int messageId = intent.getIntExtra("messageId", 0); 

			Log.d("NOTIFDBG", "START NOTIF:" + message);
			
			// getIdentifier returns 0 when no resource of that name and type exists in the
			// package.
			int smallIconId = context.getResources().getIdentifier("notif_icon", "drawable", context.getPackageName());
			int appIconId = context.getResources().getIdentifier("app_icon", "mipmap", context.getPackageName());
			Log.d("NOTIFDBG", "AppIcon=" + appIconId);
			Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),appIconId);
			
			String appTitle;
			// labelRes is 0 when the label is a literal string rather than a resource, and then
			// nonLocalizedLabel holds the text.
			int stringId = context.getApplicationInfo().labelRes;
			if (stringId == 0)
				 appTitle = context.getApplicationInfo().nonLocalizedLabel.toString();
			else
				appTitle = context.getResources().getString(stringId);
			Log.d("NOTIFDBG", "title=" + appTitle);
			
			long when = System.currentTimeMillis();
			
			// This channel id must match the one TalterelMainActivity registers in
			// createNotificationChannel, or API 26+ will not show the notification.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "idle_spongebob")
					.setSmallIcon(smallIconId)
					.setLargeIcon(largeIcon)
					.setContentTitle(appTitle)
					.setContentText(message)
					.setWhen(when);
			
			Log.d("NOTIFDBG", "After builder");			
									
			Intent notificationIntent = new Intent(context, TalterelMainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(contentIntent);
			
			Log.d("NOTIFDBG", "set content");			
			
			NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			Log.d("NOTIFDBG", "before notify");			
			
			mNotificationManager.notify(messageId, mBuilder.build());	
			
			Log.d("NOTIFDBG", "after notify");	
		}
		else
		{
			Log.d("NOTIFDBG", "No message");						
		}

		// Released once posting is done; ON_AFTER_RELEASE keeps the screen on briefly afterwards.
		if(mWakeLock != null)
			mWakeLock.release();
        
		Log.d("NOTIFDBG", "DONE");	
    }
}
