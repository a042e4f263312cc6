/*
 * Hosts the engine's view and, on creation, records how the app was started, starts the MRGS
 * service once per process, and sets up Play games sign-in and the keyboard controller. A later
 * start through onNewIntent is recorded the same way. The lifecycle callbacks pass start and stop
 * on to MRGService, pause and destroy to KeyboardController, activity results to GmsAuthorization
 * and permission results to Permissions. Each resume reapplies immersive full screen. The static
 * instance holds the most recently created activity and is read by other classes, such as
 * NativeEditBoxHandler.
 */
package com.my.hustlecastle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import ru.pelraro.mrgservice.MRGSSettings;
import ru.pelraro.mrgservice.MRGService;

/** The main activity: it holds the engine's view and starts the services the bridges rely on. */
public class HustleCastleActivity extends Activity {
    public static HustleCastleActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so helpers that look up the activity during the setup below already find this
        // one.
        instance = this;
        UnityPlayer.currentActivity = this;
        setContentView(new FrameLayout(this));
        // Only a fresh launch counts as a start. A recreation, such as after a rotation, comes
        // with a saved state and is not recorded a second time.
        if (savedInstanceState == null) {
            recordStart(getIntent());
        }
        if (MRGService.getAppContext() != getApplicationContext()) { // started once in a process
            MRGService.service(getApplicationContext(), MRGSSettings.get("mrgs.app.id"), options(), sdkParams());
        }
        GmsAuthorization.setup(this);
        KeyboardController.initialize();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the newest intent, so later reads see this start's extras.
        setIntent(intent);
        recordStart(intent);
    }

    private void recordStart(Intent intent) {
        // An intent without a notification type yields -1. Any type of 0 or above, for example 2,
        // is recorded as a start from that notification.
        int type = intent.getIntExtra(PushNotificationStatistic.NOTIFICATION_TYPE, -1);
        if (type >= 0) {
            PushNotificationStatistic.ApplicationStartedFromNotification(getApplicationContext(), type);
        } else {
            PushNotificationStatistic.ApplicationStarted(getApplicationContext());
        }
    }

    private static Bundle options() {
        Bundle options = new Bundle();
        options.putString("billing", MRGSSettings.get("mrgs.billing"));
        return options;
    }

    /** Each setting "sdk.<SdkName>.<param>" goes into the sub-Bundle <SdkName> as param -> value. */
    private static Bundle sdkParams() {
        Bundle sdkParams = new Bundle();
        for (String key : MRGSSettings.all().stringPropertyNames()) {
            // The limit of 3 keeps further dots in the parameter: "sdk.Foo.key.sub" splits into
            // sdk, Foo and key.sub, so key.sub goes into the bundle Foo.
            String[] parts = key.split("\\.", 3);
            if (parts.length == 3 && parts[0].equals("sdk")) {
                // Keys for the same SDK share one sub-Bundle, which is created on that SDK's first
                // key.
                Bundle sdk = sdkParams.getBundle(parts[1]);
                if (sdk == null) {
                    sdk = new Bundle();
                    sdkParams.putBundle(parts[1], sdk);
                }
                sdk.putString(parts[2], MRGSSettings.get(key));
            }
        }
        return sdkParams;
    }

    @Override
    protected void onStart() {
        super.onStart();
        MRGService.instance().onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on each resume, so full screen holds whenever the activity returns to the
        // front.
        setFlagsToHideNavigationBar();
    }

    @Override
    protected void onPause() {
        KeyboardController.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        MRGService.instance().onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        KeyboardController.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GmsAuthorization.onActivityResult(requestCode, resultCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** Immersive full screen. */
    void setFlagsToHideNavigationBar() {
        // With sticky immersive mode, a swipe shows the bars only briefly; they then hide again
        // without these flags being cleared.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
