package ru.pelraro.mrgservice.advertising;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.optional.Optional;

/** Reports content that could not be shown to the server. */
public class AdvertisingMetrics {

    public static void contentLoadingError(String campaignId) {
        MRGSLog.error("MRGSAdvertising can not show the content of campaign " + campaignId);
        MRGSAdvertisingLifeCycle.send("iuas_campaign_error", campaignId, Optional.<String>empty());
    }
}
