package com.my.target;

import android.text.TextUtils;

public final class HtmlCompanionFactory {

    private HtmlCompanionFactory() {
    }

    /**
     * @return an "html" resource with the companion's markup, or null when it has none.
     */
    public static BannerResource fromCompanion(CompanionBanner companion) {
        String html = companion.getHtmlResource();
        return TextUtils.isEmpty(html) ? null : new BannerResource("html", html);
    }
}
