package com.google.android.gms.common.api;

/** Stand-in for a Play services sign-in scope (only its name). */
public final class Scope {
    public Scope(String scopeUri) {
    }
}
