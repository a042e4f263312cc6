package com.my.target;

import android.content.Context;

public class ag extends d<dd> {
    public static ag n() {
        return new ag();
    }

    private ag() {
    }

    @Override
    public dd a(dd section, a adConfig, Context context) {
        // A section is accepted when cn() is set. Otherwise it needs a mediation ad whose bE() is
        // true.
        if (section.cn() != null) {
            return section;
        }

        ct mediationAd = section.bI();
        if (mediationAd == null || !mediationAd.bE()) {
            return null;
        }

        return section;
    }
}
