package ru.pelraro.mrgservice;

/**
 * Constants. PASTEBOARD_ENCRYPT_USERS is an opaque value, the key of the local files' encoding;
 * show_encript_string hands it back unchanged.
 */
public final class MRGSDefine {
    public static final String PASTEBOARD_ENCRYPT_USERS = "c41e7b09f2d8a365";

    private MRGSDefine() {
    }

    public static String show_encript_string(String value) {
        return value;
    }
}
