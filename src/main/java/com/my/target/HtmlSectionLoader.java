/*
 * Loads an html section through AdLoader with a fixed setup: HtmlSectionParser,
 * HtmlSectionResolver, the server URL from AdSettings, and no response caching. A loader built
 * with a section skips the network and only runs the resolver on that section. A loader built
 * without one fetches and parses as the base class does.
 */
package com.my.target;

import android.content.Context;

/**
 * Ties AdLoader to HtmlSectionParser for parsing, HtmlSectionResolver for the check after parsing,
 * and AdSettings.
 */
public final class HtmlSectionLoader extends AdLoader {
    private final HtmlAdSection section;

    @Override
    protected Ad createAd(Context context) {
        // Redirected so that both ways of loading go through createSection.
        return createSection(context);
    }

    public static AdLoader<HtmlAdSection> newLoader(AdConfig config) {
        return new HtmlSectionLoader(config, null);
    }

    public static AdLoader<HtmlAdSection> newSectionLoader(HtmlAdSection section, AdConfig config) {
        return new HtmlSectionLoader(config, section);
    }

    private HtmlSectionLoader(AdConfig config, HtmlAdSection section) {
        super(new HtmlSectionLoaderSettings(), config);
        this.section = section;
    }

    /**
     * A given section is passed through processAd(section, context); without one, the base class
     * createAd(context) is used.
     */
    protected HtmlAdSection createSection(Context context) {
        if (section != null) {
            return (HtmlAdSection) processAd(section, context);
        }
        return (HtmlAdSection) super.createAd(context);
    }

    static class HtmlSectionLoaderSettings implements LoaderConfig<HtmlAdSection> {

        private HtmlSectionLoaderSettings() {
        }

        @Override
        public AdParser<HtmlAdSection> getParser() {
            // AdLoader asks for the parser once per load, so each load gets a fresh parser. The
            // wrapper and script it remembers are shared by that load's follow-up requests only.
            return HtmlSectionParser.create();
        }

        @Override
        public AdResolver<HtmlAdSection> getProcessor() {
            return HtmlSectionResolver.newResolver();
        }

        @Override
        public AdSettings getSettings() {
            return AdSettings.newSettings();
        }

        @Override
        public boolean isCacheEnabled() {
            // AdLoader turns this into setUseCaches(false) on every request.
            return false;
        }
    }

    public interface HtmlSectionLoaderListener extends LoaderListener {
    }
}
