/*
 * Asks the support site whether the current user has unread answers. setParam fills the
 * per-instance project id and the shared secret. checkTickets builds a signed query from these,
 * the current user id and any push id that saveInfo kept for that user. It fetches the query off
 * the calling thread and passes the result to the single static TicketListener.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;

import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

/**
 * The support site's SDK: its params come from the sub-bundle named getSdkName() of the service's
 * sdkParams. The secret has one store for the static and the instance forms. checkTickets asks the
 * site whether the current user has new answers.
 */
public class MRGSMyComSupport {
    private static final String PREFS = "MRGSMyComSupport";

    /**
     * Static, so setParam("secret", ...) on any instance and setSecret overwrite one value, and
     * the last call wins.
     */
    private static volatile String secret;
    private static volatile TicketListener ticketListener;

    /**
     * Per instance; checkTickets reads it from the instance that MRGSSupportModule returns.
     */
    private String projectId;

    public interface TicketListener {
        void onTicketResponse(boolean hasNewTickets);
    }

    /** The support push id the widget gave a user. */
    public static class Info {
        final String userId;
        final String pushId;

        public Info(String userId, String pushId) {
            this.userId = userId;
            this.pushId = pushId;
        }
    }

    public String getSdkName() {
        return "MRGSMyComSupport";
    }

    /** Params: "projectId", "secret". */
    public void setParam(String key, String value) {
        if ("projectId".equals(key)) {
            projectId = value;
        } else if ("secret".equals(key)) {
            secret = value;
        }
    }

    public String getProjectId() {
        return projectId;
    }

    public String getSecret() {
        return secret;
    }

    public static void setSecret(String value) {
        secret = value;
    }

    public static void setTicketListener(TicketListener listener) {
        ticketListener = listener;
    }

    /** Lower-case hex MD5 of the four values joined. */
    public static String getSignature(String authType, String projectId, String userId, String secret) {
        // For example, authType "1", projectId "p", userId "u" and secret "s" hash the text
        // "1pus".
        return MRGS.md5(authType + projectId + userId + secret);
    }

    public static void saveInfo(Info info) {
        // The key is "push_id_" plus the user id, so each user keeps its own push id; apply writes
        // asynchronously.
        prefs(MRGService.getAppContext()).edit().putString("push_id_" + info.userId, info.pushId).apply();
    }

    /** Asks the site off the main thread; the listener hears false when there is no user or no answer. */
    public static void checkTickets(Context context) {
        final MRGSMyComSupport support = MRGSSupportModule.getMyComSupport();
        final String userId = MRGSUsers.instance().getCurrentUserId();
        // With no support module or an empty current user id, the listener hears false at once, on
        // the calling thread.
        if (support == null || TextUtils.isEmpty(userId)) {
            report(false);
            return;
        }
        // An empty or unset project id falls back to the application's app id.
        String project = TextUtils.isEmpty(support.getProjectId()) ? MRGSApplication.instance()._appId : support.getProjectId();
        Uri.Builder uri = Uri.parse(MRGSSupportDefine.SUPPORT_CHECK_URL).buildUpon()
                .appendQueryParameter("authentication_type", "1")
                .appendQueryParameter("project_id", project)
                .appendQueryParameter("user_id", userId)
                .appendQueryParameter("sign", getSignature("1", project, userId, secret))
                .appendQueryParameter("v", "2");
        String pushId = prefs(context).getString("push_id_" + userId, null);
        // push_id is sent only when saveInfo stored one for this user.
        if (pushId != null) {
            uri.appendQueryParameter("push_id", pushId);
        }
        final String url = uri.build().toString();
        // report is called inside this task, so the listener hears the result on the background
        // thread, not the caller's.
        MRGSThreadUtil.invokeInBackground(() -> {
            boolean hasNew = false;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    MRGSMap answer = MRGSJson.mapWithString(MRGSStreamUtils.streamToString(connection.getInputStream()));
                    // True only when the answer is an object whose "unread" is a number above
                    // zero: {"unread":2} gives true, while {"unread":"2"}, {"unread":0} or
                    // unparsable text give false.
                    hasNew = answer != null && answer.get("unread") instanceof Number
                            && ((Number) answer.get("unread")).intValue() > 0;
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                // Any failure, including an HTTP error status that makes getInputStream throw, is
                // logged and leaves the result false.
                MRGSLog.error("MRGSMyComSupport checkTickets failed", e);
            }
            report(hasNew);
        });
    }

    private static void report(boolean hasNewTickets) {
        // The listener is read once into a local, so one cleared between the check and the call
        // can't be dereferenced as null.
        TicketListener listener = ticketListener;
        if (listener != null) {
            listener.onTicketResponse(hasNewTickets);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
