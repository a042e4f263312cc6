package com.my.target;

import ru.pelraro.mrgservice.MRGSSettings;

/**
 * Library settings: the ad server's base URL comes from the app's settings.
 */
public class AdSettings {

    public static AdSettings newSettings() {
        return new AdSettings();
    }

    AdSettings() {
    }

    public String getUrl() {
        return MRGSSettings.get("target.server.url");
    }
}
