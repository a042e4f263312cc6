package com.my.target;

/**
 * A playhead timer stat: fires every bA() from by() until bz() (0: no end); its URL may hold
 * [CONTENTPLAYHEAD].
 */
public class cf extends Stat implements dh {
    private final int start;
    private final int end;
    private final int interval;

    public cf(String type, String url, int start, int end, int interval) {
        super(type, url);
        this.start = start;
        this.end = end;
        this.interval = interval;
    }

    int by() {
        return start;
    }

    int bz() {
        return end;
    }

    int bA() {
        return interval;
    }
}
