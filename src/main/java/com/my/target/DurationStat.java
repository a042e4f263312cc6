package com.my.target;

/**
 * Fires once the percent of the view has stayed visible for the duration; the start position is
 * -1 while its timer is not running.
 */
public class DurationStat extends Stat {
    private final int visibilityPercent;
    private final float duration;
    private float startPosition = -1;

    public DurationStat(String type, String url, int visibilityPercent, float duration) {
        super(type, url);
        this.visibilityPercent = visibilityPercent;
        this.duration = duration;
    }

    public int getVisibilityPercent() {
        return visibilityPercent;
    }

    public float getDuration() {
        return duration;
    }

    public float getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(float startPosition) {
        this.startPosition = startPosition;
    }
}
