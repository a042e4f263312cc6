package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

/**
 * A part of the game services that MRGService starts. init returns false on bad parameters, but
 * the module stays in place.
 */
interface MRGSModule {
    boolean init(MRGService service, Bundle options, Bundle sdkParams);

    void onStart(Activity activity);

    void onStop(Activity activity);

    void onAppStart(Activity activity);

    void onAppStop(Activity activity);

    String getName();

    String getVersion();

    String getBuild();

    String getVersionString();
}
