package com.my.target;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Reads a banner entry of type "additionalData" into the follow-up request it asks for: its "url",
 * and "directLink"/"openInBrowser" where given (else those of the request it came in).
 */
public final class AdditionalDataParser {
    private final AdRequest request;

    public static AdditionalDataParser newParser(AdRequest request, AdConfig adConfig, Context context) {
        return new AdditionalDataParser(request);
    }

    private AdditionalDataParser(AdRequest request) {
        this.request = request;
    }

    public AdRequest parse(JSONObject bannerObj) {
        String url = bannerObj.optString("url");
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        AdRequest additional = new AdRequest(url);
        additional.directLink = bannerObj.has("directLink")
                ? Boolean.valueOf(bannerObj.optBoolean("directLink")) : request.getDirectLink();
        additional.openInBrowser = bannerObj.has("openInBrowser")
                ? Boolean.valueOf(bannerObj.optBoolean("openInBrowser")) : request.getOpenInBrowser();
        return additional;
    }
}
