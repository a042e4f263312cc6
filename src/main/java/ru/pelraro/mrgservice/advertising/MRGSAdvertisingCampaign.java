package ru.pelraro.mrgservice.advertising;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * A campaign as the server sends it: {"id", "link", "click_in_seconds", "skip_seconds", "send_time",
 * and the content URLs "image", "video", "playable", "background"}. It keeps the whole map, so that a
 * round trip through toMRGSMap keeps every field.
 */
public class MRGSAdvertisingCampaign {
    private final MRGSMap map;

    private MRGSAdvertisingCampaign(MRGSMap map) {
        this.map = map;
    }

    /** The campaign in the map, or null when there is none (no id). */
    public static MRGSAdvertisingCampaign fromMRGSMap(MRGSMap map) {
        return map == null || map.get("id") == null ? null : new MRGSAdvertisingCampaign(map);
    }

    public MRGSMap toMRGSMap() {
        return map;
    }

    public String getId() {
        return String.valueOf(map.get("id"));
    }

    public String getLink() {
        return text("link");
    }

    /** Clicks on the content are ignored for this many seconds. */
    public long getClickInSeconds() {
        return number("click_in_seconds").longValue();
    }

    /** The close button is enabled after this many seconds (for a video 0 means its length). */
    public int getSkipSeconds() {
        return number("skip_seconds").intValue();
    }

    /** The part of the skip seconds after which the show counts. */
    public double getSendTime() {
        return number("send_time").doubleValue();
    }

    public String getImageUrl() {
        return text("image");
    }

    public String getVideoUrl() {
        return text("video");
    }

    public String getPlayableUrl() {
        return text("playable");
    }

    public String getBackgroundUrl() {
        return text("background");
    }

    private String text(String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    private Number number(String key) {
        Object value = map.get(key);
        return value instanceof Number ? (Number) value : 0;
    }
}
