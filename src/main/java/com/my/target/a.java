package com.my.target;

/**
 * AdConfig under its short name.
 */
public class a extends AdConfig {

    public a(String format, int slotId, boolean mediationEnabled) {
        super(format, slotId, mediationEnabled);
    }
}
