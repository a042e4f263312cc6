package com.my.target;

import android.content.Context;
import android.util.Log;

/**
 * A diagnostic record (kind, message, slot, request URL), written to the log by q(Context).
 */
public class dq {
    private final String kind;
    private String message;
    private int slotId;
    private String url;

    static dq P(String kind) {
        return new dq(kind);
    }

    private dq(String kind) {
        this.kind = kind;
    }

    dq Q(String message) {
        this.message = message;
        return this;
    }

    dq x(int slotId) {
        this.slotId = slotId;
        return this;
    }

    dq R(String url) {
        this.url = url;
        return this;
    }

    void q(Context context) {
        Log.w("dq", kind + ": " + message + " (slot " + slotId + ", " + url + ")");
    }
}
