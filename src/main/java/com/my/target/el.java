package com.my.target;

import org.json.JSONObject;

/**
 * Reads the section-level fields of a format block: its "settings" object.
 */
public class el {

    static el cN() {
        return new el();
    }

    dd a(JSONObject formatBlock, dd section) {
        JSONObject settings = formatBlock.optJSONObject("settings");
        if (settings != null) {
            section.settings = settings;
        }
        return section;
    }
}
