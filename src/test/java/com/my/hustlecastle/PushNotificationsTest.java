/*
 * Checks how PushNotifications turns alarms into Android notifications, using Robolectric shadows
 * of AlarmManager and NotificationManager. One test hands intents straight to the receiver the way
 * a freshly started process would, with no activity. The other tests start HustleCastleActivity,
 * post notifications, and then fire or cancel the scheduled alarms. Tests that call startGame
 * leave the controller set, so tearDown destroys that activity and clears
 * UnityPlayer.currentActivity, which is static and would otherwise carry over into the next test.
 */
package com.my.hustlecastle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    /**
     * Set only by startGame; it stays null in the test that runs without an activity, and tearDown
     * checks for that.
     */
    private ActivityController<HustleCastleActivity> controller;
    private ShadowAlarmManager alarms;

    private void startGame() throws Exception {
        StandInServer.start();
        controller = Robolectric.buildActivity(HustleCastleActivity.class).setup();
        alarms = shadowOf((AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE));
        // Clears whatever an earlier test left scheduled, so the alarm counts asserted below start
        // from zero.
        PushNotifications.cancelAllNotifications();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void alarmWhileTheGameIsNotRunningShowsANotificationThatOpensIt() {
        // the process the alarm starts: the application is created, no activity
        PushNotifications.activityClass = null;
        // Setting activityClass to null above models a process with no game running; the tap
        // intent checked below must still name HustleCastleActivity.
        Application app = RuntimeEnvironment.getApplication();
        app.onCreate();
        for (int id = 1; id <= 2; id++) {
            // Each intent carries its id and a type of 4 + id, so id 2 gets type 6, the value its
            // tap intent is expected to carry.
            new PushNotifications().onReceive(app, new Intent(app, PushNotifications.class).putExtra("NOTIFICATION_ID", id)
                    .putExtra(PushNotificationStatistic.NOTIFICATION_TYPE, 4 + id)
                    .putExtra("NOTIFICATION_TITLE", "Game " + id).putExtra("NOTIFICATION_TEXT", "Come back"));
        }

        ShadowNotificationManager shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // One notification per delivered intent, each stored under the NOTIFICATION_ID it carried.
        assertEquals(2, shown.size());
        Notification second = shown.getNotification(2);
        assertEquals("Game 2", second.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", second.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(second.contentIntent).getSavedIntent();
        assertEquals(HustleCastleActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(6, tap.getIntExtra(PushNotificationStatistic.NOTIFICATION_TYPE, -1));
    }

    @Test
    public void alarmShowsTheCustomNotificationWhoseTapCountsTheStart() throws Exception {
        startGame();
        PushNotifications.postNotification(3, "Game", "Come back", 60, "open_shop", null);
        PushNotifications.postNotification(4, "Arena", "Fight", 120, null, null);
        // Fires every alarm scheduled by the two posts; idling the main looper afterwards runs any
        // work the receiver posted there.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();

        Context context = controller.get().getApplicationContext();
        // The notification shown under id 1 is expected to come from the first post: its tap
        // carries that post's action, open_shop, and later its type 3.
        Notification first = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(Configuration.NOTIFICATION_LAYOUT_ID, first.contentView.getLayoutId());
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals("open_shop", tap.getStringExtra("NOTIFICATION_ACTION"));

        // Starting the activity with the tap intent is what records the start, so the newest
        // statistic entry has type 2 and notificationType 3, the first argument of the first post.
        Robolectric.buildActivity(HustleCastleActivity.class, tap).setup().pause().stop().destroy();
        JSONArray statistic = new JSONObject(PushNotificationStatistic.GetPushNotificationStatistic()).getJSONArray("statistic");
        JSONObject last = statistic.getJSONObject(statistic.length() - 1);
        assertEquals(2, last.getInt("type"));
        assertEquals(3, last.getInt("notificationType"));
    }

    @Test
    public void cancelAllNotificationsCancelsPendingAlarms() throws Exception {
        startGame();
        PushNotifications.postNotification(3, "Game", "Come back", 60, null, null);
        PushNotifications.postNotification(4, "Arena", "Fight", 120, null, null);
        // Each post schedules its own alarm, and cancelAllNotifications removes both.
        assertEquals(2, alarms.getScheduledAlarms().size());
        PushNotifications.cancelAllNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
