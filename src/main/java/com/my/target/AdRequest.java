package com.my.target;

import java.util.ArrayList;
import java.util.List;

/**
 * One request to the ad server, with the follow-up requests its response queued. directLink and
 * openInBrowser are null when the request does not set them.
 */
public class AdRequest {
    private final String url;
    private final List<AdRequest> additionalRequests = new ArrayList<>();
    Boolean directLink;
    Boolean openInBrowser;

    AdRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Boolean getDirectLink() {
        return directLink;
    }

    public Boolean getOpenInBrowser() {
        return openInBrowser;
    }

    public void addAdditionalRequest(AdRequest request) {
        additionalRequests.add(request);
    }

    List<AdRequest> getAdditionalRequests() {
        return additionalRequests;
    }
}
