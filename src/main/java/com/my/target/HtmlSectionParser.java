/*
 * Parses ad server JSON into an HtmlAdSection. parseContent reads the root's "html_wrapper" and
 * "mraid.js", then either the first banner under the config's format key or, when that key is
 * missing and mediation is enabled, the "mediation" block. For each network banner in that block,
 * MediationFactory calls back into parseBanner. The mraidJs and htmlWrapper fields are state
 * shared between calls: parseSectionBanner reads both, so a banner parsed through parseBanner
 * depends on values set by an earlier parseContent on the same instance.
 */
package com.my.target;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HtmlSectionParser extends AdParser<HtmlAdSection> implements MediationFactory.MediationListener {
    /**
     * Overwritten on every parseContent call; optString yields "" when the key is absent, which
     * BannerParser.fill stores as null.
     */
    private String mraidJs;
    private String htmlWrapper;

    public static AdParser<HtmlAdSection> create() {
        return new HtmlSectionParser();
    }

    private HtmlSectionParser() {
    }

    @Override
    public Ad parseBanner(JSONObject bannerObject, AdRequest adRequest, AdConfig adConfig, Context context) {
        JSONObject sectionData;
        try {
            JSONArray bannersArray = new JSONArray();
            bannersArray.put(bannerObject);
            JSONObject formatObject = new JSONObject();
            formatObject.put("banners", bannersArray);
            sectionData = new JSONObject();
            sectionData.put(adConfig.getFormat(), formatObject);
        } catch (JSONException e) {
            return null;
        }

        HtmlAdSection section = HtmlAdSection.newHtmlSection();
        Banner banner = parseSectionBanner(bannerObject, section, sectionData, adRequest, adConfig, context);
        if (banner == null) {
            return null;
        }
        section.addBanner(banner);
        return section;
    }

    @Override
    public HtmlAdSection parseContent(String sectionData, AdRequest adRequest, HtmlAdSection section, AdConfig adConfig,
                                      Context context) {
        JSONObject rootSectionData = parseJson(sectionData, context);
        if (rootSectionData == null) {
            return null;
        }

        // A section passed in from an earlier response of the same load is filled rather than
        // replaced, so banners and a mediation ad can build up on it.
        if (section == null) {
            section = HtmlAdSection.newHtmlSection();
        }

        // The wrapper is kept in htmlWrapper and removed from the root, so the data later handed to
        // section.setSectionData no longer has it.
        if (rootSectionData.has("html_wrapper")) {
            htmlWrapper = rootSectionData.optString("html_wrapper");
            rootSectionData.remove("html_wrapper");
        }

        mraidJs = rootSectionData.optString("mraid.js");

        JSONObject formattedSectionData = rootSectionData.optJSONObject(adConfig.getFormat());
        // Without a block for the format, the section survives only as a mediation ad with at
        // least one network, because MediationFactory.parse returns null otherwise; it then
        // carries no banner, and HtmlSectionResolver accepts it through isUsable().
        if (formattedSectionData == null) {
            if (adConfig.isMediationEnabled()) {
                JSONObject mediationData = rootSectionData.optJSONObject("mediation");
                if (mediationData != null) {
                    MediationAd mediationAd = MediationFactory.create(this, adRequest, adConfig, context).parse(mediationData);
                    if (mediationAd != null) {
                        section.setMediationAd(mediationAd);
                        return section;
                    }
                }
            }

            return null;
        }
        JSONArray banners = formattedSectionData.optJSONArray("banners");
        // A missing or empty "banners" array rejects the response before the format block's
        // section data is parsed.
        if (banners == null || banners.length() <= 0) {
            return null;
        }

        SectionDataParser sectionDataParser = SectionDataParser.newParser();
        sectionDataParser.parse(formattedSectionData, section);

        boolean hasBanner = false;
        if (banners.length() > 0) {
            // Only the first entry is read; any further banners are ignored.
            JSONObject bannerData = banners.optJSONObject(0);
            if (bannerData != null) {
                // The root object, without "html_wrapper", becomes the section data rather than
                // the format block alone.
                Banner banner = parseSectionBanner(bannerData, section, rootSectionData, adRequest, adConfig, context);
                if (banner != null) {
                    section.addBanner(banner);
                    hasBanner = true;
                }
            }
        }

        return hasBanner ? section : null;
    }


    private Banner parseSectionBanner(JSONObject bannerData, HtmlAdSection section, JSONObject sectionData, AdRequest adRequest,
                                      AdConfig adConfig, Context context) {
        // BannerParser.fill returns false when the entry has no "id", so such a banner is rejected
        // before the wrapper check.
        BannerParser bannerParser = BannerParser.newParser(adRequest, adConfig, context);
        Banner banner = Banner.newBanner();
        if (!bannerParser.fill(bannerData, banner, mraidJs)) {
            return null;
        }

        // htmlWrapper keeps its value from an earlier parseContent call on this instance; parseBanner
        // never sets it. Without it, a "Required field" record is logged and the banner is dropped.
        if (htmlWrapper != null) {
            section.setHtmlWrapper(htmlWrapper);
            section.setSectionData(sectionData);
        } else {
            DiagnosticRecord.newRecord("Required field")
                    .withMessage("Section has no HTML_WRAPPER field, required for viewType = html")
                    .withSlotId(adConfig.getSlotId()).withUrl(adRequest.getUrl()).log(context);
            return null;
        }

        return banner;
    }


}
