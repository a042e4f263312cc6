package com.my.target;

/**
 * A companion of a VAST ad: its HTML resource or static (image) resource, null when absent.
 */
public class CompanionBanner {
    private final String htmlResource;
    private final String staticResource;

    CompanionBanner(String htmlResource, String staticResource) {
        this.htmlResource = htmlResource;
        this.staticResource = staticResource;
    }

    public String getHtmlResource() {
        return htmlResource;
    }

    public String getStaticResource() {
        return staticResource;
    }
}
