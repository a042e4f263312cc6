/*
 * Keeps a small append-only log of push-notification events in an app-private file and hands it to
 * the game as JSON. Each line has the form "<event>-<notificationType>-<unix seconds>". Receipt of
 * a notification and app launch from a notification add lines directly. ApplicationStarted adds
 * "started" lines for notifications received within the last minute. GetPushNotificationStatistic
 * reads all lines, deletes the file and returns the JSON. All public methods are synchronized on
 * the class, so reads, rewrites and appends do not interleave.
 */
package com.my.hustlecastle;

import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONArray;
import org.json.JSONObject;

final class PushNotificationStatistic {
    private static final String TAG = PushNotificationStatistic.class.getSimpleName();
    private static final String STATISTIC_FILENAME = "push-notification-stat";
    private static final String PARAMETER_RECEIVED = "0";
    private static final String PARAMETER_STARTED = "1";
    private static final String PARAMETER_CLICKED = "2";
    private static final String PARAMETER_DELIMITER = "-";
    static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
    /**
     * A notification received at most this many seconds before launch counts as having started the
     * app.
     */
    private static final int QUICK_START_TIME_SEC = 60;
    /**
     * Once the file grows past 1024 bytes, new events are dropped until
     * GetPushNotificationStatistic deletes the file.
     */
    private static final int MAX_STATISTIC_FILE_SIZE = 1 * 1024; // bytes

    /**
     * Builds {"statistic":[{"type":..,"notificationType":..,"timestamp":..},..]} from the file. It
     * returns null when there is no file, when a line fails to parse, or when the delete fails. In
     * the first two failure cases the file is kept, so the events can be read again later.
     */
    static synchronized String GetPushNotificationStatistic() {
        try {
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            File fileStatistic = context.getFileStreamPath(STATISTIC_FILENAME);
            boolean fileExist = fileStatistic.exists();
            if (!fileExist) {
                return null;
            }
            JSONArray jsonArr = new JSONArray();
            BufferedReader br = new BufferedReader(new InputStreamReader(context.openFileInput(STATISTIC_FILENAME), "UTF-8"));
            String line;
            int i = 0;
            while ((line = br.readLine()) != null) {
                JSONObject json = new JSONObject();
                String[] params = line.split(PARAMETER_DELIMITER);
                json.put("type", Integer.parseInt(params[0]));
                json.put("notificationType", Integer.parseInt(params[1]));
                json.put("timestamp", Integer.parseInt(params[2]));
                jsonArr.put(i++, json);
            }
            br.close();

            JSONObject json = new JSONObject();
            json.put("statistic", jsonArr);
            // Deleting after a successful read means each event is reported once. If the delete
            // fails, null is returned so the same events are not sent twice.
            boolean deleted = context.deleteFile(STATISTIC_FILENAME);
            return deleted ? json.toString() : null;
        } catch (Exception e) {
            Log.e(TAG, "Fail to read push-notification statistic", e);
        }
        return null;
    }

    static synchronized void NotificationReceived(Context context, int notificationType) {
        AddStatistic(context, PARAMETER_RECEIVED, notificationType);
    }

    static synchronized void ApplicationStartedFromNotification(Context context, int notificationType) {
        AddStatistic(context, PARAMETER_CLICKED, notificationType);
    }

    /**
     * Adds a started record for each notification type received recently that has no started
     * record yet. Lines for clicked notifications are skipped, so a launch from a tap is not
     * counted a second time here.
     */
    static synchronized void ApplicationStarted(Context context) {
        try {
            File fileStatistic = context.getFileStreamPath(STATISTIC_FILENAME);
            boolean fileExist = fileStatistic.exists();
            if (!fileExist) {
                return;
            }
            SparseIntArray notifications = new SparseIntArray();
            String line;
            final int currentTimeSec = (int) (System.currentTimeMillis() / 1000L);
            BufferedReader br = new BufferedReader(new InputStreamReader(context.openFileInput(STATISTIC_FILENAME), "UTF-8"));
            while ((line = br.readLine()) != null) {
                if (line.startsWith(PARAMETER_CLICKED)) {
                    continue;
                }
                String[] params = line.split(PARAMETER_DELIMITER);
                String type = params[0];
                int notificationType = Integer.parseInt(params[1]);
                if (type.equalsIgnoreCase(PARAMETER_RECEIVED)) {
                    int timestamp = Integer.parseInt(params[2]);
                    // Example: a receipt stamped 1000 with the current time 1050 is kept, because
                    // 1060 is not below 1050. At 1070 the receipt is too old and is skipped.
                    if (timestamp + QUICK_START_TIME_SEC < currentTimeSec) {
                        continue;
                    }
                    notifications.put(notificationType, timestamp);
                } else if (type.equalsIgnoreCase(PARAMETER_STARTED)) {
                    // A later started line for the same type cancels the pending receipt, so
                    // repeated launches do not record that receipt again.
                    notifications.delete(notificationType);
                }
            }
            br.close();
            // All file reads finish before AddStatistic appends to the same file.
            for (int i = 0; i < notifications.size(); ++i) {
                int type = notifications.keyAt(i);
                AddStatistic(context, PARAMETER_STARTED, type);
            }
        } catch (Exception e) {
            Log.e(TAG, "Fail to write push-notification statistic", e);
        }
    }

    private static void AddStatistic(Context context, String type, int notificationType) {
        try {
            File fileStatistic = context.getFileStreamPath(STATISTIC_FILENAME);
            // Uses "greater than", so a file of exactly 1024 bytes still gets one more line. A
            // missing file has length 0 and is created by the append below.
            if (fileStatistic.length() > MAX_STATISTIC_FILE_SIZE) {
                return;
            }
            String line = type + PARAMETER_DELIMITER + notificationType + PARAMETER_DELIMITER + (System.currentTimeMillis() / 1000L);
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
                    context.openFileOutput(STATISTIC_FILENAME, Context.MODE_APPEND), "UTF-8"));
            out.write(line);
            out.newLine();
            out.close();
        } catch (Exception e) {
            Log.e(TAG, "Fail to write push-notification statistic", e);
        }
    }
}
