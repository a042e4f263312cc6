package ru.pelraro.mrgservice;

/** Server data of the game services; the game hears of its loads through the delegate. */
public class MRGSServerData {

    public interface MRGSServerDataDelegate {
        void loadServerDataDidFinished(MRGSMap serverData);

        void loadPromoBannersDidFinished(MRGSMap promoBanners);
    }
}
