package com.my.target;

/**
 * An InstantStat that fires once the playhead reaches getPlayheadPosition().
 */
public class PlayheadReachedStat extends InstantStat {

    public PlayheadReachedStat(String type, String url, int position) {
        super(type, url, position, 0, true);
    }

    int getPlayheadPosition() {
        return (int) getPosition();
    }
}
