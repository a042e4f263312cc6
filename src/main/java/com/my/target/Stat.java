package com.my.target;

/**
 * A stat: a URL to call when its event ("click", a viewability event, ...) happens.
 */
public class Stat {
    private final String type;
    private final String url;

    public Stat(String type, String url) {
        this.type = type;
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
