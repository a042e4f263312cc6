package com.my.target;

import android.content.Context;

/**
 * AdResolver under its short name.
 */
public abstract class d<T extends cv> extends AdResolver<T> {

    public abstract T a(T ad, a adConfig, Context context);

    @Override
    public T resolve(T ad, AdConfig adConfig, Context context) {
        return a(ad, (a) adConfig, context);
    }
}
