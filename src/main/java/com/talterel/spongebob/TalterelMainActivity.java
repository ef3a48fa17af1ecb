/*
 * Main activity on top of the Unity player, with public methods to schedule and clear local
 * notifications, read free storage, sign in and out of Google Play Games, unlock and show
 * achievements, and ask for a store review. Local notifications are alarms that fire
 * NotificationReceiver; m_requestCode, saved in the activity's preferences, numbers them from 1
 * and serves as both PendingIntent request code and notification id. Sign-in state lives in
 * mGoogleApiClient, mSuccessfullyConnectedToGPS and the OPT_OUT_AUTO_LOGIN preference: a cancelled
 * sign-in or an explicit sign-out sets that preference, which stops the automatic connects in
 * onStart and AuthenticateGCUser.
 */
package com.talterel.spongebob;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

public class TalterelMainActivity extends UnityPlayerActivity implements
															  GoogleApiClient.ConnectionCallbacks,
															  GoogleApiClient.OnConnectionFailedListener  
															{
	private GoogleApiClient mGoogleApiClient;
      
	/**
	 * Preference key; true blocks automatic connects, false or absent allows them.
	 */
	public static final String OPT_OUT_AUTO_LOGIN = "com.talterel.spongebob.OPT_OUT_AUTO_LOGIN_GPG";
	/**
	 * Request code for the achievements screen.
	 */
	public static final int REQUEST_ACHIEVEMENTS = 16001;
	
	/**
	 * Set only by onConnected and cleared on failure, suspension, cancelled resolution and
	 * sign-out; onStart reconnects only while it is true.
	 */
	private boolean mSuccessfullyConnectedToGPS = false;
	/**
	 * Last id handed out; 0 means none yet, so the first scheduled notification gets 1.
	 */
	private int  	    			m_requestCode = 0;		
	// Preferences key under which m_requestCode outlives the activity instance.
	private static final String REQUEST_CODE_KEY = "requestCode";
  

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{ 
		
		// An existing Unity player, if any, is quit and dropped before the base onCreate runs.
		if (mUnityPlayer != null) 
		{
			mUnityPlayer.quit();
			mUnityPlayer = null;
		}

		super.onCreate(savedInstanceState);
		Log.d("TalterelMainActivity", "onCreate");

		Log.d("TalterelMainActivity", "creating notification channel");
		// Created here so the channel exists before NotificationReceiver posts to it on API 26+.
		createNotificationChannel();

		// The client is only built here; connecting happens in onStart, AuthenticateGCUser,
		// PresentGameCenterLogin, onConnectionSuspended and onActivityResult.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Games.API).addScope(Games.SCOPE_GAMES)
				.build();

		// The id counter is kept in the preferences, so a recreated activity goes on after the ids of
		// alarms that are still pending instead of reusing them.
		m_requestCode = getPreferences(MODE_PRIVATE).getInt(REQUEST_CODE_KEY, 0);
	}

	@Override
	protected void onNewIntent(Intent intent) {

		Bundle bundle = intent.getExtras();
		if (null == bundle) {
			// Returning here also skips setIntent, so an intent without extras does not replace
			// the stored one.
			return;
		}

		String from = bundle.getString(EXTRA_FROM);

		String messageId = bundle.getString(EXTRA_MESSAGE_ID_KEY);
		if (null == messageId) {
			// Falls back to the plain "message_id" key when the first key is absent.
			messageId = bundle.getString(EXTRA_MESSAGE_ID_KEY_SERVER);
		}

		// Forward push messages to the Firebase messaging service
		if (null != from && null != messageId) {
			Intent newIntent = new Intent(this, MessageForwardingService.class);
			newIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
			newIntent.putExtras(intent);
			newIntent.setData(intent.getData());

			this.startService(newIntent);
		}

		// Makes getIntent return this newest intent instead of the one that launched the activity.
		setIntent(intent);
	}
	
	/**
	 * Schedules one notification seconds from now; with seconds 90 and m_requestCode 4, the alarm
	 * fires at now + 90000 ms carrying messageId 5. The 1000L keeps the product in long so large
	 * delays cannot overflow int.
	 */
	public void ScheduleLocalNotification(String message, int seconds)
	{
		long triggerAtMillis = System.currentTimeMillis() + seconds * 1000L;

		Log.d("TalterelMainActivity","Scheduling a notification with message " + message + " at time " + triggerAtMillis);		
		
		Intent intent = new Intent(this,NotificationReceiver.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra("message", message);
		// Each call takes a fresh request code, which keeps this PendingIntent distinct from ones
		// still pending; intents differing only in extras would otherwise match and replace each
		// other. The counter is committed at once so a recreated activity continues from it.
		intent.putExtra("messageId", ++m_requestCode);
		getPreferences(MODE_PRIVATE).edit().putInt(REQUEST_CODE_KEY, m_requestCode).commit();
				
		PendingIntent pi = PendingIntent.getBroadcast(this, m_requestCode, intent, 0);
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		
		// setExact is used from KitKat on, where set may deliver late.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			am.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
		else
			am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
	}	  
  
  @Override
  public void onPause()
  {
	  super.onPause();
  }
  
  @Override
  public void onResume()
  {	
	  super.onResume();
  }

	@Override
	protected void onStart() {
		super.onStart();
		if(mGoogleApiClient == null)
			return;

		// Reconnects only after an earlier successful connection that the user has not opted out
		// of.
		if(mSuccessfullyConnectedToGPS)
		{			
			boolean didUserOptOutOfGPG = getPreferences(MODE_PRIVATE).getBoolean(OPT_OUT_AUTO_LOGIN, false);
			if(!didUserOptOutOfGPG)
				mGoogleApiClient.connect();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
	}
  
  /**
   * Resets the counter to 0 and, for each id from 1 to 63, cancels the shown notification and the
   * alarm; an intent with the same action and component plus the same request code matches the
   * PendingIntent ScheduleLocalNotification made, since extras are not part of that match.
   */
  public void ClearAllLocalNotifications()
  {
	  Log.d("TalterelMainActivity","Cancelling pending alarms and clearing notifs");		
	  m_requestCode = 0;
	  getPreferences(MODE_PRIVATE).edit().putInt(REQUEST_CODE_KEY, m_requestCode).commit();

	  NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	 
	  for(int i=1; i < 64; ++i)
	  {
		 
		  notificationManager.cancel(i);
		  Intent intent = new Intent(this,NotificationReceiver.class);
		  intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		  intent.setAction(Intent.ACTION_SEND);
		  PendingIntent pendingIntent = PendingIntent.getBroadcast(this, i, intent, 0);
		  AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		  alarmManager.cancel(pendingIntent);
		  pendingIntent.cancel();
	  }
  }

  /**
   * Returns free bytes on external storage when WRITE_EXTERNAL_STORAGE is granted, otherwise on
   * the data partition.
   */
  public long GetTotalBytesAvailable()
  {
      boolean hasExtSDWritePermission = checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                                                             PackageManager.PERMISSION_GRANTED;

      if (hasExtSDWritePermission == true)
        return GetExternalBytesAvailable();

      File path = Environment.getDataDirectory();
			StatFs stats = new StatFs(path.getPath());
      return stats.getAvailableBytes();
  }

  public long GetExternalBytesAvailable()
  {
      File path = Environment.getExternalStorageDirectory();
      StatFs stats = new StatFs(path.getPath());
      return stats.getAvailableBytes();
  }

  @Override
  public void onConnectionFailed(ConnectionResult result) {
	mSuccessfullyConnectedToGPS = false;

    if (result.hasResolution()) {
		try {
			// The result of this resolution returns to onActivityResult under code 2000.
			result.startResolutionForResult(this, 2000);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}
    }
    else
	{
		// Without a resolution, only a missing or outdated Play service gets the update message;
		// every other error gets the generic one.
		if(result.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || result.getErrorCode() == ConnectionResult.SERVICE_MISSING)
		{
			Toast toast = Toast.makeText(
					getApplicationContext(),
					"Please update Google Play to login.",
					Toast.LENGTH_LONG);

			toast.show();
		}
		else
		{
			Toast toast = Toast.makeText(
					getApplicationContext(),
					"There was a problem logging into Google Play Services.",
					Toast.LENGTH_LONG);

			toast.show();
		}
	}

  }

  @Override
  public void onConnected(Bundle arg0) {
		mSuccessfullyConnectedToGPS = true;
		Log.d("TalterelMainActivity", "onConnected");

  }
  @Override
  public void onConnectionSuspended(int arg0) {
	mSuccessfullyConnectedToGPS = false;
	// Reconnects straight away after a suspension.
	mGoogleApiClient.connect();

  }

    public boolean IsUserGCConnected() {
        if(mGoogleApiClient == null)
            return false;
        if(mGoogleApiClient.isConnected())
            return true;
        return false;
    }
  
  public void AuthenticateGCUser() {
  	// Honours the opt-out, unlike PresentGameCenterLogin, which connects regardless.
  	boolean userOptedOut = getPreferences(MODE_PRIVATE).getBoolean(OPT_OUT_AUTO_LOGIN,false);
	  if(mGoogleApiClient != null && !userOptedOut)
	  		mGoogleApiClient.connect();
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  	// 2000 is the resolution started in onConnectionFailed; every other request code,
	  	// including REQUEST_ACHIEVEMENTS, is ignored.
	  	if(requestCode == 2000)
	  	{
	  		if(resultCode == RESULT_OK) 
	  		{ 
	  			mGoogleApiClient.connect();
	  			SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
	  			editor.putBoolean(OPT_OUT_AUTO_LOGIN, false); // value to store  
	  			editor.commit();   
			}
	  		else if(resultCode == RESULT_CANCELED)
	  		{
				SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
	  			editor.putBoolean(OPT_OUT_AUTO_LOGIN, true); // value to store  
	  			editor.commit();  
	  			mSuccessfullyConnectedToGPS = false;
	  		}	  	
	  	}
  }

    public void SignOutOfGameCenter() {
		// Nothing is recorded when the client is not connected.
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected())	{
			Games.signOut(mGoogleApiClient);
			mGoogleApiClient.disconnect();
			SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
			editor.putBoolean(OPT_OUT_AUTO_LOGIN, true); // value to store
			editor.commit();
			mSuccessfullyConnectedToGPS = false;
		}
	}

    public void PresentGameCenterLogin() {
		if(mGoogleApiClient != null)
			mGoogleApiClient.connect();
	}

    public void UnlockAchievement(String achievement_id) {
		// Skipped without notice when not connected.
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			Games.Achievements.unlock(mGoogleApiClient, achievement_id);
		}
	}

    public void ShowAchievements() {
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected())	{
			startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), REQUEST_ACHIEVEMENTS);
		}
	}

	public void RequestStoreReview(){
    ReviewManager manager = ReviewManagerFactory.create(this);
		// The review flow is launched once the request has answered with a ReviewInfo.
		manager.requestReviewFlow().addOnCompleteListener(task -> {
			// A failed request is dropped without launching anything.
			if (task.isSuccessful())
				manager.launchReviewFlow(this, task.getResult());
		});
	}

	private void createNotificationChannel() {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = "Idle SpongeBob";
			String description = "Idle SpongeBob Alerts";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;

			NotificationChannel channel = new NotificationChannel("idle_spongebob", name, importance);
			channel.setDescription(description);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}


	/**
	 * Extra keys read by onNewIntent to recognise push messages.
	 */
	private static final String EXTRA_FROM = "google.message_id";
	private static final String EXTRA_MESSAGE_ID_KEY = "google.message_id";
	private static final String EXTRA_MESSAGE_ID_KEY_SERVER = "message_id";
}
