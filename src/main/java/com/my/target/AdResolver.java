package com.my.target;

import android.content.Context;

/**
 * The check a loaded ad passes before it is handed out.
 */
public abstract class AdResolver<T extends Ad> {

    /**
     * @return the ad when accepted, else null.
     */
    public abstract T resolve(T ad, AdConfig adConfig, Context context);
}
