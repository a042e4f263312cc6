/*
 * Watches video playback against an ad's progress stats and sends each stat once the ad has played
 * long enough, visibly and inside the stat's range. trackPlayhead is the entry point. It resets
 * every stat on a backward move or a seek, reads visibility and a Context from the weakly held
 * view, then lets checkProgressStats advance, reset or complete each stat. Between calls the
 * tracker keeps the last position, its time and the list of stats not yet sent. Until setView
 * gives a live view, every call resets all stats and sends nothing.
 */
package com.my.target;

import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class ProgressStatTracker {
    private WeakReference<View> viewWeakReference;

    /**
     * Only the ProgressStat entries of the ad's duration stats; completed ones are removed, so
     * each is sent at most once.
     */
    private final ArrayList<ProgressStat> progressStats;

    /**
     * Starts at -1 so that a first playhead of 0 is not skipped as unchanged.
     */
    private float lastPosition = -1;
    /**
     * Stays 0 until the first update, and while it is 0 isContinuous skips its seek check.
     */
    private long lastUpdateTime;

    public static ProgressStatTracker newTracker(AdData adData) {
        return new ProgressStatTracker(adData);
    }

    private ProgressStatTracker(AdData adData) {
        ArrayList<ProgressStat> progressBanners = new ArrayList<>();
        for (DurationStat stat : adData.getDurationStats()) {
            if (stat instanceof ProgressStat) {
                progressBanners.add((ProgressStat) stat);
            }
        }
        progressStats = progressBanners;
    }

    public void setView(View view) {
        // A null view with no earlier reference stores a WeakReference to null; either way get()
        // then yields null.
        if (view == null && viewWeakReference != null) {
            viewWeakReference.clear();
        } else {
            viewWeakReference = new WeakReference<>(view);
        }
    }

    public void trackPlayhead(int playheadPosition) {
        if (playheadPosition == lastPosition) {
            return;
        }
        // A backward move or a seek resets progress on every item through setStartPosition(-1).
        if (!isContinuous(playheadPosition)) {
            rewind();
        }
        double visibilityPercent = 0d;
        Context context = null;
        if (viewWeakReference != null) {
            View view = viewWeakReference.get();
            if (view != null) {
                visibilityPercent = VisibilityChecker.getVisiblePercent(view);
                context = view.getContext();
            }
        }
        checkStats(visibilityPercent, playheadPosition, context);
        lastPosition = playheadPosition;
        lastUpdateTime = System.currentTimeMillis();
    }

    private void rewind() {
        for (ProgressStat progressBanner : progressStats) {
            progressBanner.setStartPosition(-1);
        }
    }

    private boolean isContinuous(int position) {
        if (position < lastPosition) {
            // can't go backwards
            return false;
        }
        // Example: last position 10, now 15, 2000 ms elapsed gives 5000 - 2000 = 3000 > 1000, a
        // seek; now 12 gives 2000 - 2000 = 0, continuous.
        if (lastUpdateTime > 0) {
            // a jump ahead of the elapsed time by more than a second counts as a seek
            return (long) (position - lastPosition) * 1000L - (System.currentTimeMillis() - lastUpdateTime) <= 1000L;
        }
        return true;
    }

    private void checkStats(double visibilityPercent, int playheadPosition, Context context) {
        if (progressStats.isEmpty()) {
            return;
        }
        // Without a Context nothing can be sent, so all progress restarts.
        if (context == null) {
            for (DurationStat stat : progressStats) {
                stat.setStartPosition(-1);
            }
            return;
        }
        checkProgressStats(visibilityPercent, playheadPosition, context);
    }

    private void checkProgressStats(double visibilityPercent, int playheadPosition, Context context) {
        ArrayList<Stat> completedBanners = new ArrayList<>();
        Iterator<ProgressStat> iterator = progressStats.iterator();
        while (iterator.hasNext()) {
            ProgressStat progressBanner = iterator.next();
            int start = progressBanner.getStart();
            int bannerEnd = progressBanner.getEnd();
            if (start <= playheadPosition && (bannerEnd == 0 || bannerEnd >= playheadPosition)) {
                // Too little visibility restarts the count, so the counted play time must be one
                // unbroken visible stretch.
                if (progressBanner.getVisibilityPercent() > visibilityPercent) {
                    progressBanner.setStartPosition(-1);
                    continue;
                }
                // This branch covers getStartPosition() < 0 or a position not past it: the position is
                // recorded and the duration is not checked yet.
                if (progressBanner.getStartPosition() < 0 || playheadPosition <= progressBanner.getStartPosition()) {
                    progressBanner.setStartPosition(playheadPosition);
                    continue;
                }
                // Once playhead - getStartPosition() reaches getDuration(), the item is removed so it is sent
                // only once.
                if (playheadPosition - progressBanner.getStartPosition() >= progressBanner.getDuration()) {
                    completedBanners.add(progressBanner);
                    iterator.remove();
                }
            } else {
                // Leaving the start/end range also restarts the count.
                progressBanner.setStartPosition(-1);
            }
        }
        // Stats completed in this update go out together in one send.
        if (!completedBanners.isEmpty()) {
            StatSender.send(completedBanners, context);
        }
    }
}
