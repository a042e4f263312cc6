package com.my.target;

/**
 * An InstantStat that fires once the playhead reaches cq().
 */
public class dg extends InstantStat implements dh {

    public dg(String type, String url, int position) {
        super(type, url, position, 0, true);
    }

    int cq() {
        return (int) getPosition();
    }
}
