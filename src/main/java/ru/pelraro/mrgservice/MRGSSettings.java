package ru.pelraro.mrgservice;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings file (app-settings.properties, shipped with the app). A system property of the
 * same name takes the place of a value, so that a run can point a client elsewhere.
 */
public final class MRGSSettings {
    private static Properties settings;

    private MRGSSettings() {
    }

    public static synchronized Properties all() {
        if (settings == null) {
            settings = new Properties();
            try (InputStream in = MRGSSettings.class.getResourceAsStream("/app-settings.properties")) {
                settings.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("app-settings.properties is unreadable", e);
            }
        }
        return settings;
    }

    public static String get(String key) {
        return get(key, null);
    }

    public static String get(String key, String defaultValue) {
        return System.getProperty(key, all().getProperty(key, defaultValue));
    }
}
