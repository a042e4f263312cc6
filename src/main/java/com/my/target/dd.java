package com.my.target;

import org.json.JSONObject;

/**
 * AdSection under its short name, with the HTML wrapper and section data of an html section.
 */
public class dd extends AdSection implements cv {
    String htmlWrapper;
    JSONObject sectionData;
    JSONObject settings;

    static dd ck() {
        return new dd();
    }

    void a(cs banner) {
        addBanner(banner);
    }

    void a(ct mediationAd) {
        setMediationAd(mediationAd);
    }

    /**
     * @return the first banner, or null.
     */
    BannerResource cn() {
        return getBanners().isEmpty() ? null : getBanners().get(0);
    }

    ct bI() {
        return (ct) getMediationAd();
    }

    void J(String htmlWrapper) {
        this.htmlWrapper = htmlWrapper;
    }

    void d(JSONObject sectionData) {
        this.sectionData = sectionData;
    }
}
