package com.my.target;

/**
 * A duration stat counted only while the playhead is between getStart() and getEnd() (0: no end).
 */
public class ProgressStat extends DurationStat {
    private final int start;
    private final int end;

    public ProgressStat(String type, String url, int visibilityPercent, float duration, int start, int end) {
        super(type, url, visibilityPercent, duration);
        this.start = start;
        this.end = end;
    }

    int getStart() {
        return start;
    }

    int getEnd() {
        return end;
    }
}
