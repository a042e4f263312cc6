package com.my.target;

/**
 * What a loader loads and a parser produces.
 */
public interface Ad {
}
