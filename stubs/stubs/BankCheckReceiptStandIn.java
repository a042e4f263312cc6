package stubs;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Stands in for the purchase check of the game-services server (action BankCheckReceipt), a route of
 * GameServicesStandIn. Like every billing stand-in it answers unpaid: {"action", "sq", "errorText"}.
 * Only tests may switch it to paid (setPaidForTests): then it answers {"action", "sq", "response"},
 * the response naming the checked transaction and product from the request. The pay log (action
 * "paylog") is recorded and answered {}.
 *
 *   BankCheckReceiptStandIn receipts = BankCheckReceiptStandIn.on(GameServicesStandIn.start());
 *   receipts.received();   // the purchase checks, in order
 */
public final class BankCheckReceiptStandIn {
    public static final String ACTION = "BankCheckReceipt";
    public static final String PAY_LOG = "paylog";

    private final GameServicesStandIn server;
    private volatile boolean paid;

    private BankCheckReceiptStandIn(GameServicesStandIn server) {
        this.server = server;
    }

    /** Adds the purchase check and the pay log to the game-services stand-in; it answers unpaid. */
    public static BankCheckReceiptStandIn on(GameServicesStandIn server) {
        BankCheckReceiptStandIn receipts = new BankCheckReceiptStandIn(server);
        server.answer(ACTION, receipts::check);
        server.answer(PAY_LOG, request -> "{}");
        return receipts;
    }

    /** Tests only: purchases pass the check (or fail it again). */
    public void setPaidForTests(boolean paidForTests) {
        paid = paidForTests;
    }

    public List<JSONObject> received() {
        return server.received(ACTION);
    }

    private String check(JSONObject request) {
        JSONObject get = request.optJSONObject("GET");
        JSONObject post = request.optJSONObject("POST");
        String sku = get == null ? "" : get.optString("sq");
        try {
            JSONObject answer = new JSONObject().put("action", ACTION).put("sq", sku);
            if (!paid) {
                return answer.put("errorText", "purchase not verified (the stand-in answers unpaid)").toString();
            }
            String transactionId = post == null ? "" : post.optString("transactionId");
            return answer.put("response", new JSONObject().put("status", "ok")
                    .put("productId", sku).put("transactionId", transactionId)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
