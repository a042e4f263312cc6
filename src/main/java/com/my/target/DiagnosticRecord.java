/*
 * Builds a diagnostic record step by step. Each with-method sets one field and returns the same
 * record, so the calls chain, and log writes a single warning line.
 */
package com.my.target;

import android.content.Context;
import android.util.Log;

/**
 * A diagnostic record (kind, message, slot, request URL), written to the log by log(Context).
 */
public class DiagnosticRecord {
    private final String kind;
    private String message;
    private int slotId;
    private String url;

    static DiagnosticRecord newRecord(String kind) {
        return new DiagnosticRecord(kind);
    }

    private DiagnosticRecord(String kind) {
        this.kind = kind;
    }

    DiagnosticRecord withMessage(String message) {
        this.message = message;
        return this;
    }

    DiagnosticRecord withSlotId(int slotId) {
        this.slotId = slotId;
        return this;
    }

    DiagnosticRecord withUrl(String url) {
        this.url = url;
        return this;
    }

    void log(Context context) {
        // Unset fields print as null and the slot as 0, for example "Required field: null (slot 0,
        // null)".
        Log.w("DiagnosticRecord", kind + ": " + message + " (slot " + slotId + ", " + url + ")");
    }
}
