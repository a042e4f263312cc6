package com.my.target;

/**
 * Something a section shows: its type ("html", "statics", ...) and source (markup or image URL).
 */
public class BannerResource {
    String type;
    String source;

    BannerResource(String type, String source) {
        this.type = type;
        this.source = source;
    }

    public String getType() {
        return type;
    }

    public String getSource() {
        return source;
    }
}
