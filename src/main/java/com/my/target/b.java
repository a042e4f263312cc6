package com.my.target;

import android.content.Context;

/**
 * AdLoader under its short name: b(Context) is createAd, a(ad, Context) is processAd.
 */
public abstract class b<T extends cv> extends AdLoader<T> {

    protected b(b.a<T> config, com.my.target.a adConfig) {
        super(config, adConfig);
    }

    @Override
    protected T createAd(Context context) {
        return b(context);
    }

    protected T b(Context context) {
        return super.createAd(context);
    }

    protected T a(T ad, Context context) {
        return processAd(ad, context);
    }

    @Override
    protected AdRequest newRequest(String url) {
        return new bz(url);
    }

    /**
     * LoaderConfig: b() the parser, c() the resolver, d() the settings, a() the cache flag.
     */
    public interface a<T extends cv> extends LoaderConfig<T> {
        c<T> b();

        d<T> c();

        e d();

        boolean a();

        @Override
        default AdParser<T> getParser() {
            return b();
        }

        @Override
        default AdResolver<T> getProcessor() {
            return c();
        }

        @Override
        default AdSettings getSettings() {
            return d();
        }

        @Override
        default boolean isCacheEnabled() {
            return a();
        }
    }

    public interface b_2 extends LoaderListener {
    }
}
