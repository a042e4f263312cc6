/*
 * Collects what parsing produced for one section: banners in the order they were added, an
 * optional mediation ad and the VAST text. Instances come from newSection() or from subclasses in
 * this package. getBanners returns the live list, so a caller's changes reach the section.
 */
package com.my.target;

import java.util.ArrayList;
import java.util.List;

/**
 * A loaded section: its banners, the mediation ad and the VAST document it came from.
 */
public class AdSection implements Ad {
    private final List<BannerResource> banners = new ArrayList<>();
    private MediationAd mediationAd;
    private String vastData;

    public static AdSection newSection() {
        return new AdSection();
    }

    AdSection() {
    }

    public void addBanner(BannerResource banner) {
        banners.add(banner);
    }

    public List<BannerResource> getBanners() {
        return banners;
    }

    public void setMediationAd(MediationAd mediationAd) {
        this.mediationAd = mediationAd;
    }

    public MediationAd getMediationAd() {
        return mediationAd;
    }

    public void setVastData(String vastData) {
        this.vastData = vastData;
    }

    public String getVastData() {
        return vastData;
    }
}
