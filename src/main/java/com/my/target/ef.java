package com.my.target;

import android.content.Context;

import org.json.JSONObject;

/**
 * MediationFactory under its short name; its listener a parses a banner with b(...).
 */
public class ef extends MediationFactory {

    static ef a(ef.a listener, bz adRequest, com.my.target.a adConfig, Context context) {
        return new ef(listener, adRequest, adConfig, context);
    }

    private ef(ef.a listener, bz adRequest, com.my.target.a adConfig, Context context) {
        super(listener, adRequest, adConfig, context);
    }

    ct g(JSONObject mediationObj) {
        return (ct) parse(mediationObj);
    }

    @Override
    MediationAd newAd() {
        return new ct();
    }

    public interface a extends MediationListener {
        cv b(JSONObject bannerObj, bz adRequest, com.my.target.a adConfig, Context context);

        @Override
        default Ad parseBanner(JSONObject bannerObj, AdRequest adRequest, AdConfig adConfig, Context context) {
            return b(bannerObj, (bz) adRequest, (com.my.target.a) adConfig, context);
        }
    }
}
