package ru.pelraro.mrgservice.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class MRGSStreamUtils {
    private MRGSStreamUtils() {
    }

    /** Reads the whole stream as UTF-8 and closes it. */
    public static String streamToString(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
