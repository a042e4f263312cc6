/*
 * Holds what a parsed banner carries beyond its type and source. BannerParser fills the id and
 * MRAID script directly from within the package. The call-to-action text, tracking link, style,
 * link flags, video banner and end card are set through setters. The stat holder is created with
 * the banner and belongs to it for its whole life.
 */
package com.my.target;

/**
 * A banner of a section, with its stats and, for video, the video banner and end card.
 */
public class Banner extends BannerResource {
    private final AdData statHolder = new AdData();
    String id;
    String mraidJs;
    private String ctaText;
    private String trackingLink;
    private VideoBanner<?> videoBanner;
    private int style;
    private boolean directLink;
    private boolean openInBrowser;
    private BannerResource endCard;

    public static Banner newBanner() {
        return new Banner();
    }

    Banner() {
        // Type and source start as null; BannerParser.fill sets them after creation.
        super(null, null);
    }

    public String getId() {
        return id;
    }

    public void setCtaText(String ctaText) {
        this.ctaText = ctaText;
    }

    public void setVideoBanner(VideoBanner<?> videoBanner) {
        this.videoBanner = videoBanner;
    }

    public VideoBanner<?> getVideoBanner() {
        return videoBanner;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setTrackingLink(String trackingLink) {
        this.trackingLink = trackingLink;
    }

    public String getTrackingLink() {
        return trackingLink;
    }

    /**
     * Set through this setter rather than during parsing; false until set.
     */
    public void setDirectLink(boolean directLink) {
        this.directLink = directLink;
    }

    public boolean isDirectLink() {
        return directLink;
    }

    public void setOpenInBrowser(boolean openInBrowser) {
        this.openInBrowser = openInBrowser;
    }

    public AdData getStatHolder() {
        return statHolder;
    }

    public void setEndCard(BannerResource endCard) {
        this.endCard = endCard;
    }

    public BannerResource getEndCard() {
        return endCard;
    }
}
