/*
 * Turns an ad server response into an AdSection: a VAST document becomes one video banner with its
 * click stats, VAST data and an optional companion end card, while a JSON document yields at most
 * one banner from the list under the configured format, a request for additional data, or a
 * mediation ad. The mraid.js text read from a JSON response is kept in a field and handed to every
 * later banner parse, so parseBanner on this instance sees the script of the last parsed response.
 * When the JSON can't be read or the VAST parse yields no banner, the section passed in is
 * returned as given, which may be null.
 */
package com.my.target;

import android.content.Context;

import com.my.target.common.models.VideoData;

import org.json.JSONArray;
import org.json.JSONObject;

public class BannerJsonParser extends AdParser<AdSection> implements MediationFactory.MediationListener {

    /**
     * Script text read from the last JSON response's mraid.js key, empty when that key is absent;
     * null until parseResponse has run on this instance.
     */
    private String mraidJs;

    public static AdParser<AdSection> create() {
        return new BannerJsonParser();
    }

    /**
     * Builds an extra request from a banner object whose type is additionalData and chains it onto
     * the given request; nothing is attached when the builder returns null.
     */
    public static void parseAdditionalData(JSONObject bannerObj, AdRequest request , AdConfig adConfig, Context context) {

        AdRequest additionalRequest = AdditionalDataParser.newParser(request, adConfig, context).parse(bannerObj);
        if (additionalRequest != null) {
            request.addAdditionalRequest(additionalRequest);
        }
    }

    private BannerJsonParser() {

    }

    /**
     * Chooses the parse path by content: VAST input goes through the video parser and anything
     * else is read as JSON; both paths fill the given section or return it unchanged.
     */
    @Override
    public AdSection parseContent(String str, AdRequest request, AdSection section, AdConfig adConfig, Context context) {
        if (isVast(str)) {
            return parseVideo(str, request, adConfig, section, context);
        } else {
            return parseResponse(str, request, adConfig, section, context);
        }
    }

    /**
     * Wraps one parsed banner in a fresh section of its own, using the mraid.js kept from the last
     * parseResponse; returns null rather than an empty section when no banner can be built.
     */
    @Override
    public Ad parseBanner(JSONObject bannerObj, AdRequest adRequest, AdConfig adConfig, Context context) {

        BannerParser parser = BannerParser.newParser(adRequest, adConfig, context);
        BannerResource banner = parser.parse(bannerObj, mraidJs);



        if (banner == null) {
            return null;
        }

        AdSection section = AdSection.newSection();
        section.addBanner(banner);

        return section;
    }

    private AdSection parseResponse(String dataString, AdRequest adRequest, AdConfig adConfig, AdSection mediatedSection, Context context) {

        JSONObject jsonObject = parseJson(dataString, context);

        // Unreadable JSON leaves the caller's section untouched, so a null section stays null
        // here.
        if (jsonObject == null) {

            return mediatedSection;
        }

        AdSection section = mediatedSection;
        if (section == null) {
            section = AdSection.newSection();
        }


        JSONObject dataObject;

        // Stored before any banner is parsed, so both this method and later parseBanner calls hand
        // the same script to BannerParser.
        mraidJs = jsonObject.optString("mraid.js");
        // The banner payload sits under a key named by the configured format; only its absence
        // sends the response to mediation.
        dataObject = jsonObject.optJSONObject(adConfig.getFormat());

        if (dataObject == null) {
            if (adConfig.isMediationEnabled()) {

                JSONObject mediationObject = jsonObject.optJSONObject("mediation");
                if (mediationObject != null) {

                    // Mediation runs only when enabled and a mediation object exists; the factory
                    // gets this parser as its listener, and a null result leaves the section
                    // without a mediation ad.
                    MediationFactory factory = MediationFactory.create(this, adRequest, adConfig, context);
                    MediationAd mediationAd = factory.parse(mediationObject);

                    if (mediationAd != null) {
                        section.setMediationAd(mediationAd);
                    }
                }
            }
            return section;
        }

        JSONArray bannersArr = dataObject.optJSONArray("banners");

        // Only the first entry of banners is used and later entries are ignored; a first entry
        // that is not an object yields the section with no banner added.
        if (bannersArr != null && bannersArr.length() > 0) {
            JSONObject bannerObj = bannersArr.optJSONObject(0);

            if (bannerObj == null) {
                return section;
            }

            // The empty default sends a banner with no type to BannerParser rather than to
            // additional data.
            String type = bannerObj.optString("type", "");

            if ("additionalData".equals(type)) {
                // An additionalData entry adds no banner to the section; it only extends the
                // request.
                parseAdditionalData(bannerObj, adRequest, adConfig, context);
            } else {
                BannerParser parser = BannerParser.newParser(adRequest, adConfig, context);

                BannerResource banner = parser.parse(bannerObj, mraidJs);

                if (banner != null) {
                    section.addBanner(banner);
                }
            }
        }

        return section;
    }

    private AdSection parseVideo(String data, AdRequest adRequest, AdConfig adConfig, AdSection mediatedSection, Context context) {

        VideoAdParser<VideoData> videoAdParser = VideoAdParser.newParser(adConfig, adRequest, context);
        videoAdParser.parse(data);

        // An empty VAST result returns the caller's section as given, so the result can be null.
        if (!videoAdParser.getBanners().isEmpty()) {
            return buildVideoBanner(mediatedSection, videoAdParser, adRequest);
        }

        return mediatedSection;
    }

    private AdSection buildVideoBanner(AdSection mediatedSection, VideoAdParser<VideoData> videoAdParser, AdRequest adRequest) {

        AdSection section = mediatedSection;
        if (section == null) {
            section = AdSection.newSection();
        }

        // Only the first parsed video banner is wrapped; the cast relies on the parser's list
        // holding VideoBanner objects.
        VideoBanner<VideoData> videoBanner = (VideoBanner) videoAdParser.getBanners().get(0);

        Banner banner = Banner.newBanner();

        banner.setCtaText(videoBanner.getCtaText());
        banner.setVideoBanner(videoBanner);
        banner.setStyle(1);
        banner.setTrackingLink(videoBanner.getTrackingLink());

        // Request settings override the banner only when set; a null Boolean leaves the banner's
        // own value in place.
        Boolean directLink = adRequest.getDirectLink();
        if (directLink != null) {
            banner.setDirectLink(directLink);
        }

        Boolean openInBrowser = adRequest.getOpenInBrowser();
        if (openInBrowser != null) {
            banner.setOpenInBrowser(openInBrowser);
        }

        // Click stats are copied from the video banner so clicks on the wrapping banner report the
        // same links.
        for (Stat clickStat : videoBanner.getStatHolder().getStats("click")) {
            banner.getStatHolder().addStat(clickStat);
        }

        section.setVastData(videoAdParser.getVastData());
        section.addBanner(banner);

        // The first companion that yields a resource becomes the end card; within a companion an
        // HTML resource wins over a static one, and companions with neither are skipped.
        for (CompanionBanner companion : videoBanner.getCompanionBanners()) {

            BannerResource bannerResource = null;
            if (companion.getHtmlResource() != null) {
                bannerResource = HtmlCompanionFactory.fromCompanion(companion);
            } else if (companion.getStaticResource() != null) {
                bannerResource = StaticCompanionFactory.fromCompanion(companion);
            }

            if (bannerResource != null) {
                banner.setEndCard(bannerResource);
                break;
            }
        }

        return section;
    }
}
