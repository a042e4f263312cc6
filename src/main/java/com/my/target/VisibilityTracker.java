/*
 * Fires visibility statistics for an ad as a position advances. Each position change samples the
 * tracked view's visible percentage through VisibilityChecker and hands it to processStats, which
 * consumes instant stats whose position has been reached and times duration stats while the view
 * stays at or above their threshold, sending fired stats via StatSender. The view is held weakly,
 * and stats leave their lists once reached or fired, so each is sent at most once.
 */
package com.my.target;

import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class VisibilityTracker {
    private final ArrayList<DurationStat> durationStats;
    private final ArrayList<InstantStat> instantStats;
    /**
     * Starts at -1 so a first position of 0 already differs by 1 and is processed.
     */
    private float lastPosition = -1f;
    private WeakReference<View> viewReference;


    public static VisibilityTracker create(AdData ad) {
        ArrayList<InstantStat> instantStatistics = ad.getInstantStats();
        ArrayList<DurationStat> durationStatistics = ad.getDurationStats();


        return new VisibilityTracker(instantStatistics, durationStatistics);
    }

    protected VisibilityTracker(ArrayList<InstantStat> instantStats, ArrayList<DurationStat> durationStats) {
        this.durationStats = durationStats;
        this.instantStats = instantStats;
    }

    public void setView(View view) {
        // A null view empties an existing reference; with no reference yet, a reference to null is
        // stored instead.
        if (view == null && this.viewReference != null) {
            this.viewReference.clear();
        } else {
            viewReference = new WeakReference<View>(view);
        }
    }

    public void onPositionChanged(float position) {
        // Moves smaller than 1 return before lastPosition is updated, so small steps add up until
        // they reach 1.
        if (Math.abs(position - lastPosition) < 1) {
            return;
        }

        double visiblePercent = 0;
        Context context = null;

        if (this.viewReference != null) {
            View view = this.viewReference.get();
            if (view != null) {
                visiblePercent = VisibilityChecker.getVisiblePercent(view);
                context = view.getContext();
            }
        }

        processStats(visiblePercent, position, context);

        lastPosition = position;

    }

    protected void processStats(double visiblePercent, float position, Context context) {
        if (instantStats.isEmpty() && durationStats.isEmpty()) {
            return;
        }

        // Without a view there is no context to send with: duration timers restart and instant
        // stats stay queued for a later call.
        if (context == null) {
            for (DurationStat stat : durationStats) {
                stat.setStartPosition(-1);
            }
            return;
        }

        // Instant stats are read from the tail, so they must be ordered with the earliest position
        // last for every reached stat to fire.
        ArrayList<Stat> stats = new ArrayList<Stat>();

        // processing instant stats
        while (!instantStats.isEmpty() && instantStats.get(instantStats.size() - 1).getPosition() <= position) {

            // A reached stat is removed whether or not it is sent; with threshold 50 and the flag
            // true it is sent at 60 percent on screen, while with the flag false it is sent only
            // below 50.
            InstantStat stat = instantStats.remove(instantStats.size() - 1);
            int point = stat.getVisibilityPercent();
            boolean visible = stat.isVisible();

            boolean compliantState = (point <= visiblePercent && visible);
            boolean nonCompliantState = (point > visiblePercent && !visible);

            if (compliantState || nonCompliantState) {

                stats.add(stat);
            }
        }

        // processing duration stats
        Iterator<DurationStat> iterator = durationStats.iterator();
        while (iterator.hasNext()) {
            DurationStat stat = iterator.next();
            int point = stat.getVisibilityPercent();

            // Dropping below the threshold resets the timer; with duration 2 started at 10, the
            // stat fires at position 12 or later while visibility holds, and a position at or
            // before the start restarts the timer there.
            if (point > visiblePercent) {
                stat.setStartPosition(-1);
            } else if (stat.getStartPosition() >= 0 && position > stat.getStartPosition()) {
                if (position - stat.getStartPosition() >= stat.getDuration()) {
                    // duration stat triggered

                    stats.add(stat);
                    iterator.remove();
                }
            } else {
                stat.setStartPosition(position);
            }
        }

        if (!stats.isEmpty()) {

            StatSender.send(stats, context);
        }
    }

    /**
     * Once both lists are empty, processStats returns at once, so later position changes send
     * nothing.
     */
    public void destroy() {

        if (viewReference != null) {
            viewReference.clear();
        }

        durationStats.clear();
        instantStats.clear();
        viewReference = null;
    }
}
