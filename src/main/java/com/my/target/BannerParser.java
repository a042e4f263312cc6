package com.my.target;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a banner entry: "id" (required), "type", "source", "trackingLink", "ctaText" and its
 * "statistics" ({type, url} plus "position", "percent", "visible" for an instant viewability stat,
 * or "percent", "duration" for a duration one).
 */
public class BannerParser {

    public static BannerParser newParser(AdRequest adRequest, AdConfig adConfig, Context context) {
        return new BannerParser();
    }

    BannerParser() {
    }

    /**
     * @return the banner, or null when the entry is not a valid banner.
     */
    public BannerResource parse(JSONObject bannerObj, String mraidJs) {
        Banner banner = Banner.newBanner();
        return fill(bannerObj, banner, mraidJs) ? banner : null;
    }

    boolean fill(JSONObject bannerObj, Banner banner, String mraidJs) {
        banner.id = bannerObj.optString("id");
        if (TextUtils.isEmpty(banner.id)) {
            return false;
        }
        banner.type = bannerObj.optString("type");
        banner.source = bannerObj.optString("source", null);
        banner.setTrackingLink(bannerObj.optString("trackingLink", null));
        banner.setCtaText(bannerObj.optString("ctaText", null));
        // No script before any response, and none in a response without "mraid.js", are alike.
        banner.mraidJs = TextUtils.isEmpty(mraidJs) ? null : mraidJs;
        JSONArray stats = bannerObj.optJSONArray("statistics");
        for (int i = 0; stats != null && i < stats.length(); i++) {
            JSONObject stat = stats.optJSONObject(i);
            if (stat != null && !TextUtils.isEmpty(stat.optString("url"))) {
                banner.getStatHolder().addStat(parseStat(stat));
            }
        }
        return true;
    }

    private static Stat parseStat(JSONObject stat) {
        String type = stat.optString("type");
        String url = stat.optString("url");
        if (stat.has("duration")) {
            return new DurationStat(type, url, stat.optInt("percent"), (float) stat.optDouble("duration"));
        }
        if (stat.has("position")) {
            return new InstantStat(type, url, (float) stat.optDouble("position"), stat.optInt("percent"),
                    stat.optBoolean("visible", true));
        }
        return new Stat(type, url);
    }
}
