package com.my.target;

/**
 * MediationAd under its short name.
 */
public class ct extends MediationAd {

    boolean bE() {
        return isUsable();
    }
}
