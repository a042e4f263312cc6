package com.my.target;

import java.util.ArrayList;
import java.util.List;

/**
 * AdData under its short name.
 */
public class di extends AdData {

    List<dh> N(String type) {
        List<dh> found = new ArrayList<>();
        for (Stat stat : getStats(type)) {
            if (stat instanceof dh) {
                found.add((dh) stat);
            }
        }
        return found;
    }

    List<de> cu() {
        List<de> found = new ArrayList<>();
        for (DurationStat stat : getDurationStats()) {
            if (stat instanceof de) {
                found.add((de) stat);
            }
        }
        return found;
    }

    /**
     * Adds the dg stats to the list, the latest cq() first.
     */
    void a(List<dg> out) {
        for (InstantStat stat : getInstantStats()) {
            if (stat instanceof dg) {
                out.add((dg) stat);
            }
        }
    }
}
