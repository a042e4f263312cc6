package com.my.target;

/**
 * Banner under its short name.
 */
public class cs extends Banner {

    public static cs newBanner() {
        return new cs();
    }
}
