/*
 * Static string checks only; the private constructor keeps the class from being instantiated.
 */
package ru.pelraro.mrgservice.utils;

public final class MRGSStringUtils {
    private MRGSStringUtils() {
    }

    /** True for null or "". */
    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }
}
