package com.my.target;

import android.content.Context;

public final class ResolverFactory {

    private ResolverFactory() {
    }

    /**
     * Accepts a section that holds a banner, or else one with a usable mediation ad.
     */
    public static AdResolver<AdSection> create() {
        return new AdResolver<AdSection>() {
            @Override
            public AdSection resolve(AdSection section, AdConfig adConfig, Context context) {
                if (!section.getBanners().isEmpty()) {
                    return section;
                }
                MediationAd mediationAd = section.getMediationAd();
                return mediationAd != null && mediationAd.isUsable() ? section : null;
            }
        };
    }
}
