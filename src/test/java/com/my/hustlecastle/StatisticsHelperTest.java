/*
 * Checks that StatisticsHelper.sendMyTrackerEvent delivers a tracker event to the /tracker path of
 * StandInServer. The event must carry its parameters split into a JSON object and the device's
 * last known location. The test grants location permissions and simulates a GPS fix before
 * MRGService starts, then waits on BackgroundExecutor before reading what the server received.
 */
package com.my.hustlecastle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.my.tracker.core.async.BackgroundExecutor;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mrgservice.MRGService;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StatisticsHelperTest {

    @After
    public void tearDown() throws Exception {
        // Drops the requests recorded on the shared server, so a later test that counts /tracker
        // requests starts empty.
        StandInServer.start().forget();
    }

    @Test
    public void trackerEventReachesTheCollectorWithBothParamsAndTheLastLocation() throws Exception {
        StandInServer collector = StandInServer.start();
        collector.forget();
        collector.serve("/tracker", "application/json", new byte[0]);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        MRGService.service(app, "game", new Bundle(), new Bundle());

        // The parameter string is split on semicolons into key=value pairs, which gives n and mode
        // with the string values 3 and pvp.
        StatisticsHelper.sendMyTrackerEvent("level", "n=3;mode=pvp");
        CountDownLatch sent = new CountDownLatch(1);
        // Queues a task after the event and takes the event as sent once that task has run,
        // relying on the executor to run tasks in the order they were queued.
        BackgroundExecutor.execute(sent::countDown);
        assertTrue(sent.await(10, TimeUnit.SECONDS));

        List<StandInServer.Request> events = collector.requests("/tracker");
        assertEquals(1, events.size());
        JSONObject event = new JSONObject(events.get(0).text());
        assertEquals("level", event.getString("name"));
        assertEquals("3", event.getJSONObject("params").getString("n"));
        assertEquals("pvp", event.getJSONObject("params").getString("mode"));
        assertEquals(55.75, event.getJSONObject("location").getDouble("latitude"), 0);
    }
}
