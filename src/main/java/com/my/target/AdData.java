package com.my.target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The stats of a banner. The instant and duration lists are new lists on every call, so a tracker
 * that consumes them leaves the banner's stats whole.
 */
public class AdData {
    private final List<Stat> stats = new ArrayList<>();

    public void addStat(Stat stat) {
        stats.add(stat);
    }

    public List<Stat> getStats(String type) {
        List<Stat> found = new ArrayList<>();
        for (Stat stat : stats) {
            if (type.equals(stat.getType())) {
                found.add(stat);
            }
        }
        return found;
    }

    /**
     * @return the instant stats, the smallest position last.
     */
    public ArrayList<InstantStat> getInstantStats() {
        ArrayList<InstantStat> found = new ArrayList<>();
        for (Stat stat : stats) {
            if (stat instanceof InstantStat) {
                found.add((InstantStat) stat);
            }
        }
        Collections.sort(found, (a, b) -> Float.compare(b.getPosition(), a.getPosition()));
        return found;
    }

    public ArrayList<DurationStat> getDurationStats() {
        ArrayList<DurationStat> found = new ArrayList<>();
        for (Stat stat : stats) {
            if (stat instanceof DurationStat) {
                found.add((DurationStat) stat);
            }
        }
        return found;
    }

    /**
     * Adds the PlayheadReachedStat stats to the list, the latest getPlayheadPosition() first.
     */
    void collectPlayheadReachedStats(List<PlayheadReachedStat> out) {
        for (InstantStat stat : getInstantStats()) {
            if (stat instanceof PlayheadReachedStat) {
                out.add((PlayheadReachedStat) stat);
            }
        }
    }
}
