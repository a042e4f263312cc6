package com.my.target;

import android.view.View;

/**
 * VisibilityChecker under its short name.
 */
public final class if_ {

    private if_() {
    }

    static double j(View view) {
        return VisibilityChecker.getVisiblePercent(view);
    }
}
