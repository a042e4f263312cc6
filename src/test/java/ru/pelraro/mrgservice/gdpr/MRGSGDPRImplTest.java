/*
 * Checks the consent dialog that MRGSGDPRImpl shows: a fragment tagged "MRGSGDPR" whose first
 * child is a WebView loaded with the page in the requested language. Choices on the page arrive as
 * URLs through the WebViewClient's shouldOverrideUrlLoading, and a back press cancels. Each result
 * sent to the ResultReceiver is recorded in order as "accepted", "accepted with advertising" or
 * "canceled".
 */
package ru.pelraro.mrgservice.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MRGSGDPRImplTest {
    private final List<String> results = new ArrayList<>();
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle data) {
            // RESULT_OK reads as accepted and any other code as canceled. " with advertising" is
            // added when the ADVERTISING_ACCEPT_RESULT flag in the data is true.
            results.add((resultCode == Activity.RESULT_OK ? "accepted" : "canceled")
                    + (data.getBoolean("ADVERTISING_ACCEPT_RESULT") ? " with advertising" : ""));
        }
    };

    private MRGSGDPRActivity show(String language) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGSGDPRImpl.showGDPR(activity, language, receiver);
        // Idling the main looper lets the fragment be added before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (MRGSGDPRActivity) activity.getFragmentManager().findFragmentByTag("MRGSGDPR");
    }

    private static WebView webView(MRGSGDPRActivity dialog) {
        return (WebView) ((ViewGroup) dialog.getView()).getChildAt(0);
    }

    private static String page(MRGSGDPRActivity dialog) {
        // Returns the HTML passed in the last loadDataWithBaseURL call.
        return shadowOf(webView(dialog)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void showsThePageInTheGivenLanguageOrInEnglish() {
        String russian = page(show("ru"));
        assertTrue(russian.contains("<h1>Ваши данные</h1>"));
        assertTrue(russian.contains(">Принять</button>"));
        // No "$GDPR_" placeholder may be left unreplaced in the page.
        assertFalse(russian.contains("$GDPR_"));

        // An unknown language code falls back to the English page.
        assertTrue(page(show("xx")).contains("<h1>Your data</h1>"));
    }

    @Test
    public void reportsAcceptWithOrWithoutAdvertisingAndCancel() {
        MRGSGDPRActivity dialog = show("en");
        // checkboxAgree together with checkboxContact reports acceptance with advertising, and
        // checkboxAgree alone reports plain acceptance.
        shadowOf(webView(dialog)).getWebViewClient().shouldOverrideUrlLoading(webView(dialog), "about:blank?checkboxAgree&checkboxContact");
        dialog = show("en");
        shadowOf(webView(dialog)).getWebViewClient().shouldOverrideUrlLoading(webView(dialog), "about:blank?checkboxAgree");
        show("en").getDialog().onBackPressed();

        assertEquals(List.of("accepted with advertising", "accepted", "canceled"), results);
    }

    @Test
    public void argumentsWithoutAReceiverOrAPageCancelOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With no receiver, nothing is reported for this call.
        MRGSGDPRImpl.showGDPR(activity, "en", null);
        MRGSGDPRActivity.Builder withoutPage = new MRGSGDPRActivity.Builder();
        withoutPage.setResultReceiver(receiver);
        // A builder without a page reports a single cancel to its receiver, and no dialog fragment
        // is left behind.
        MRGSGDPRActivity.showGDPR(activity, withoutPage);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("canceled"), results);
        assertNull(activity.getFragmentManager().findFragmentByTag("MRGSGDPR"));
    }
}
