package com.my.target;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

public class ac {
    private final ArrayList<dg> p;
    private final ArrayList<cf> o;
    private int q = -1;

    public static ac a(di adData) {
        return new ac(adData);
    }

    /**
     * Only items of type cf from "playheadTimerValue" are kept as repeating timers. p is filled by
     * adData.a.
     */
    private ac(di adData) {
        ArrayList<cf> timerStatistics = new ArrayList<>();
        for (dh stat : adData.N("playheadTimerValue")) {
            if (stat instanceof cf) {
                timerStatistics.add((cf) stat);
            }
        }
        o = timerStatistics;

        p = new ArrayList<>();

        adData.a(p);
    }

    public void a(int watchingTime, int videoDuration, Context context) {
        if (videoDuration < 0 || watchingTime < 0) {
            return;
        }

        // A repeated report of the same time sends nothing twice.
        if (watchingTime == q) {
            return;
        }
        q = watchingTime;

        // Timers are skipped at time 0.
        if (!o.isEmpty() && watchingTime != 0) {
            for (cf timerStat : o) {
                a(watchingTime, timerStat, context);
            }
        }

        ArrayList<dh> statsToSend = new ArrayList<>();
        // Items are taken from the end while cq() has been reached, so p must hold the latest cq()
        // first. Each item is removed and sent only once.
        while (!p.isEmpty()
                && p.get(p.size() - 1).cq() <= watchingTime) {
            statsToSend.add(p.remove(p.size() - 1));
        }
        if (!statsToSend.isEmpty()) {
            ib.a(statsToSend, context);
        }
    }

    private void a(int playhead, cf timerStat, Context context) {
        int start = timerStat.by();
        int timerEnd = timerStat.bz();

        boolean afterStart = start <= playhead;
        // An end of 0 means the timer has no end.
        boolean beforeEnd = timerEnd == 0 || timerEnd >= playhead;

        // Fires every bA() units from start; with start 5 and bA 10 it fires at 5, 15, 25.
        if (afterStart && beforeEnd && (playhead - start) % timerStat.bA() == 0) {
            String url = timerStat.getUrl().replace("[CONTENTPLAYHEAD]", String.valueOf(playhead));
            if (!TextUtils.isEmpty(url)) {
                ib.o(url, context);
            }
        }
    }
}
