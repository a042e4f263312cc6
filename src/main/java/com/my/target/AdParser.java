package com.my.target;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns an ad server answer into an ad; an ad given in advance is filled rather than a new one made.
 */
public abstract class AdParser<T extends Ad> {

    public abstract T parseContent(String data, AdRequest request, T existing, AdConfig adConfig, Context context);

    protected boolean isVast(String data) {
        return data.trim().startsWith("<") && data.contains("<VAST");
    }

    /**
     * @return the JSON object, or null when the data is not one.
     */
    protected JSONObject parseJson(String data, Context context) {
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            return null;
        }
    }
}
