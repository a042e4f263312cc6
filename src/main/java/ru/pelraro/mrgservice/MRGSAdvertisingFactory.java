package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.advertising.MRGSAdvert;
import ru.pelraro.mrgservice.advertising.MRGSAdvertImpl;

/** Makes the adverts of the advertising module; null while the module is not started. */
public class MRGSAdvertisingFactory {

    /** A new advert registered in the module; roller adverts show videos. */
    public static MRGSAdvert createMRGSAdvertising(boolean roller) {
        MRGSAdvertisingModule module = MRGSAdvertisingModule.getInstance();
        if (module == null) {
            return null;
        }
        MRGSAdvertImpl advert = new MRGSAdvertImpl(module.getAdvertisingCount(), roller);
        module.addAdvertising(advert);
        return advert;
    }

    /** The module's first advert, made when it started. */
    public static MRGSAdvert getMRGSAdvertising() {
        MRGSAdvertisingModule module = MRGSAdvertisingModule.getInstance();
        return module == null ? null : module.getAdvertising(0);
    }
}
