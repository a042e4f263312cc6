package com.my.target;

/**
 * Stat under its short name; every dh is a Stat.
 */
public interface dh {
    String getUrl();
}
