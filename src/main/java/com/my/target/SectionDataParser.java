package com.my.target;

import org.json.JSONObject;

/**
 * Reads the section-level fields of a format block: its "settings" object.
 */
public class SectionDataParser {

    static SectionDataParser newParser() {
        return new SectionDataParser();
    }

    HtmlAdSection parse(JSONObject formatBlock, HtmlAdSection section) {
        JSONObject settings = formatBlock.optJSONObject("settings");
        if (settings != null) {
            section.settings = settings;
        }
        return section;
    }
}
