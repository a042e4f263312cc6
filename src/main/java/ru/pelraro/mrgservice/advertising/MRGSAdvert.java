package ru.pelraro.mrgservice.advertising;

/** An in-game advert: checks the server for a campaign, caches its content and shows it. */
public interface MRGSAdvert {

    interface LoadDelegate {
        void onAdvertisingLoaded();

        void onAdvertisingLoadingError();
    }

    interface ShowDelegate {
        void onAdvertisingFinished(boolean wasRewarded);
    }

    void setLoadDelegate(LoadDelegate delegate);

    void setShowDelegate(ShowDelegate delegate);

    /** Asks the server for a campaign; the load delegate hears when its content is cached, or not. */
    void loadContent();

    boolean canShowContent();

    /** Shows the loaded campaign; key comes back with the end of the show. */
    void showContent(String key);
}
