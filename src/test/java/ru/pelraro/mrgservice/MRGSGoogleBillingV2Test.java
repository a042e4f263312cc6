/*
 * Runs Google billing flows through BillingTestSupport. The cases are failures without a user or
 * against an unpaid store, and a consumable checked by the receipt server, consumed and tracked.
 * Also covered are a non-consumable that is acknowledged and then reported as already bought, and
 * a failed check that a restore recovers. Every test begins with the product list loaded as
 * callback 1, so later callbacks are counted from 2. Paid flags on BillingClient and on the
 * receipt server decide whether buying and checking succeed.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Pair;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.BankCheckReceiptStandIn;

@RunWith(RobolectricTestRunner.class)
public class MRGSGoogleBillingV2Test {
    private BillingTestSupport game;

    @Before
    public void start() throws Exception {
        game = new BillingTestSupport("google", new Bundle());
        // Three SKUs are asked for, but "no_such_sku" is missing from the loaded list because the
        // store does not serve it.
        MRGSBilling.instance().getProductsInfoWithTypes(new ArrayList<>(Arrays.asList(
                new Pair<>("gems_small", "cons"), new Pair<>("starter_pack", "noncons"), new Pair<>("no_such_sku", "cons"))));
        assertEquals("load gems_small starter_pack", game.awaitHeard(1));
    }

    @After
    public void stop() throws Exception {
        BillingClient.setPaidForTests(false);
        BillingTestSupport.stop();
    }

    private List<Purchase> owned() throws Exception {
        // Reads the private billingClient of the store by reflection and lists the in-app
        // purchases the store still holds. An empty list means a consumable was consumed.
        Field client = MRGSGoogleBillingV2.class.getDeclaredField("billingClient");
        client.setAccessible(true);
        return ((BillingClient) client.get(MRGSGoogleBillingV2.instance())).queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
    }

    @Test
    public void purchaseFailsWithoutUserAndAgainstTheUnpaidStore() throws Exception {
        // Without a current user, buying fails with an MRGS message before the store is involved.
        MRGSUsers.instance().setCurrentUserId(null);
        MRGSBilling.instance().buyItem("gems_small");
        assertEquals("fail gems_small [MRGS] BuyItem: current user is unknown! Payment is not available!", game.awaitHeard(2));

        MRGSUsers.instance().setCurrentUserId("user-1");
        MRGSBilling.instance().buyItem("gems_small");
        // With a user but an unpaid store, the failure carries a "[User]" prefix and no receipt
        // check is sent.
        assertTrue(game.awaitHeard(3).startsWith("fail gems_small [User]"));
        assertTrue(game.receipts.received().isEmpty());
    }

    @Test
    public void paidConsumableIsCheckedByTheServerConsumedCompletedAndTracked() throws Exception {
        BillingClient.setPaidForTests(true);
        game.receipts.setPaidForTests(true);
        // The type is null and the payload is "chest-7". The check must carry the SKU as the GET
        // parameter sq, the user id, and the payload as developerPayload.
        MRGSBilling.instance().buyItem("gems_small", null, "chest-7");

        String complete = game.awaitHeard(2);
        JSONObject check = game.receipts.received().get(0);
        JSONObject post = check.getJSONObject("POST");
        assertEquals("gems_small", check.getJSONObject("GET").getString("sq"));
        assertEquals("user-1", post.getString("userId"));
        assertEquals("chest-7", post.getString("developerPayload"));
        // The text after "complete gems_small " is the JSON answer, and its transactionId must
        // match the one posted to the check.
        JSONObject answer = new JSONObject(complete.substring("complete gems_small ".length()));
        assertEquals(post.getString("transactionId"), answer.getString("transactionId"));
        assertTrue(owned().isEmpty());
        // The tracking event naming the SKU is sent later, so this waits for it.
        BillingTestSupport.await(() -> game.server.requests("/tracker").stream().anyMatch(r -> r.text().contains("gems_small")));
    }

    @Test
    public void nonConsumableIsAcknowledgedAndItsSecondDeliveryIsAlreadyBought() throws Exception {
        BillingClient.setPaidForTests(true);
        game.receipts.setPaidForTests(true);
        MRGSBilling.instance().buyItem("starter_pack");
        assertTrue(game.awaitHeard(2).startsWith("complete starter_pack {"));
        // A non-consumable stays owned but must be acknowledged.
        assertTrue(owned().get(0).isAcknowledged());

        MRGSBilling.instance().restoreTransaction();
        // The restore sees the same purchase again and reports it as already bought without a
        // second check, so only 1 receipt is received.
        assertEquals("complete starter_pack [MRGS] Item already bought", game.awaitHeard(3));
        assertEquals(1, game.receipts.received().size());
    }

    @Test
    public void failedCheckSendsThePayLogAndRestoreChecksTheOwnedPurchaseAgain() throws Exception {
        BillingClient.setPaidForTests(true);
        // The receipt server is still unpaid, so the check fails with "[SrvAns]". A pay log
        // holding PAY_LOG and that tag must then reach /mrgs.
        MRGSBilling.instance().buyItem("gems_small");
        String fail = game.awaitHeard(2);
        assertTrue(fail.startsWith("fail gems_small [SrvAns]"));
        BillingTestSupport.await(() -> game.server.requests("/mrgs").stream()
                .anyMatch(r -> r.text().contains(BankCheckReceiptStandIn.PAY_LOG) && r.text().contains("[SrvAns]")));
        // After the failed check the purchase is not consumed and stays owned.
        assertEquals(1, owned().size());

        game.receipts.setPaidForTests(true);
        MRGSBilling.instance().restoreTransaction();
        // The restore checks the owned purchase a second time, now with success, and consumes it,
        // which gives 2 receipts and an empty owned list.
        assertTrue(game.awaitHeard(3).startsWith("complete gems_small {"));
        assertEquals(2, game.receipts.received().size());
        assertTrue(owned().isEmpty());
    }
}
