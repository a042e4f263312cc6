package com.my.target;

/**
 * What the library caller asks for: the slot, the format whose block is read from a response, and
 * whether mediation may fill the slot.
 */
public class AdConfig {
    private final String format;
    private final int slotId;
    private final boolean mediationEnabled;

    public AdConfig(String format, int slotId, boolean mediationEnabled) {
        this.format = format;
        this.slotId = slotId;
        this.mediationEnabled = mediationEnabled;
    }

    public String getFormat() {
        return format;
    }

    public int getSlotId() {
        return slotId;
    }

    public boolean isMediationEnabled() {
        return mediationEnabled;
    }
}
