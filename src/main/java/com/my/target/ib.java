package com.my.target;

import android.content.Context;

import java.util.List;

/**
 * StatSender under its short name.
 */
public final class ib {

    private ib() {
    }

    static void a(List<? extends dh> stats, Context context) {
        for (dh stat : stats) {
            StatSender.send(stat.getUrl(), context);
        }
    }

    static void o(String url, Context context) {
        StatSender.send(url, context);
    }
}
