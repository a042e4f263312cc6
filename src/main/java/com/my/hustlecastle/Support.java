/*
 * Connects the Unity game to a support SDK by reporting whether new ticket answers exist and by
 * opening the support screen. checkTickets sets the shared secret, registers a callback that
 * forwards the answer to Unity, and then starts the check. open and openOnCategory each build the
 * same fullscreen dialog on the activity's UI thread; openOnCategory also applies a category
 * filter before showing it.
 */
package com.my.hustlecastle;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import ru.pelraro.mrgservice.MRGSMyComSupport;
import ru.pelraro.mrgservice.MRGSMyComSupportDialog;

public class Support {
    private static final String TAG = Support.class.getName();

    /**
     * Проверить наличие новых ответов на тикеты
     */
    public static void checkTickets() {
        Log.d(TAG, "checkTickets called");
        // The secret is set before the listener and the check, so the request uses the configured
        // secret.
        MRGSMyComSupport.setSecret(Configuration.SUPPORT_SECRET);
        // Each call registers a new listener, which replaces the previous one. The boolean reaches
        // Unity as the string "true" or "false", sent to the SupportTicketCheck method of
        // MainObject.
        MRGSMyComSupport.setTicketListener(new MRGSMyComSupport.TicketListener() {
            @Override
            public void onTicketResponse(boolean hasNewTickets) {
                UnityPlayer.UnitySendMessage("MainObject", "SupportTicketCheck", String.valueOf(hasNewTickets));
            }
        });
        MRGSMyComSupport.checkTickets(UnityPlayer.currentActivity.getApplicationContext());
    }

    /**
     * Открыть экран поддержки
     *
     * @param rationaleHeader             Заголовок диалога
     * @param rationaleGetFiles           Вопрос в диалоге
     * @param rationaleSettings           Текст в диалоге
     * @param rationaleSettingsCanceled   Текст при отмене перехода в настройки
     */
    public static void open(final String rationaleHeader, final String rationaleGetFiles,
                            final String rationaleSettings, final String rationaleSettingsCanceled) {
        // The dialog is a UI object, so it is built and shown on the UI thread. The method returns
        // before the dialog appears.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MRGSMyComSupportDialog dialog = new MRGSMyComSupportDialog(UnityPlayer.currentActivity, Configuration.SUPPORT_SECRET);
                // Both permission prompts share the caller's header and the same theme. The
                // file-access prompt asks rationaleGetFiles, and the settings prompt uses the
                // settings and cancel texts.
                dialog.setRequestRationalDialogParams(rationaleHeader, rationaleGetFiles, android.R.style.Theme_Material_Light_Dialog_Alert);
                dialog.setRequestSettingsDialogParams(rationaleHeader, rationaleSettings, rationaleSettingsCanceled, android.R.style.Theme_Material_Light_Dialog_Alert);
                // The error texts are fixed English strings and are not supplied by the caller.
                dialog.setErrorMessage("Could not load page");
                dialog.setErrorTitle("Connection error");
                dialog.setErrorButton("Ok");

                dialog.setFullscreen(true);

                dialog.show();
            }
        });
    }

    /**
     * Открыть экран поддержки c фильтрацией
     * @param category              Категория открываемого экрана поддержки
     */
    public static void openOnCategory(final String category,
                               final String rationaleHeader, final String rationaleGetFiles,
                               final String rationaleSettings, final String rationaleSettingsCanceled) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MRGSMyComSupportDialog dialog = new MRGSMyComSupportDialog(UnityPlayer.currentActivity, Configuration.SUPPORT_SECRET);
                dialog.setRequestRationalDialogParams(rationaleHeader, rationaleGetFiles, android.R.style.Theme_Material_Light_Dialog_Alert);
                dialog.setRequestSettingsDialogParams(rationaleHeader, rationaleSettings, rationaleSettingsCanceled, android.R.style.Theme_Material_Light_Dialog_Alert);
                dialog.setErrorMessage("Could not load page");
                dialog.setErrorTitle("Connection error");
                dialog.setErrorButton("Ok");

                dialog.setFullscreen(true);
                // This is the only difference from open: the category is set before the dialog is
                // shown.
                dialog.setCategory(category);

                dialog.show();
            }
        });
    }
}
