/*
 * Measures how much of a view is on screen as a percentage of its own area; hidden, detached or
 * mostly transparent views count as zero.
 */
package com.my.target;

import android.graphics.Rect;
import android.view.View;

public class VisibilityChecker {
    public static double getVisiblePercent(View v) {

        if (v.getVisibility() != View.VISIBLE || v.getParent() == null) {
            return 0;
        }

        if (v.getAlpha() < 0.5f) {
            return 0;
        }

        Rect rect = new Rect();
        if (v.getGlobalVisibleRect(rect)) {

            double visibleArea = rect.width() * rect.height();
            double totalArea = v.getWidth() * v.getHeight();

            // Dividing by one hundredth of the total area yields a percentage: 5000 visible pixels
            // of a 100 by 100 view give 5000 / 100 = 50.
            return visibleArea / (totalArea / 100);
        }

        return 0;
    }
}
