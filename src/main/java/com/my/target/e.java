package com.my.target;

/**
 * AdSettings under its short name.
 */
public class e extends AdSettings {

    public static e e() {
        return new e();
    }
}
