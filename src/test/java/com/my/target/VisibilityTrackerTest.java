/*
 * Tests that the visibility and playhead trackers request their stat URLs from a local HTTP server
 * only once their thresholds are met. Each test puts stats in an AdData, builds a tracker from it
 * and feeds it positions or playhead values. It then polls the server for requests under /stat/
 * with the stat's name. The tracked view is 100x100, and the height of its parent decides how much
 * of it lies inside. The server is cleared before and after each test, so request counts start
 * from nothing.
 */
package com.my.target;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VisibilityTrackerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FrameLayout parent = new FrameLayout(context);
    private final View view = new View(context);
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        server.forget();
        // Every stat URL in these tests sits under /stat/, so this one route answers all of them
        // with an empty GIF body.
        server.serve("/stat/", "image/gif", new byte[0]);
        // The view needs a parent so that show() can limit the part of it that lies inside the
        // parent's bounds.
        parent.addView(view);
    }

    @After
    public void tearDown() {
        server.forget();
    }

    private String url(String name) {
        return server.url() + "/stat/" + name;
    }

    /** Lays the view out 100x100 in a parent that shows the given share of it. */
    private void show(int percent) {
        // The parent's height equals percent while the view stays 100 tall, so show(50) leaves 50
        // of the view's 100 rows inside the parent and show(10) leaves 10.
        parent.layout(0, 0, 100, percent);
        view.layout(0, 0, 100, 100);
    }

    private List<StandInServer.Request> hits(String name, int expected) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 s in all, and stops early once expected requests
        // have arrived. The full list is returned afterwards, so any extra requests still fail an
        // exact count.
        for (int i = 0; i < 100 && server.requests("/stat/" + name).size() < expected; i++) {
            Thread.sleep(50);
        }
        return server.requests("/stat/" + name);
    }

    @Test
    public void instantStatFiresAtHalfVisibleAndDurationStatOnlyAfterAnUnbrokenRun() throws Exception {
        AdData data = new AdData();
        // The two instant stats differ only in threshold, 50 and 60 percent, so they show where
        // the cut-off falls.
        data.addStat(new InstantStat("viewabilityValue", url("half"), 0, 50, true));
        data.addStat(new InstantStat("viewabilityValue", url("most"), 0, 60, true));
        // The duration stat needs 50 percent visibility held over 2 position units without a
        // break.
        DurationStat run = new DurationStat("viewabilityDuration", url("run"), 50, 2);
        data.addStat(run);
        VisibilityTracker tracker = VisibilityTracker.create(data);
        tracker.setView(view);

        show(50);
        tracker.onPositionChanged(0);
        show(10);
        // The drop to 10 percent at position 1 breaks the run that began at 0, so the start resets
        // to -1.
        tracker.onPositionChanged(1);
        assertEquals(-1, run.getStartPosition(), 0);
        show(50);
        tracker.onPositionChanged(2);
        tracker.onPositionChanged(3);
        // After a full view at 2 and 3, the run restarts at 2. Position 4 completes the 2 units,
        // so "run" fires once. "half" fires once even though 50 percent is reached twice, and
        // "most" never fires because visibility never goes above 50.
        assertEquals(2, run.getStartPosition(), 0);
        tracker.onPositionChanged(4);

        assertEquals(1, hits("run", 1).size());
        assertEquals(1, hits("half", 1).size());
        assertEquals(0, server.requests("/stat/most").size());
    }

    @Test
    public void playheadTrackerResetsOnSeekAndOnRewind() throws Exception {
        AdData data = new AdData();
        // Needs 50 percent visibility over 3 playhead units, and the view is shown in full
        // throughout.
        ProgressStat progress = new ProgressStat("viewabilityDuration", url("progress"), 50, 3, 0, 0);
        data.addStat(progress);
        ProgressStatTracker tracker = ProgressStatTracker.newTracker(data);
        tracker.setView(view);
        show(100);

        tracker.trackPlayhead(0);
        tracker.trackPlayhead(10);
        // The jump from 0 to 10 counts as a seek, so the run restarts at 10 rather than counting
        // the 10 units.
        assertEquals(10, progress.getStartPosition(), 0);
        tracker.trackPlayhead(5);
        // Going back to 5 restarts the run at 5. The steps 6, 7 and 8 then add up to 3 units, so
        // the stat fires once at 8.
        assertEquals(5, progress.getStartPosition(), 0);
        tracker.trackPlayhead(6);
        tracker.trackPlayhead(7);
        tracker.trackPlayhead(8);
        assertEquals(1, hits("progress", 1).size());
    }

    @Test
    public void timerStatFiresEveryIntervalWithThePlayheadInItsUrl() throws Exception {
        AdData data = new AdData();
        // Timer firing at 5 and then every 10 over a duration of 30, so the playhead goes to 5, 15
        // and 25. The [CONTENTPLAYHEAD] macro in the URL is expected to be replaced by the
        // playhead value.
        data.addStat(new PlayheadTimerStat("playheadTimerValue", url("timer") + "?t=[CONTENTPLAYHEAD]", 5, 0, 10));
        data.addStat(new PlayheadReachedStat("playheadReachedValue", url("reached"), 3));
        PlayheadStatTracker tracker = PlayheadStatTracker.newTracker(data);
        // Each playhead value is sent twice, and the test expects a repeat neither to fire the
        // timer again nor to fire the reached stat again.
        for (int t = 0; t <= 25; t++) {
            tracker.trackPlayhead(t, 30, context);
            tracker.trackPlayhead(t, 30, context);
        }

        List<String> queries = new ArrayList<>();
        for (StandInServer.Request request : hits("timer", 3)) {
            queries.add(request.query);
        }
        assertEquals(List.of("t=5", "t=15", "t=25"), queries);
        assertEquals(1, server.requests("/stat/reached").size());
    }
}
