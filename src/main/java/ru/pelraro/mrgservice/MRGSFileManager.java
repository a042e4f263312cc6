package ru.pelraro.mrgservice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** Files of the game services, in the app's private storage. */
public final class MRGSFileManager {
    private MRGSFileManager() {
    }

    /** The whole file, or null when it is missing or unreadable. */
    public static byte[] readFile(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager can not read " + path, e);
            return null;
        }
    }

    /** Replaces the file with the data. */
    public static void writeFile(byte[] data, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager can not write " + path, e);
        }
    }

    /** The directory of the game services' files, ending in the path separator. */
    public static String getPastboardPath() {
        File dir = new File(MRGService.getAppContext().getFilesDir(), "mrgs");
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }
}
