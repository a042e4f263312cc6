package com.my.target;

/**
 * DurationStat under its short name: h sets and co reads the start (-1: not running), cy is the
 * percent.
 */
public class de extends DurationStat implements dh {

    public de(String type, String url, int visibilityPercent, float duration) {
        super(type, url, visibilityPercent, duration);
    }

    void h(int startPosition) {
        setStartPosition(startPosition);
    }

    float co() {
        return getStartPosition();
    }

    int cy() {
        return getVisibilityPercent();
    }
}
