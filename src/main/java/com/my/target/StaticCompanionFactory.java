package com.my.target;

import android.text.TextUtils;

public final class StaticCompanionFactory {

    private StaticCompanionFactory() {
    }

    /**
     * @return a "statics" resource with the companion's image URL, or null when it has none.
     */
    public static BannerResource fromCompanion(CompanionBanner companion) {
        String url = companion.getStaticResource();
        return TextUtils.isEmpty(url) ? null : new BannerResource("statics", url);
    }
}
