/*
 * Checks that the tracker's purchase handler sends a single event to the collector for a purchase
 * whose SKU the store serves. The event must carry that SKU's price and currency, and an unknown
 * SKU must send nothing. The store is InAppBillingService, bound through Robolectric, and
 * MRGService.service starts the service that owns MRGSMyTracker. The work moves between the
 * background executor and the main looper, so the test runs both in turn before it reads the
 * /tracker requests.
 */
package com.my.tracker.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.android.vending.billing.InAppBillingService;
import com.my.tracker.core.async.BackgroundExecutor;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ru.pelraro.mrgservice.MRGSMyTracker;
import ru.pelraro.mrgservice.MRGService;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseHandlerTest {

    @After
    public void tearDown() throws Exception {
        // Clears what the shared server has recorded, so that no later test sees this test's
        // requests.
        StandInServer.start().forget();
    }

    @Test
    public void purchaseIsTrackedWithThePriceOfTheStoreServedSkuOnly() throws Exception {
        StandInServer collector = StandInServer.start();
        collector.forget();
        collector.serve("/tracker", "application/json", new byte[0]);
        Application app = RuntimeEnvironment.getApplication();
        // Any bind to the store's action and package resolves to the binder of a Robolectric-built
        // InAppBillingService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(InAppBillingService.BIND_ACTION).setPackage(InAppBillingService.STORE_PACKAGE),
                new ComponentName(InAppBillingService.STORE_PACKAGE, InAppBillingService.class.getName()),
                Robolectric.setupService(InAppBillingService.class).onBind(null));
        MRGService.service(app, "game", new Bundle(), new Bundle());

        // Hands over two purchases, one for a SKU the store serves and one for "no_such_sku".
        MRGSMyTracker.getInstance().getPurchaseHandler().handlePurchases(0, Arrays.<Object>asList(
                new Purchase("{\"productId\":\"gems_small\",\"orderId\":\"order-1\"}", "sig-1"),
                new Purchase("{\"productId\":\"no_such_sku\",\"orderId\":\"order-2\"}", "sig-2")));
        // The background queue and the main looper are drained in turn, so that work each side
        // posts to the other gets to run before the requests are read.
        drain();
        ShadowLooper.idleMainLooper();
        drain();
        drain();

        List<StandInServer.Request> events = collector.requests("/tracker");
        assertEquals(1, events.size());
        JSONObject event = new JSONObject(events.get(0).text());
        assertEquals("gems_small", event.getString("productId"));
        // The price is 0.99 USD, compared with a tolerance of 1e-9 because the value is a double.
        assertEquals(0.99, event.getDouble("price"), 1e-9);
        assertEquals("USD", event.getString("currency"));
        assertEquals("order-1", event.getString("orderId"));
    }

    private static void drain() throws InterruptedException {
        // Returns once a task queued now has run, and fails the test after 10 s.
        CountDownLatch done = new CountDownLatch(1);
        BackgroundExecutor.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
