package com.my.hustlecastle;

import android.app.Application;

/** Created with the process, also when only a notification alarm starts it and no activity runs. */
public class GameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PushNotifications.activityClass = HustleCastleActivity.class;
    }
}
