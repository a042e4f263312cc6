package com.my.target;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class af extends c<dd> implements ef.a {
    private String mraidJs;
    private String v;

    public static c<dd> f() {
        return new af();
    }

    private af() {
    }

    /**
     * Wraps one banner as {format: {banners: [banner]}} so the shared banner parser gets the same
     * shape as a full response.
     */
    @Override
    public cv b(JSONObject bannerObject, bz adRequest, a adConfig, Context context) {
        JSONObject sectionData;
        try {
            JSONArray bannersArray = new JSONArray();
            bannersArray.put(bannerObject);
            JSONObject formatObject = new JSONObject();
            formatObject.put("banners", bannersArray);
            sectionData = new JSONObject();
            sectionData.put(adConfig.getFormat(), formatObject);
        } catch (JSONException e) {
            return null;
        }

        dd section = dd.ck();
        cs banner = a(bannerObject, section, sectionData, adRequest, adConfig, context);
        if (banner == null) {
            return null;
        }
        section.a(banner);
        return section;
    }

    @Override
    public dd a(String sectionData, bz adRequest, dd section, a adConfig, Context context) {
        JSONObject rootSectionData = a(sectionData, context);
        if (rootSectionData == null) {
            return null;
        }

        if (section == null) {
            section = dd.ck();
        }

        // The wrapper is kept in v and removed from the root, so the data later handed to
        // section.d no longer has it.
        if (rootSectionData.has("html_wrapper")) {
            v = rootSectionData.optString("html_wrapper");
            rootSectionData.remove("html_wrapper");
        }

        // optString gives "" when "mraid.js" is absent.
        mraidJs = rootSectionData.optString("mraid.js");

        JSONObject formattedSectionData = rootSectionData.optJSONObject(adConfig.getFormat());
        // When there is no object for the configured format, only mediation data can produce a
        // section, and only if mediation is enabled.
        if (formattedSectionData == null) {
            if (adConfig.isMediationEnabled()) {
                JSONObject mediationData = rootSectionData.optJSONObject("mediation");
                if (mediationData != null) {
                    ct mediationAd = ef.a(this, adRequest, adConfig, context).g(mediationData);
                    if (mediationAd != null) {
                        section.a(mediationAd);
                        return section;
                    }
                }
            }

            return null;
        }
        JSONArray banners = formattedSectionData.optJSONArray("banners");
        if (banners == null || banners.length() <= 0) {
            return null;
        }

        el sectionDataParser = el.cN();
        sectionDataParser.a(formattedSectionData, section);

        boolean hasBanner = false;
        if (banners.length() > 0) {
            // Only the first banner is parsed; any others are ignored.
            JSONObject bannerData = banners.optJSONObject(0);
            if (bannerData != null) {
                cs banner = a(bannerData, section, rootSectionData, adRequest, adConfig, context);
                if (banner != null) {
                    section.a(banner);
                    hasBanner = true;
                }
            }
        }

        return hasBanner ? section : null;
    }


    private cs a(JSONObject bannerData, dd section, JSONObject sectionData, bz adRequest, a adConfig, Context context) {
        ek bannerParser = ek.j(adRequest, adConfig, context);
        cs banner = cs.newBanner();
        if (!bannerParser.a(bannerData, banner, mraidJs)) {
            return null;
        }

        // v keeps its value from an earlier a(...) call on this instance; b(...) never sets it.
        // Without it, a "Required field" record is sent and the banner is dropped.
        if (v != null) {
            section.J(v);
            section.d(sectionData);
        } else {
            dq.P("Required field").Q("Section has no HTML_WRAPPER field, required for viewType = html").
                    x(adConfig.getSlotId()).R(adRequest.getUrl()).q(context);
            return null;
        }

        return banner;
    }


}
