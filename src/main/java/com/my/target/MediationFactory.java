package com.my.target;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a "mediation" block: {"networks": [{"name": ..., "banner": {...}}, ...]}. A network's own
 * banner is parsed by the listener; a network without a name, or whose banner fails, is skipped.
 */
public class MediationFactory {
    private final MediationListener listener;
    private final AdRequest adRequest;
    private final AdConfig adConfig;
    private final Context context;

    public static MediationFactory create(MediationListener listener, AdRequest adRequest, AdConfig adConfig,
                                          Context context) {
        return new MediationFactory(listener, adRequest, adConfig, context);
    }

    MediationFactory(MediationListener listener, AdRequest adRequest, AdConfig adConfig, Context context) {
        this.listener = listener;
        this.adRequest = adRequest;
        this.adConfig = adConfig;
        this.context = context;
    }

    /**
     * @return the mediation ad, or null when no network is usable.
     */
    public MediationAd parse(JSONObject mediationObj) {
        MediationAd mediationAd = new MediationAd();
        JSONArray networks = mediationObj.optJSONArray("networks");
        for (int i = 0; networks != null && i < networks.length(); i++) {
            JSONObject network = networks.optJSONObject(i);
            if (network == null || TextUtils.isEmpty(network.optString("name"))) {
                continue;
            }
            JSONObject banner = network.optJSONObject("banner");
            Ad ad = banner == null ? null : listener.parseBanner(banner, adRequest, adConfig, context);
            if (banner == null || ad != null) {
                mediationAd.addNetwork(network.optString("name"), ad);
            }
        }
        return mediationAd.isUsable() ? mediationAd : null;
    }

    public interface MediationListener {
        Ad parseBanner(JSONObject bannerObj, AdRequest adRequest, AdConfig adConfig, Context context);
    }
}
