/*
 * Collects the support screen's settings in a MyComSupportParams, and show opens
 * MRGSMyComSupportActivity with them. Before the screen opens, show registers a one-shot local
 * broadcast receiver for the activity's CALLBACK action. If that broadcast carries ERROR, an alert
 * built from the error params appears over the game's activity.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.pelraro.mrgservice.utils.MyComSupportParams;

/**
 * The support screen as the game sets it up: fills the params and opens MRGSMyComSupportActivity.
 * When the screen reports an error, an alert with the error title, message and button is shown.
 */
public class MRGSMyComSupportDialog {
    private final Activity activity;
    /**
     * Every setter writes into this one object, which show hands to the activity and the receiver
     * reads later.
     */
    private final MyComSupportParams params = new MyComSupportParams();

    public MRGSMyComSupportDialog(Activity activity, String secret) {
        this.activity = activity;
        params.setSecret(secret);
    }

    public void setRequestRationalDialogParams(String header, String text, int theme) {
        params.setRequestRationalDialogHeader(header);
        params.setRequestRationalDialogText(text);
        params.setRequestRationalDialogTheme(theme);
    }

    /** canceledToast is shown when the user declines to go to the settings. */
    public void setRequestSettingsDialogParams(String header, String text, String canceledToast, int theme) {
        params.setRequestSettingsDialogHeader(header);
        params.setRequestSettingsDialogText(text);
        params.setRequestSettingsToastMessage(canceledToast);
        params.setRequestSettingsDialogTheme(theme);
    }

    public void setErrorMessage(String message) {
        params.setErrorMessage(message);
    }

    public void setErrorTitle(String title) {
        params.setErrorTitle(title);
    }

    public void setErrorButton(String button) {
        params.setErrorButton(button);
    }

    public void setFullscreen(boolean fullscreen) {
        params.setFullscreen(fullscreen);
    }

    public void setCategory(String category) {
        params.setCategory(category);
    }

    public void show() {
        // The receiver is registered before the screen opens, so a callback sent early can't
        // arrive unheard.
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver unregisters on the first broadcast, so each show handles at most
                // one callback and receivers don't pile up across repeated shows.
                broadcasts.unregisterReceiver(this);
                if (intent.hasExtra(MRGSMyComSupportActivity.ERROR)) {
                    // The error texts are read when the broadcast arrives, so setError* calls made
                    // after show still take effect; the button has no listener and only dismisses
                    // the alert.
                    new AlertDialog.Builder(activity).setTitle(params.getErrorTitle()).setMessage(params.getErrorMessage())
                            .setPositiveButton(params.getErrorButton(), null).show();
                }
            }
        }, new IntentFilter(MRGSMyComSupportActivity.CALLBACK));
        MRGSMyComSupportActivity.show(activity, params);
    }
}
