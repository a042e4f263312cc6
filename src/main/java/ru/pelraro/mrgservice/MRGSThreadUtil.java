package ru.pelraro.mrgservice;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.mrgservice.utils.MRGSAction;
import ru.pelraro.mrgservice.utils.optional.Optional;

/** Runs work on the main (UI) thread or on background worker threads. */
public final class MRGSThreadUtil {
    private static final ExecutorService background = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "MRGSBackground");
        thread.setDaemon(true);
        return thread;
    });

    private MRGSThreadUtil() {
    }

    public static void invokeInUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void invokeInBackground(Runnable runnable) {
        background.execute(runnable);
    }

    /** Runs task off the main thread, then hands its result (empty on null or failure) to onResult on the main thread. */
    public static <T> void invokeInBackground(final Callable<T> task, final MRGSAction<T> onResult) {
        invokeInBackground(() -> {
            T result;
            try {
                result = task.call();
            } catch (Exception e) {
                MRGSLog.error("MRGSThreadUtil background task failed", e);
                result = null;
            }
            final Optional<T> value = Optional.ofNullable(result);
            invokeInUiThread(() -> onResult.execute(value));
        });
    }
}
