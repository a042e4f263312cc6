package ru.pelraro.mrgservice.advertising;

import java.io.File;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.utils.optional.Optional;

/** Where a campaign's content files lie in the cache: one folder per campaign, one file per kind. */
public final class MRGSAdvertisingUtils {

    private MRGSAdvertisingUtils() {
    }

    /** The image's file, or null when the campaign has no image. */
    public static String getImageLocalFilePath(MRGSAdvertisingCampaign campaign, File cacheDir) {
        return campaign.getImageUrl() == null ? null : file(campaign, cacheDir, "image");
    }

    public static String getVideoLocalFilePath(MRGSAdvertisingCampaign campaign, File cacheDir) {
        return file(campaign, cacheDir, "video");
    }

    public static String getPlayableAdsLocalFilePath(MRGSAdvertisingCampaign campaign, File cacheDir) {
        return file(campaign, cacheDir, "playable.html");
    }

    public static Optional<String> getPlayableAdsBackground(MRGSAdvertisingCampaign campaign, File cacheDir) {
        return Optional.ofNullable(campaign.getBackgroundUrl() == null ? null : file(campaign, cacheDir, "background"));
    }

    private static String file(MRGSAdvertisingCampaign campaign, File cacheDir, String name) {
        File folder = new File(new File(cacheDir, "mrgs_advertising"), MRGS.md5(campaign.getId()));
        return new File(folder, name).getPath();
    }
}
