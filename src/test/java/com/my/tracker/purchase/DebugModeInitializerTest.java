/*
 * Checks that DebugModeInitializer turns on Logger debug output only when the app's meta-data
 * holds the integer 1 under com.my.tracker.debugMode. For each value the helper writes that
 * meta-data into Robolectric's package info and clears the initializer's once-only flag by
 * reflection. It then runs init, waits on the background executor, logs a probe line and looks for
 * it under the tag MyTracker. tearDown turns debug mode off so that later tests start quiet.
 */
package com.my.tracker.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.my.tracker.core.Logger;
import com.my.tracker.core.async.BackgroundExecutor;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugModeInitializerTest {

    @After
    public void tearDown() {
        Logger.setDebugMode(false);
    }

    @Test
    public void debugLoggingTurnsOnOnlyForMetaDataValueOne() throws Exception {
        assertEquals(false, debugLoggingAfterInitWith(2));
        // The string "1" is stored with putString rather than putInt, and the test expects it to
        // leave logging off.
        assertEquals(false, debugLoggingAfterInitWith("1"));
        assertEquals(true, debugLoggingAfterInitWith(1));
    }

    private static boolean debugLoggingAfterInitWith(Object value) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        if (value instanceof Integer) {
            metaData.putInt("com.my.tracker.debugMode", (Integer) value);
        } else {
            metaData.putString("com.my.tracker.debugMode", (String) value);
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        // init works once per process; the test starts it afresh for each value
        Field initialized = DebugModeInitializer.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        ((AtomicBoolean) initialized.get(null)).set(false);

        DebugModeInitializer.init(app);
        // The latch task is queued after init, and waiting on it gives init's background work time
        // to apply the setting before the probe runs.
        CountDownLatch done = new CountDownLatch(1);
        BackgroundExecutor.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));

        // Logs are cleared first, so only output from this probe is counted.
        ShadowLog.clear();
        Logger.log("probe");
        return !ShadowLog.getLogsForTag("MyTracker").isEmpty();
    }
}
