package ru.pelraro.mrgservice;

import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import java.util.UUID;

/** The device: screen size, and the OpenUDID that stays the same for the install. */
public class MRGSDevice {
    private static final MRGSDevice instance = new MRGSDevice();

    public interface CallbackOpenUDID {
        void result(String openUDID);
    }

    private MRGSDevice() {
    }

    public static MRGSDevice instance() {
        return instance;
    }

    /** Screen width in pixels. */
    public int getScreenWidth() {
        return metrics().widthPixels;
    }

    /** Screen height in pixels. */
    public int getScreenHeight() {
        return metrics().heightPixels;
    }

    private DisplayMetrics metrics() {
        return MRGService.getAppContext().getResources().getDisplayMetrics();
    }

    /** Nothing fetches the advertising id, so it stays unset. */
    public boolean isAdvertisingIdSet() {
        return false;
    }

    public String getAdvertisingId() {
        return null;
    }

    /** Hands the install's OpenUDID (made and kept in app-private prefs on first use) to the callback on the main thread. */
    public void getOpenUDID(final CallbackOpenUDID callback) {
        final String openUDID = openUDID();
        MRGSThreadUtil.invokeInUiThread(() -> callback.result(openUDID));
    }

    private synchronized String openUDID() {
        SharedPreferences prefs = MRGService.getAppContext().getSharedPreferences("mrgs_device", 0);
        String id = prefs.getString("openudid", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("openudid", id).commit();
        }
        return id;
    }
}
