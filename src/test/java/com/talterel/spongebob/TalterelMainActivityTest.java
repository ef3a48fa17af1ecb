/*
 * Robolectric tests that drive TalterelMainActivity through one ActivityController and check what
 * it does to Android services, not its internals. Scheduling becomes AlarmManager alarms whose
 * broadcasts reach NotificationReceiver, which posts to NotificationManager. Sign-in calls act on
 * the stubbed GoogleApiClient, whose connect succeeds at once, so connection state can be asserted
 * right after each call. JUnit builds a new instance for each test and Robolectric resets the
 * application, so each test starts with a fresh activity and no alarms or notifications.
 * Broadcasts, alarm sends and review tasks are queued on the main looper, so tests idle it before
 * asserting.
 */
package com.talterel.spongebob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TalterelMainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    /**
     * setup() runs creation, start and resume, so each test begins with a resumed activity; later
     * lifecycle moves go through this same controller so they reach the same instance.
     */
    private final ActivityController<TalterelMainActivity> controller = Robolectric.buildActivity(TalterelMainActivity.class, launch).setup();
    private final TalterelMainActivity activity = controller.get();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * The shadow only records alarms and never fires them by itself; tests read them back or send
     * one with fireNextAlarm.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    /**
     * The shadow of an alarm's PendingIntent keeps the Intent it was built from, so its target and
     * extras can be read without sending it.
     */
    private static Intent broadcastOf(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /** Fires the earliest alarm as Android does: its broadcast goes to the receiver the manifest registers. */
    private void fireNextAlarm() throws Exception {
        alarms.getNextScheduledAlarm().operation.send();
        // send() only queues the broadcast on the main looper; idling runs the receiver, so its
        // notification exists when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void stop() {
        controller.pause().stop();
    }

    private void stopAndStart() {
        stop();
        // restart() then resume() brings the stopped activity back through onStart, where tests
        // see whether it signs in again by itself.
        controller.restart().resume();
    }

    @Test
    public void launchShowsThePlayerRegistersTheChannelAndBuildsTheSignInClient() {
        assertEquals(TalterelMainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(shadowOf(activity).getContentView() instanceof UnityPlayer);
        assertNotNull(notifications.getNotificationChannel("idle_spongebob"));
        assertFalse(activity.IsUserGCConnected());
        // The stub connects synchronously, so the state flips within this call.
        activity.PresentGameCenterLogin();
        assertTrue(activity.IsUserGCConnected());
    }

    @Test
    public void scheduleSetsExactWakeUpAlarmsWithRisingIds() {
        // Robolectric's clock does not move unless the looper is advanced, so the trigger can be
        // compared exactly with now plus 90000 ms.
        long now = System.currentTimeMillis();
        activity.ScheduleLocalNotification("Come back", 90);
        activity.ScheduleLocalNotification("Again", 60);
        // The list is ordered by trigger time: the 60 s alarm is index 0 and the 90 s one index 1,
        // though it was scheduled first; its id is 1 and the other's is 2, so ids follow call
        // order, not trigger time.
        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(1);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(now + 90000, alarm.getTriggerAtMs());
        Intent broadcast = broadcastOf(alarm);
        assertEquals(NotificationReceiver.class.getName(), broadcast.getComponent().getClassName());
        assertEquals("Come back", broadcast.getStringExtra("message"));
        assertEquals(1, broadcast.getIntExtra("messageId", 0));
        assertEquals(2, broadcastOf(alarms.getScheduledAlarms().get(0)).getIntExtra("messageId", 0));
        // recreate() destroys this activity and builds a new one; getting id 3 next shows the
        // counter outlives the instance.
        controller.recreate();
        controller.get().ScheduleLocalNotification("After recreation", 30);
        assertEquals(3, alarms.getScheduledAlarms().size());
        // At 30 s the new alarm is the earliest, so it comes next.
        assertEquals(3, broadcastOf(alarms.getNextScheduledAlarm()).getIntExtra("messageId", 0));
    }

    @Test
    public void theFiredAlarmPostsTheNotification() throws Exception {
        activity.ScheduleLocalNotification("Come back", 90);
        fireNextAlarm();
        // The posted notification's id is the alarm's messageId, here 1.
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Idle Game", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("idle_spongebob", notification.getChannelId());
        assertEquals(0x7f060061, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
    }

    @Test
    public void aBroadcastWithoutAMessagePostsNothingAndReleasesTheWakeLock() {
        app.sendBroadcast(new Intent(app, NotificationReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.getActiveNotifications().length);
        // The receiver takes a wake lock even for this broadcast, or getLatestWakeLock would be
        // null, and lets it go when it posts nothing.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void clearCancelsAlarmsAndNotificationsAndRestartsTheIds() throws Exception {
        activity.ScheduleLocalNotification("One", 10);
        activity.ScheduleLocalNotification("Two", 20);
        // Fires "One" at 10 s, so a posted notification and the pending "Two" alarm are both there
        // for the clear to remove.
        fireNextAlarm();
        activity.ClearAllLocalNotifications();
        assertEquals(0, notifications.getActiveNotifications().length);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        activity.ScheduleLocalNotification("Three", 30);
        // The id starts again at 1, so clearing also resets the counter.
        assertEquals(1, broadcastOf(alarms.getNextScheduledAlarm()).getIntExtra("messageId", 0));
    }

    @Test
    public void freeSpaceIsTheDataPartitionsOrExternalWithWritePermission() {
        // Arguments are total, free and available blocks; the shadow's blocks are 4096 bytes and
        // only the available count counts: 10 × 4096 = 40960 on data, 30 × 4096 = 122880 on
        // external.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 10);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 30);
        // Without write permission the total is the data partition's; after the grant below it
        // switches to external storage.
        assertEquals(10L * 4096, activity.GetTotalBytesAvailable());
        assertEquals(30L * 4096, activity.GetExternalBytesAvailable());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(30L * 4096, activity.GetTotalBytesAvailable());
    }

    @Test
    public void signInConnectsAndReconnectsAfterASuccess() {
        // With no earlier sign-in, coming back to the foreground does not connect.
        stopAndStart();
        assertFalse(activity.IsUserGCConnected());
        activity.AuthenticateGCUser();
        // After one successful sign-in, stopping disconnects and starting connects again by
        // itself.
        stopAndStart();
        assertTrue(activity.IsUserGCConnected());
        stop();
        assertFalse(activity.IsUserGCConnected());
        // A suspension reconnects at once, even while the activity is stopped.
        activity.onConnectionSuspended(1);
        assertTrue(activity.IsUserGCConnected());
    }

    @Test
    public void aFailureStartsItsResolutionOrShowsAToast() {
        PendingIntent resolution = PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        activity.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution));
        // A failure that has a resolution starts it for a result with request code 2000, the code
        // onActivityResult handles in the next test.
        assertEquals(2000, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        for (int code : new int[] {ConnectionResult.SERVICE_MISSING, ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED}) {
            activity.onConnectionFailed(new ConnectionResult(code));
            assertEquals("Please update Google Play to login.", ShadowToast.getTextOfLatestToast());
        }
        // Any other code, such as a network error, gets the general message.
        activity.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR));
        assertEquals("There was a problem logging into Google Play Services.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheResolutionOptsOutAndAcceptingConnects() {
        // Cancelling the resolution stores an opt-out, so AuthenticateGCUser then leaves the
        // player signed out.
        activity.onActivityResult(2000, Activity.RESULT_CANCELED, null);
        activity.AuthenticateGCUser();
        assertFalse(activity.IsUserGCConnected());
        // PresentGameCenterLogin connects despite the opt-out, but the restart below does not
        // reconnect as it did after AuthenticateGCUser.
        activity.PresentGameCenterLogin();
        assertTrue(activity.IsUserGCConnected());
        stopAndStart();
        assertFalse(activity.IsUserGCConnected());
        // Accepting the resolution connects and lifts the opt-out: once stop has disconnected,
        // AuthenticateGCUser connects again.
        activity.onActivityResult(2000, Activity.RESULT_OK, null);
        assertTrue(activity.IsUserGCConnected());
        stop();
        activity.AuthenticateGCUser();
        assertTrue(activity.IsUserGCConnected());
    }

    @Test
    public void signOutDisconnectsAndStoresTheOptOut() {
        activity.AuthenticateGCUser();
        activity.SignOutOfGameCenter();
        assertFalse(activity.IsUserGCConnected());
        // The opt-out lives in the activity's own private preferences, so it persists beyond this
        // instance.
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean(TalterelMainActivity.OPT_OUT_AUTO_LOGIN, false));
        activity.AuthenticateGCUser();
        assertFalse(activity.IsUserGCConnected());
    }

    @Test
    public void achievementsAreUnlockedAndShownOnlyWhileConnected() {
        // Before sign-in, unlocking and showing do nothing; the later list lacks "early", so such
        // unlocks are not kept for later.
        activity.UnlockAchievement("early");
        activity.ShowAchievements();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        activity.PresentGameCenterLogin();
        activity.UnlockAchievement("first_win");
        activity.ShowAchievements();
        var shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TalterelMainActivity.REQUEST_ACHIEVEMENTS, shown.requestCode);
        // The stub carries unlocked ids in the "unlocked" extra, which shows the unlock reached
        // the client.
        assertEquals(List.of("first_win"), shown.intent.getStringArrayListExtra("unlocked"));
    }

    @Test
    public void storeReviewAsksThePlayReviewLibrary() {
        // With no shadow the real Play Core manager is used; the request fails because no Play
        // Store app exists under Robolectric, and the test sees this only through PlayCore log
        // lines once idling lets the task finish.
        activity.RequestStoreReview();
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PlayCore");
        assertTrue(logs.stream().anyMatch(log -> log.msg.contains("requestInAppReview (com.talterel.spongebob)")));
        assertTrue(logs.stream().anyMatch(log -> log.msg.contains("Play Store app is either not installed")));
    }

    /** A review manager that answers, as the Play Store does, and records where its flow is launched. */
    @Implements(ReviewManagerFactory.class)
    public static class AnsweringReviewManagerFactory {
        /**
         * Static because the manager is created inside the activity, so the test can read the
         * launching activity back only through the class.
         */
        static Activity launchedFrom;

        @Implementation
        protected static ReviewManager create(Context context) {
            // FakeReviewManager answers requestReviewFlow with a ReviewInfo, so the activity goes
            // on to launch the flow.
            return new FakeReviewManager(context) {
                @Override
                public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
                    launchedFrom = activity;
                    return super.launchReviewFlow(activity, info);
                }
            };
        }
    }

    @Test
    @Config(shadows = AnsweringReviewManagerFactory.class)
    public void anAnsweredReviewRequestLaunchesTheFlow() {
        activity.RequestStoreReview();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity, AnsweringReviewManagerFactory.launchedFrom);
    }

    @Test
    public void aNewIntentIsForwardedOnlyWithAMessageId() {
        Intent push = new Intent().setData(Uri.parse("talterel://push")).putExtra("google.message_id", "m1").putExtra("text", "hi");
        // newIntent delivers the intent to the running activity's onNewIntent.
        controller.newIntent(push);
        // getNextStartedService also removes the service from the shadow's list, so the later null
        // proves the second intent started nothing new.
        Intent forwarded = shadowOf(app).getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        // The action becomes the FCM receive action, while extras and data are copied from the
        // pushed intent.
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("hi", forwarded.getStringExtra("text"));
        assertEquals(push.getData(), forwarded.getData());
        // The activity also adopts the new intent as its own.
        assertSame(push, activity.getIntent());
        controller.newIntent(new Intent().putExtra("text", "no id"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
