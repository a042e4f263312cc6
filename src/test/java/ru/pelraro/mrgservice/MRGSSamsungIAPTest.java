/*
 * Runs Samsung IAP flows through BillingTestSupport, with the store enabled in test operation mode
 * through the "MRGSSamsungSDK" bundle in the SDK params. The cases are an unpaid store failing
 * without a receipt check, and a paid purchase that is checked and then consumed. A restore of two
 * owned consumables must complete and consume both, with a second restore delivering nothing. Each
 * test begins with callback 1 as the product load.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MRGSSamsungIAPTest {
    private BillingTestSupport game;

    @Before
    public void start() throws Exception {
        Bundle samsung = new Bundle();
        // Both settings are strings, and operationMode "test" must turn into OPERATION_MODE_TEST
        // on IapHelper.
        samsung.putString("enabled", "true");
        samsung.putString("operationMode", "test");
        Bundle sdkParams = new Bundle();
        sdkParams.putBundle("MRGSSamsungSDK", samsung);
        game = new BillingTestSupport("samsung", sdkParams);
        // Even an empty request list loads the store's four products, in the order asserted.
        MRGSBilling.instance().getProductsInfoWithTypes(new ArrayList<>());
        assertEquals("load gems_small gems_large starter_pack vip_month", game.awaitHeard(1));
        assertEquals(HelperDefine.OperationMode.OPERATION_MODE_TEST, IapHelper.operationMode());
    }

    @After
    public void stop() throws Exception {
        IapHelper.setPaidForTests(false);
        BillingTestSupport.stop();
    }

    @Test
    public void purchaseAgainstTheUnpaidStoreFails() throws Exception {
        MRGSBilling.instance().buyItem("gems_small");
        assertTrue(game.awaitHeard(2).startsWith("fail gems_small "));
        assertTrue(game.receipts.received().isEmpty());
    }

    @Test
    public void paidPurchaseIsCheckedByTheServerCompletedAndConsumed() throws Exception {
        IapHelper.setPaidForTests(true);
        game.receipts.setPaidForTests(true);
        // The type is "cons" and the payload "chest-7". The posted check must name the billing as
        // "samsung" and carry the SKU under product.productIdentifier.
        MRGSBilling.instance().buyItem("gems_small", "cons", "chest-7");

        String complete = game.awaitHeard(2);
        JSONObject post = game.receipts.received().get(0).getJSONObject("POST");
        assertEquals("samsung", post.getString("billing"));
        assertEquals("gems_small", post.getJSONObject("product").getString("productIdentifier"));
        JSONObject answer = new JSONObject(complete.substring("complete gems_small ".length()));
        assertEquals(post.getString("transactionId"), answer.getString("transactionId"));
        AtomicReference<List<OwnedProductVo>> owned = new AtomicReference<>();
        // The owned list comes back through a callback, so the test waits until it is set. An
        // empty list means the purchase was consumed.
        IapHelper.getInstance(null).getOwnedList("all", (error, list) -> owned.set(list));
        BillingTestSupport.await(() -> owned.get() != null);
        assertTrue(owned.get().isEmpty());
    }

    @Test
    public void restoreOfTwoOwnedConsumablesConsumesBoth() throws Exception {
        IapHelper.setPaidForTests(true);
        // The receipt server is unpaid, so both checks fail and both purchases stay owned.
        MRGSBilling.instance().buyItem("gems_small");
        assertTrue(game.awaitHeard(2).startsWith("fail gems_small "));
        MRGSBilling.instance().buyItem("gems_large");
        assertTrue("the check fails, so both stay owned", game.awaitHeard(3).startsWith("fail gems_large "));

        game.receipts.setPaidForTests(true);
        MRGSBilling.instance().restoreTransaction();
        // Restore completes the two in this order, gems_small and then gems_large, as callbacks 4
        // and 5.
        assertTrue(game.awaitHeard(4).startsWith("complete gems_small "));
        assertTrue(game.awaitHeard(5).startsWith("complete gems_large "));

        MRGSBilling.instance().restoreTransaction();
        // A fixed wait of about 0.5 s, because the test expects nothing to arrive and a condition
        // would have nothing to wait for.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals("the second restore delivers nothing", 5, game.heard.size());
        // 4 checks in all: the two failed buys and the two restored purchases. The second restore
        // adds none.
        assertEquals("two checks of the buys, two of the restore", 4, game.receipts.received().size());
    }
}
