package com.my.target;

/**
 * Fires once at a position: when at least the percent of the view is visible, or, when not
 * isVisible(), when less is.
 */
public class InstantStat extends Stat {
    private final float position;
    private final int visibilityPercent;
    private final boolean visible;

    public InstantStat(String type, String url, float position, int visibilityPercent, boolean visible) {
        super(type, url);
        this.position = position;
        this.visibilityPercent = visibilityPercent;
        this.visible = visible;
    }

    public float getPosition() {
        return position;
    }

    public int getVisibilityPercent() {
        return visibilityPercent;
    }

    public boolean isVisible() {
        return visible;
    }
}
