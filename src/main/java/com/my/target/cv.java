package com.my.target;

/**
 * Ad under its short name.
 */
public interface cv extends Ad {
}
