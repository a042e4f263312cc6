package com.my.target;

public final class HtmlCompanionFactory {

    private HtmlCompanionFactory() {
    }

    /**
     * @return an "html" resource with the companion's markup.
     */
    public static BannerResource fromCompanion(CompanionBanner companion) {
        return new BannerResource("html", companion.getHtmlResource());
    }
}
