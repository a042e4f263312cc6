/*
 * Schedules local notifications through AlarmManager and shows them when the alarm fires.
 * postNotification puts the title, text, type, action and channel into a broadcast intent for this
 * receiver. The intent gets the next id from a static counter, both as an extra and as its data
 * URI, so each alarm has a separate PendingIntent. onReceive builds the notification with a custom
 * layout and a tap intent that opens activityClass. It also records the receipt through
 * PushNotificationStatistic. cancelAllNotifications clears shown notifications and pending alarms
 * and resets the id counter.
 */
package com.my.hustlecastle;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.unity3d.player.UnityPlayer;

public class PushNotifications extends BroadcastReceiver {
    private static final String TAG = PushNotifications.class.getSimpleName();
    private static final int MIN_NOTIFICATION_ID = 1;
    private static final int MAX_NOTIFICATION_ID = 100;
    /**
     * Past this id, postNotification logs an error but still schedules the alarm.
     */
    private static final int MAX_VALID_NOTIFICATION_ID = 8;
    /**
     * The activity opened by a tap on a notification; onReceive reads it, so it has to be set
     * before any alarm fires.
     */
    public static Class activityClass;
    /**
     * The next notification id; it grows with each scheduled alarm and returns to 1 only in
     * cancelAllNotifications.
     */
    private static int notificationIdSequence = MIN_NOTIFICATION_ID;

    /**
     * Rebuilds each alarm intent with the same component, data URI and request code 0 so it
     * matches the scheduled one. FLAG_NO_CREATE returns only existing PendingIntents.
     */
    public static void cancelAllNotifications() {
        Log.d(TAG, "Cancel all notifications");
        NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intentAlarm = new Intent(context, PushNotifications.class);
        for (int i = MIN_NOTIFICATION_ID; i <= MAX_NOTIFICATION_ID; ++i) {
            intentAlarm.setData(Uri.parse(String.valueOf(i)));
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intentAlarm, PendingIntent.FLAG_NO_CREATE);
            // The loop stops at the first id with no pending alarm, which assumes ids were handed
            // out in order starting from 1.
            if (sender == null) break;
            alarmManager.cancel(sender);
            sender.cancel();
        }
        notificationIdSequence = MIN_NOTIFICATION_ID;
    }

    // Schedule notification in <secondsToShow> seconds after call of this method
    public static void postNotification(int type, String title, String message, int secondsToShow, String action, String channel) {
        try {
            long when = System.currentTimeMillis() + secondsToShow * 1000L;
            // These checks only log; the alarm is still scheduled with the current id.
            if (notificationIdSequence > MAX_NOTIFICATION_ID) {
                Log.e(TAG, "Max notification id was reached!");
            } else if (notificationIdSequence > MAX_VALID_NOTIFICATION_ID) {
                Log.e(TAG, "Max valid notification id was reached!");
            }
            // A sum at or below zero, which a large negative secondsToShow would give, cancels the
            // scheduling.
            if (when <= 0) {
                return;
            }
            Activity activity = UnityPlayer.currentActivity;
            Intent intentAlarm = new Intent(activity, PushNotifications.class);
            intentAlarm.putExtra(PushNotificationStatistic.NOTIFICATION_TYPE, type);
            intentAlarm.putExtra("NOTIFICATION_TITLE", title);
            intentAlarm.putExtra("NOTIFICATION_TEXT", message);
            intentAlarm.putExtra("NOTIFICATION_ID", notificationIdSequence);
            if (action != null && action.length() != 0) {
                intentAlarm.putExtra("NOTIFICATION_ACTION", action);
            }
            if (channel != null && channel.length() != 0) {
                intentAlarm.putExtra("NOTIFICATION_CHANNEL", channel);
            }
            // Intents that differ only in extras count as the same PendingIntent. The id in the
            // data URI keeps each alarm separate, so a new notification does not replace an
            // earlier pending one.
            intentAlarm.setData(Uri.parse(String.valueOf(notificationIdSequence)));
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            // FLAG_UPDATE_CURRENT means that reusing an id after a reset replaces the old alarm's
            // extras with the new ones.
            PendingIntent replacePending = PendingIntent.getBroadcast(activity, 0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, when, replacePending);
            // The id is advanced only after the alarm is set, so a failure above leaves the same
            // id for the next call.
            ++notificationIdSequence;
        } catch (Exception e) {
            Log.d(TAG, ExceptionUtils.getMessage(e));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A missing type yields -1, which skips both the statistic record and the type extra
            // in the tap intent.
            int type = intent.getIntExtra(PushNotificationStatistic.NOTIFICATION_TYPE, -1);
            String message = intent.getStringExtra("NOTIFICATION_TEXT");
            String title = intent.getStringExtra("NOTIFICATION_TITLE");
            String action = intent.getStringExtra("NOTIFICATION_ACTION");
            int notificationId = intent.getIntExtra("NOTIFICATION_ID", -1);

            Resources res = context.getResources();
            int notificationSmallId = res.getIdentifier("notification_small", "drawable", context.getPackageName());
            int notificationLargeId = res.getIdentifier("notification_large", "drawable", context.getPackageName());
            Intent notificationIntent = new Intent(context, PushNotifications.activityClass);
            if (type >= 0) {
                PushNotificationStatistic.NotificationReceived(context.getApplicationContext(), type);
                notificationIntent.putExtra(PushNotificationStatistic.NOTIFICATION_TYPE, type);
            }
            if (action != null) {
                notificationIntent.putExtra("NOTIFICATION_ACTION", action);
            }

            Notification.Builder builder = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(notificationSmallId)
                    .setLargeIcon(BitmapFactory.decodeResource(res, notificationLargeId))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setContentIntent(PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelOfNotification = intent.getStringExtra("NOTIFICATION_CHANNEL");
                // From Android 8 a notification needs a channel; "hc_default" is used when
                // postNotification got no channel.
                builder.setChannelId(channelOfNotification == null ? "hc_default" : channelOfNotification);
            }
            Notification notification = builder.build();

            // Enable custom notification layout
            RemoteViews custom = new RemoteViews(context.getPackageName(), Configuration.NOTIFICATION_LAYOUT_ID);
            custom.setTextViewText(Configuration.NOTIFICATION_TEXT_ID, message);
            custom.setTextViewText(Configuration.NOTIFICATION_TITLE_ID, title);
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            custom.setImageViewResource(Configuration.NOTIFICATION_ICON_ID, info.icon);
            // Replaces the standard content view with the custom layout from Configuration, which
            // shows the same title and text next to the app's icon.
            notification.contentView = custom;

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notifying with the same id replaces a notification still on screen, for example
            // after the id counter has been reset.
            notificationManager.notify(notificationId, notification);
        } catch (Exception e) {
            Log.e(TAG, ExceptionUtils.getMessage(e));
        }
    }
}
