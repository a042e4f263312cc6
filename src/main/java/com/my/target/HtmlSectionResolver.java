package com.my.target;

import android.content.Context;

public class HtmlSectionResolver extends AdResolver<HtmlAdSection> {
    public static HtmlSectionResolver newResolver() {
        return new HtmlSectionResolver();
    }

    private HtmlSectionResolver() {
    }

    @Override
    public HtmlAdSection resolve(HtmlAdSection section, AdConfig adConfig, Context context) {
        // A section is accepted when getFirstBanner() is set. Otherwise it needs a mediation ad
        // whose isUsable() is true.
        if (section.getFirstBanner() != null) {
            return section;
        }

        MediationAd mediationAd = section.getMediationAd();
        if (mediationAd == null || !mediationAd.isUsable()) {
            return null;
        }

        return section;
    }
}
