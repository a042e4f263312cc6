package com.my.target;

import org.json.JSONObject;

/**
 * An AdSection with the HTML wrapper and section data of an html section.
 */
public class HtmlAdSection extends AdSection {
    String htmlWrapper;
    JSONObject sectionData;
    JSONObject settings;

    static HtmlAdSection newHtmlSection() {
        return new HtmlAdSection();
    }

    /**
     * @return the first banner, or null.
     */
    BannerResource getFirstBanner() {
        return getBanners().isEmpty() ? null : getBanners().get(0);
    }

    void setHtmlWrapper(String htmlWrapper) {
        this.htmlWrapper = htmlWrapper;
    }

    void setSectionData(JSONObject sectionData) {
        this.sectionData = sectionData;
    }
}
