/*
 * Starts the service with a chosen billing store ("google" or "samsung") and records each callback
 * of the game's billing delegate as a short string in heard. It also sets up a receipt-check
 * server, a tracking server, the current user and a started activity. Tests call MRGSBilling and
 * then wait with awaitHeard(n) for the n-th callback. stop() clears the server and the current
 * user between tests.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.BankCheckReceiptStandIn;
import stubs.GameServicesStandIn;
import stubs.StandInServer;

/** Starts the service with a store as the game does, and records what the game's billing delegate hears. */
class BillingTestSupport implements MRGSBillingDelegate {
    /**
     * Entries take the forms "load sku...", "pending sku", "complete sku answer" and "fail sku
     * answer", in the order the callbacks come.
     */
    final List<String> heard = new ArrayList<>();
    final BankCheckReceiptStandIn receipts;
    final StandInServer server;

    /** Fresh stores (unpaid), server, current user "user-1" and a started activity. */
    BillingTestSupport(String billing, Bundle sdkParams) throws Exception {
        // Each store keeps its instance in a static field, "instance" for Samsung and "self" for
        // Google. Nulling them makes every test build a new store.
        for (Class<?> store : new Class<?>[]{MRGSGoogleBillingV2.class, MRGSSamsungIAP.class}) {
            java.lang.reflect.Field self = store.getDeclaredField(store == MRGSSamsungIAP.class ? "instance" : "self");
            self.setAccessible(true);
            self.set(null, null);
        }
        // Both stores start unpaid, so purchases fail unless a test turns paid on.
        BillingClient.setPaidForTests(false);
        IapHelper.setPaidForTests(false);
        receipts = BankCheckReceiptStandIn.on(GameServicesStandIn.start());
        server = StandInServer.start();
        server.serve("/tracker", "application/json", new byte[0]);
        // The user is set before the service starts, and the delegate is set after it.
        MRGSUsers.instance().setCurrentUserId("user-1");
        Bundle options = new Bundle();
        options.putString("billing", billing);
        MRGService.service(RuntimeEnvironment.getApplication(), "game", options, sdkParams);
        MRGSBilling.instance().setDelegate(this);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Starts the service with a real activity. Idling then runs the startup work posted to the
        // main thread.
        MRGService.instance().onStart(activity);
        ShadowLooper.idleMainLooper();
    }

    static void stop() throws Exception {
        StandInServer.start().forget();
        MRGSUsers.instance().setCurrentUserId(null);
    }

    /** Runs main-thread work until the condition holds (10 s at most). */
    static void await(Callable<Boolean> condition) throws Exception {
        // Up to 200 passes of 50 ms, about 10 s in all. Each pass runs pending main-looper tasks,
        // so callbacks posted there can arrive.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The condition is checked once more, so a timeout fails the test here.
        assertTrue(condition.call());
    }

    /** Waits for the n-th thing the delegate hears and gives it. */
    String awaitHeard(int n) throws Exception {
        await(() -> heard.size() >= n);
        // n counts from 1, so awaitHeard(1) gives the first entry.
        return heard.get(n - 1);
    }

    @Override
    public synchronized void loadProductsDidFinished(MRGSBilling billing, ArrayList<MRGSPurchaseItem> items) {
        StringBuilder skus = new StringBuilder("load");
        for (MRGSPurchaseItem item : items) {
            skus.append(' ').append(item.sku);
        }
        heard.add(skus.toString());
    }

    @Override
    public synchronized void purchaseIsPending(MRGSBilling billing, MRGSPurchaseItem item) {
        heard.add("pending " + item.sku);
    }

    @Override
    public synchronized void purchaseComplete(MRGSBilling billing, MRGSPurchaseItem item, String answer) {
        heard.add("complete " + item.sku + " " + answer);
    }

    @Override
    public synchronized void purchaseFail(MRGSBilling billing, MRGSPurchaseItem item, String answer) {
        // A failure can arrive without an item, and then it is recorded as "fail null answer".
        heard.add("fail " + (item == null ? null : item.sku) + " " + answer);
    }
}
