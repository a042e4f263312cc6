package com.my.target;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Reads a banner entry of type "additionalData" into the follow-up request it asks for: its "url",
 * and "directLink"/"openInBrowser" where given.
 */
public final class AdditionalDataParser {

    public static AdditionalDataParser newParser(AdRequest request, AdConfig adConfig, Context context) {
        return new AdditionalDataParser();
    }

    private AdditionalDataParser() {
    }

    public AdRequest parse(JSONObject bannerObj) {
        String url = bannerObj.optString("url");
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        AdRequest additional = new AdRequest(url);
        if (bannerObj.has("directLink")) {
            additional.directLink = bannerObj.optBoolean("directLink");
        }
        if (bannerObj.has("openInBrowser")) {
            additional.openInBrowser = bannerObj.optBoolean("openInBrowser");
        }
        return additional;
    }
}
