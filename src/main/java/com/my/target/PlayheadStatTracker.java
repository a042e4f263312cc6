package com.my.target;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

public class PlayheadStatTracker {
    private final ArrayList<PlayheadReachedStat> reachedStats;
    private final ArrayList<PlayheadTimerStat> timerStats;
    private int lastWatchingTime = -1;

    public static PlayheadStatTracker newTracker(AdData adData) {
        return new PlayheadStatTracker(adData);
    }

    /**
     * Only items of type PlayheadTimerStat from "playheadTimerValue" are kept as repeating timers.
     * reachedStats is filled by adData.collectPlayheadReachedStats.
     */
    private PlayheadStatTracker(AdData adData) {
        ArrayList<PlayheadTimerStat> timerStatistics = new ArrayList<>();
        for (Stat stat : adData.getStats("playheadTimerValue")) {
            if (stat instanceof PlayheadTimerStat) {
                timerStatistics.add((PlayheadTimerStat) stat);
            }
        }
        timerStats = timerStatistics;

        reachedStats = new ArrayList<>();

        adData.collectPlayheadReachedStats(reachedStats);
    }

    public void trackPlayhead(int watchingTime, int videoDuration, Context context) {
        if (videoDuration < 0 || watchingTime < 0) {
            return;
        }

        // A repeated report of the same time sends nothing twice.
        if (watchingTime == lastWatchingTime) {
            return;
        }
        lastWatchingTime = watchingTime;

        // Timers are skipped at time 0.
        if (!timerStats.isEmpty() && watchingTime != 0) {
            for (PlayheadTimerStat timerStat : timerStats) {
                checkTimerStat(watchingTime, timerStat, context);
            }
        }

        ArrayList<Stat> statsToSend = new ArrayList<>();
        // Items are taken from the end while getPlayheadPosition() has been reached, so reachedStats
        // must hold the latest getPlayheadPosition() first. Each item is removed and sent only once.
        while (!reachedStats.isEmpty()
                && reachedStats.get(reachedStats.size() - 1).getPlayheadPosition() <= watchingTime) {
            statsToSend.add(reachedStats.remove(reachedStats.size() - 1));
        }
        if (!statsToSend.isEmpty()) {
            StatSender.send(statsToSend, context);
        }
    }

    private void checkTimerStat(int playhead, PlayheadTimerStat timerStat, Context context) {
        int start = timerStat.getStart();
        int timerEnd = timerStat.getEnd();

        boolean afterStart = start <= playhead;
        // An end of 0 means the timer has no end.
        boolean beforeEnd = timerEnd == 0 || timerEnd >= playhead;

        // Fires every getInterval() units from start; with start 5 and interval 10 it fires at 5, 15, 25.
        if (afterStart && beforeEnd && (playhead - start) % timerStat.getInterval() == 0) {
            String url = timerStat.getUrl().replace("[CONTENTPLAYHEAD]", String.valueOf(playhead));
            if (!TextUtils.isEmpty(url)) {
                StatSender.send(url, context);
            }
        }
    }
}
