/*
 * Two final fields set once in the constructor; either may be null, and the class defines no
 * equals or hashCode.
 */
package ru.pelraro.mrgservice.utils;

/** Two values held together. */
public class MRGSPair<F, S> {
    public final F first;
    public final S second;

    public MRGSPair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
