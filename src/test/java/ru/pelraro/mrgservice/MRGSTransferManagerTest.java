/*
 * Checks the transfer manager's round trip. A request map with GET, POST and SENDING_PARAMS
 * sections goes into the sending buffer and is posted to the game-services server. The answer, or
 * a failure, then goes to the delegate registered for the request's GET action. One delegate
 * serves both "check" and "unanswered" and stores its arguments in heard. The server answers only
 * the actions given a handler through answer().
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import stubs.GameServicesStandIn;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MRGSTransferManagerTest {
    private GameServicesStandIn server;
    /**
     * The array's length tells the callbacks apart: 2 for uploadFinished and 3 for uploadFailed.
     */
    private final AtomicReference<Object[]> heard = new AtomicReference<>();

    @Before
    public void start() throws Exception {
        server = GameServicesStandIn.start();
        MRGService.service(RuntimeEnvironment.getApplication(), "app", new Bundle(), new Bundle());
        MRGSTransferManager.MRGSTransferManagerDelegate delegate = new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String response, MRGSMap sendingParams) {
                heard.set(new Object[]{response, sendingParams});
            }

            @Override
            public void uploadFailed(MRGSMap params, String error, MRGSMap sendingParams) {
                heard.set(new Object[]{params, error, sendingParams});
            }
        };
        MRGService.instance().registerTransferManagerDelegate("check", delegate);
        MRGService.instance().registerTransferManagerDelegate("unanswered", delegate);
    }

    @After
    public void stop() throws Exception {
        StandInServer.start().forget();
    }

    /**
     * The SENDING_PARAMS entries, advertisingid and SEND_NOW, are expected back in sendingParams
     * with their types kept, but not to be posted.
     */
    private MRGSMap request(String action) {
        return new MRGSMap()
                .addObject("GET", new MRGSMap().addObject("action", action))
                .addObject("POST", new MRGSMap().addObject("sku", "gold"))
                .addObject("SENDING_PARAMS", new MRGSMap().addObject("advertisingid", 1).addObject("SEND_NOW", true));
    }

    private Object[] awaitAnswer() throws Exception {
        // Uses BillingTestSupport.await, so main-looper tasks run while the test waits for either
        // callback.
        BillingTestSupport.await(() -> heard.get() != null);
        return heard.get();
    }

    @Test
    public void answerReachesTheActionsDelegateWithLocalParamsKept() throws Exception {
        // The handler echoes the posted sku back as JSON, which shows the POST section reached the
        // server.
        server.answer("check", request -> "{\"sku\":\"" + request.optJSONObject("POST").optString("sku") + "\"}");
        MRGSTransferManager.addToSendingBuffer(request("check"));

        Object[] answer = awaitAnswer();
        assertEquals("{\"sku\":\"gold\"}", answer[0]);
        MRGSMap sent = (MRGSMap) answer[1];
        assertEquals(Integer.valueOf(1), sent.getFromPath(new String[]{"SENDING_PARAMS", "advertisingid"}));
        assertEquals(Boolean.TRUE, sent.getFromPath(new String[]{"SENDING_PARAMS", "SEND_NOW"}));
        JSONObject posted = server.received("check").get(0);
        // The body the server received has no SENDING_PARAMS, so that section is removed before
        // posting.
        assertFalse(posted.has("SENDING_PARAMS"));
    }

    @Test
    public void failureGivesTheRequestUnderParams() throws Exception {
        // No handler is set for "unanswered", so the delegate's uploadFailed must fire.
        MRGSMap request = request("unanswered");
        MRGSTransferManager.addToSendingBuffer(request);

        Object[] answer = awaitAnswer();
        assertEquals(3, answer.length);
        // The failure wraps the original request under "params" and also gives it back as
        // sendingParams. The error text only has to be non-null.
        assertEquals(request, ((MRGSMap) answer[0]).valueForKey("params"));
        assertNotNull(answer[1]);
        assertEquals(request, answer[2]);
    }
}
