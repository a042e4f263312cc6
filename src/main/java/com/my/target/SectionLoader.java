/*
 * Loads an AdSection through the AdLoader flow, configured to parse with BannerJsonParser, resolve
 * with the ResolverFactory resolver and allow caching; a loader built around an existing section
 * passes it to processAd instead of the superclass's createAd path.
 */
package com.my.target;

import android.content.Context;

public final class SectionLoader extends AdLoader {

    private final AdSection section;

    /**
     * Routes every ad creation through createSection so the preset-section case is honoured.
     */
    @Override
    protected Ad createAd(Context context) {

        return createSection(context);
    }

    /**
     * A null section makes createSection fall through to the superclass's createAd.
     */
    public static AdLoader<AdSection> newLoader(AdConfig adConfig) {
        return new SectionLoader(adConfig, null);
    }

    public static AdLoader<AdSection> newSectionLoader(AdSection section, AdConfig adConfig) {
        return new SectionLoader(adConfig, section);
    }

    private SectionLoader(AdConfig adConfig, AdSection section) {
        super(new SectionLoaderSettings(), adConfig);
        this.section = section;
    }

    protected AdSection createSection(Context context) {
        // A preset section goes straight to processAd; the cast relies on processAd handing back a
        // section.
        if (section != null) {
            return (AdSection) processAd(section, context);
        } else {
            return (AdSection) super.createAd(context);
        }
    }

    static class SectionLoaderSettings implements LoaderConfig<AdSection> {

        private SectionLoaderSettings() {

        }

        /**
         * @return AdSettings instance.
         */
        @Override
        public AdSettings getSettings() {
            return AdSettings.newSettings();
        }

        /**
         * @return whether caching is enabled.
         */
        @Override
        public boolean isCacheEnabled() {
            return true;
        }

        /**
         * @return parser instance used for section responses.
         */
        @Override
        public AdParser<AdSection> getParser() {
            return BannerJsonParser.create();
        }

        /**
         * @return resolver instance for loaded sections.
         */
        @Override
        public AdResolver<AdSection> getProcessor() {
            return ResolverFactory.create();
        }

    }

    /**
     * Section listener interface.
     */
    public interface SectionLoaderListener extends LoaderListener {

    }

}
