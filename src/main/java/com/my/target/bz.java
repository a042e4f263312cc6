package com.my.target;

/**
 * AdRequest under its short name.
 */
public class bz extends AdRequest {

    bz(String url) {
        super(url);
    }
}
