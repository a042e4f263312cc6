package com.my.target;

/**
 * A playhead timer stat: fires every getInterval() from getStart() until getEnd() (0: no end); its
 * URL may hold [CONTENTPLAYHEAD].
 */
public class PlayheadTimerStat extends Stat {
    private final int start;
    private final int end;
    private final int interval;

    public PlayheadTimerStat(String type, String url, int start, int end, int interval) {
        super(type, url);
        this.start = start;
        this.end = end;
        this.interval = interval;
    }

    int getStart() {
        return start;
    }

    int getEnd() {
        return end;
    }

    int getInterval() {
        return interval;
    }
}
