package com.my.target;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads an ad for a slot: requests {server}/{slotId}/, parses the answer with the config's parser,
 * follows the requests the answers queue (into the same ad), and runs the resolver on the result.
 */
public abstract class AdLoader<T extends Ad> {
    private final LoaderConfig<T> config;
    private final AdConfig adConfig;

    protected AdLoader(LoaderConfig<T> config, AdConfig adConfig) {
        this.config = config;
        this.adConfig = adConfig;
    }

    /**
     * Loads on the calling thread, which must not be the main one.
     *
     * @return the ad, or null when none was loaded or the resolver rejected it.
     */
    public T load(Context context) {
        return createAd(context);
    }

    protected T createAd(Context context) {
        AdParser<T> parser = config.getParser();
        List<AdRequest> requests = new ArrayList<>();
        requests.add(new AdRequest(config.getSettings().getUrl() + "/" + adConfig.getSlotId() + "/"));
        T ad = null;
        for (int i = 0; i < requests.size(); i++) {
            AdRequest request = requests.get(i);
            String data = fetch(request.getUrl());
            if (data != null) {
                ad = parser.parseContent(data, request, ad, adConfig, context);
            }
            requests.addAll(request.getAdditionalRequests());
        }
        return ad == null ? null : processAd(ad, context);
    }

    protected T processAd(T ad, Context context) {
        return config.getProcessor().resolve(ad, adConfig, context);
    }

    private String fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setUseCaches(config.isCacheEnabled());
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            Log.w("AdLoader", "request failed: " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The loader's strategy objects.
     */
    public interface LoaderConfig<T extends Ad> {
        AdSettings getSettings();

        boolean isCacheEnabled();

        AdParser<T> getParser();

        AdResolver<T> getProcessor();
    }

    public interface LoaderListener {
    }
}
