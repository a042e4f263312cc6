package com.my.target;

import java.util.ArrayList;
import java.util.List;

/**
 * A video ad of a VAST document: call-to-action, click-through link, stats and companions.
 */
public class VideoBanner<T> {
    private final AdData statHolder = new AdData();
    final List<CompanionBanner> companionBanners = new ArrayList<>();
    String ctaText;
    String trackingLink;

    public String getCtaText() {
        return ctaText;
    }

    public String getTrackingLink() {
        return trackingLink;
    }

    public AdData getStatHolder() {
        return statHolder;
    }

    public List<CompanionBanner> getCompanionBanners() {
        return companionBanners;
    }
}
