/*
 * Checks that a saved transaction outlives its MRGSBillingTransactions object. A new instance must
 * find it only for the same order id and user id pair, and the stored file must not contain the
 * order id as plain text. The service is started with Google billing before each test.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MRGSBillingTransactionsTest {

    @Before
    public void startService() {
        Bundle options = new Bundle();
        options.putString("billing", "google");
        MRGService.service(RuntimeEnvironment.getApplication(), "app", options, new Bundle());
    }

    @Test
    public void savedTransactionIsFoundFromItsEncodedFileForItsUserOnly() {
        new MRGSBillingTransactions().saveTransaction("order-1", "user-1");

        MRGSBillingTransactions reread = new MRGSBillingTransactions();
        // A match needs both keys, so order-1 is not found for user-2 and order-2 is not found for
        // user-1.
        assertTrue(reread.isTransactionSent("order-1", "user-1"));
        assertFalse(reread.isTransactionSent("order-1", "user-2"));
        assertFalse(reread.isTransactionSent("order-2", "user-1"));
        byte[] file = MRGSFileManager.readFile(reread.getTransactionsdPath());
        // The file's bytes, read as UTF-8, must not contain "order-1", so the id is stored in an
        // encoded form.
        assertFalse(new String(file, StandardCharsets.UTF_8).contains("order-1"));
    }
}
