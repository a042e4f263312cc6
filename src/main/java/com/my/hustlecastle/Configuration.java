/*
 * Holds constants fixed when the class is first initialized: the support SDK's secret read from
 * the app settings, and the layout and view ids of a custom notification.
 */
package com.my.hustlecastle;

import com.my.hc.rpg.kingdom.simulator.lib.R;

import ru.pelraro.mrgservice.MRGSSettings;

public final class Configuration {
    public static final String SUPPORT_SECRET = MRGSSettings.get("sdk.MRGSMyComSupport.secret");
    public static final int NOTIFICATION_LAYOUT_ID = R.layout.notification_custom;
    public static final int NOTIFICATION_TEXT_ID = R.id.text;
    public static final int NOTIFICATION_TITLE_ID = R.id.title;
    public static final int NOTIFICATION_ICON_ID = R.id.icon;

    private Configuration() {
    }
}
