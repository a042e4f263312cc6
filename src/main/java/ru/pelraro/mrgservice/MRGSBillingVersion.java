/*
 * Holds the billing framework's build, version and protocol strings as constants.
 */
package ru.pelraro.mrgservice;

public class MRGSBillingVersion {
    public static final String FRAMEWORK_BUILD = "11262";
    public static final String FRAMEWORK_VERSION = "4.1.13";
    public static final String PROTOCOL_VERSION = "1.0";
}
