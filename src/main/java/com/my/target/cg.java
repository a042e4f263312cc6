package com.my.target;

/**
 * A duration stat counted only while the playhead is between by() and bz() (0: no end).
 */
public class cg extends de {
    private final int start;
    private final int end;

    public cg(String type, String url, int visibilityPercent, float duration, int start, int end) {
        super(type, url, visibilityPercent, duration);
        this.start = start;
        this.end = end;
    }

    int by() {
        return start;
    }

    int bz() {
        return end;
    }
}
