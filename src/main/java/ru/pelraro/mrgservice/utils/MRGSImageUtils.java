package ru.pelraro.mrgservice.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import ru.pelraro.mrgservice.utils.optional.Optional;

public final class MRGSImageUtils {
    private MRGSImageUtils() {
    }

    /** The size of the image in the file without decoding it; an empty Rect when it does not decode. */
    public static Rect getBitmapSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return new Rect();
        }
        return new Rect(0, 0, options.outWidth, options.outHeight);
    }

    /**
     * Decodes the image of the given size subsampled so that it fits within maxWidth x maxHeight;
     * empty on failure.
     */
    public static Optional<Bitmap> loadScaledBitmapFromFilePath(String path, int width, int height, int maxWidth, int maxHeight) {
        int sampleSize = 1;
        while (maxWidth > 0 && maxHeight > 0 && (width / sampleSize > maxWidth || height / sampleSize > maxHeight)) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return Optional.ofNullable(BitmapFactory.decodeFile(path, options));
    }
}
