/*
 * Serves a section whose banner carries a viewabilityDuration stat for 50 percent over a duration
 * of 2. It then lays out a view that its parent clips and feeds VisibilityTracker positions until
 * the stat URL is requested or 20 steps pass, printing the visible percentage along the way.
 */
package com.my.target;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import stubs.StandInServer;

/**
 * Example of a library caller: loads the section of slot 7 from the stand-in ad server, then tracks
 * its banner's view while a video plays until the viewability stat fires.
 * Run: mvn -q test -Dtest=TargetExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class TargetExample {

    @Test
    public void loadAndTrack() throws Exception {
        StandInServer server = StandInServer.start();
        String stat = server.url() + "/stat/viewed";
        // Any request under /stat/ gets an empty GIF reply, so the hit on /stat/viewed is
        // recorded.
        server.serve("/stat/", "image/gif", new byte[0]);
        server.serve("/target/7/", "application/json", ("{\"standard\":{\"banners\":[{\"id\":\"b1\",\"type\":\"html\","
                + "\"source\":\"<p>ad</p>\",\"statistics\":[{\"type\":\"viewabilityDuration\",\"url\":\"" + stat
                + "\",\"percent\":50,\"duration\":2}]}]}}").getBytes(StandardCharsets.UTF_8));

        Context context = RuntimeEnvironment.getApplication();
        AdSection section = SectionLoader.newLoader(new AdConfig("standard", 7, true)).load(context);
        Banner banner = (Banner) section.getBanners().get(0);
        System.out.println("loaded banner " + banner.getId() + " from " + server.requests("/target/7/").get(0).path);

        FrameLayout screen = new FrameLayout(context);
        View view = new View(context);
        screen.addView(view);
        // The parent is 60 pixels tall and the view 100, so 60 of the view's 100 rows lie inside
        // the parent: 60 percent of its area, above the stat's 50 percent.
        screen.layout(0, 0, 100, 60);
        view.layout(0, 0, 100, 100);
        VisibilityTracker tracker = VisibilityTracker.create(banner.getStatHolder());
        tracker.setView(view);
        // Each step passes the loop counter as the position and sleeps 200 ms; the loop ends at
        // the first recorded hit on /stat/viewed or after 20 steps.
        for (int second = 0; server.requests("/stat/viewed").isEmpty() && second < 20; second++) {
            tracker.onPositionChanged(second);
            System.out.println("position " + second + "s, visible " + VisibilityChecker.getVisiblePercent(view) + "%");
            Thread.sleep(200);
        }
        System.out.println("stat hits: " + server.requests("/stat/").size() + " at " + server.requests("/stat/").get(0).path);
        // Clears the recorded requests on the shared server for whatever runs next.
        server.forget();
    }
}
