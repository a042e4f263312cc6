package com.my.hustlecastle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    private ActivityController<HustleCastleActivity> controller;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        controller = Robolectric.buildActivity(HustleCastleActivity.class).setup();
        alarms = shadowOf((AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE));
        PushNotifications.cancelAllNotifications();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void alarmShowsTheCustomNotificationWhoseTapCountsTheStart() throws Exception {
        PushNotifications.postNotification(3, "Castle", "Come back", 60, "open_shop", null);
        PushNotifications.postNotification(4, "Arena", "Fight", 120, null, null);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();

        Context context = controller.get().getApplicationContext();
        Notification first = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(Configuration.NOTIFICATION_LAYOUT_ID, first.contentView.getLayoutId());
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals("open_shop", tap.getStringExtra("NOTIFICATION_ACTION"));

        Robolectric.buildActivity(HustleCastleActivity.class, tap).setup().pause().stop().destroy();
        JSONArray statistic = new JSONObject(PushNotificationStatistic.GetPushNotificationStatistic()).getJSONArray("statistic");
        JSONObject last = statistic.getJSONObject(statistic.length() - 1);
        assertEquals(2, last.getInt("type"));
        assertEquals(3, last.getInt("notificationType"));
    }

    @Test
    public void cancelAllNotificationsCancelsPendingAlarms() {
        PushNotifications.postNotification(3, "Castle", "Come back", 60, null, null);
        PushNotifications.postNotification(4, "Arena", "Fight", 120, null, null);
        assertEquals(2, alarms.getScheduledAlarms().size());
        PushNotifications.cancelAllNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
