package com.my.target;

import android.content.Context;

import org.json.JSONObject;

/**
 * AdParser under its short name.
 */
public abstract class c<T extends cv> extends AdParser<T> {

    public abstract T a(String data, bz adRequest, T existing, a adConfig, Context context);

    @Override
    public T parseContent(String data, AdRequest adRequest, T existing, AdConfig adConfig, Context context) {
        return a(data, (bz) adRequest, existing, (a) adConfig, context);
    }

    protected JSONObject a(String data, Context context) {
        return parseJson(data, context);
    }
}
