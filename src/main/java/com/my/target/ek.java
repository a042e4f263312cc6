package com.my.target;

import android.content.Context;

import org.json.JSONObject;

/**
 * BannerParser under its short name: a(...) fills the given banner and tells whether it is valid.
 */
public class ek extends BannerParser {

    static ek j(bz adRequest, a adConfig, Context context) {
        return new ek();
    }

    boolean a(JSONObject bannerObj, cs banner, String mraidJs) {
        return fill(bannerObj, banner, mraidJs);
    }
}
