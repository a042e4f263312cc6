package com.my.target;

import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class ad {
    /**
     * Held weakly so the tracker does not keep the view alive.
     */
    private WeakReference<View> viewWeakReference;

    private final ArrayList<cg> r;

    private float s = -1;
    private long u;

    public static ad b(di adData) {
        return new ad(adData);
    }

    private ad(di adData) {
        ArrayList<cg> progressBanners = new ArrayList<>();
        for (de stat : adData.cu()) {
            if (stat instanceof cg) {
                progressBanners.add((cg) stat);
            }
        }
        r = progressBanners;
    }

    public void setView(View view) {
        // Passing null clears the current reference instead of wrapping null.
        if (view == null && viewWeakReference != null) {
            viewWeakReference.clear();
        } else {
            viewWeakReference = new WeakReference<>(view);
        }
    }

    public void c(int playheadPosition) {
        if (playheadPosition == s) {
            return;
        }
        // A backward move or a seek resets progress on every item through h(-1).
        if (!d(playheadPosition)) {
            rewind();
        }
        double visibilityPercent = 0d;
        Context context = null;
        if (viewWeakReference != null) {
            View view = viewWeakReference.get();
            if (view != null) {
                // Without a live view, visibility stays 0 and context stays null, which resets all
                // items below.
                visibilityPercent = if_.j(view);
                context = view.getContext();
            }
        }
        a(visibilityPercent, playheadPosition, context);
        s = playheadPosition;
        u = System.currentTimeMillis();
    }

    private void rewind() {
        for (cg progressBanner : r) {
            progressBanner.h(-1);
        }
    }

    private boolean d(int position) {
        if (position < s) {
            // can't go backwards
            return false;
        }
        if (u > 0) {
            // a jump ahead of the elapsed time by more than a second counts as a seek
            return (long) (position - s) * 1000L - (System.currentTimeMillis() - u) <= 1000L;
        }
        return true;
    }

    private void a(double visibilityPercent, int playheadPosition, Context context) {
        if (r.isEmpty()) {
            return;
        }
        if (context == null) {
            for (de stat : r) {
                stat.h(-1);
            }
            return;
        }
        b(visibilityPercent, playheadPosition, context);
    }

    private void b(double visibilityPercent, int playheadPosition, Context context) {
        ArrayList<dh> completedBanners = new ArrayList<>();
        Iterator<cg> iterator = r.iterator();
        while (iterator.hasNext()) {
            cg progressBanner = iterator.next();
            int start = progressBanner.by();
            int bannerEnd = progressBanner.bz();
            if (start <= playheadPosition && (bannerEnd == 0 || bannerEnd >= playheadPosition)) {
                // Too little visible area resets the item.
                if (progressBanner.cy() > visibilityPercent) {
                    progressBanner.h(-1);
                    continue;
                }
                // This branch covers co() < 0 or a position not past co(): the position is
                // recorded and the duration is not checked yet.
                if (progressBanner.co() < 0 || playheadPosition <= progressBanner.co()) {
                    progressBanner.h(playheadPosition);
                    continue;
                }
                // Once playhead - co() reaches getDuration(), the item is removed so it is sent
                // only once.
                if (playheadPosition - progressBanner.co() >= progressBanner.getDuration()) {
                    completedBanners.add(progressBanner);
                    iterator.remove();
                }
            } else {
                progressBanner.h(-1);
            }
        }
        if (!completedBanners.isEmpty()) {
            ib.a(completedBanners, context);
        }
    }
}
