package com.my.target;

public final class StaticCompanionFactory {

    private StaticCompanionFactory() {
    }

    /**
     * @return a "statics" resource with the companion's image URL.
     */
    public static BannerResource fromCompanion(CompanionBanner companion) {
        return new BannerResource("statics", companion.getStaticResource());
    }
}
