package stubs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import ru.pelraro.mrgservice.MRGSSettings;

/**
 * Stands in for the game-services server (the target of MRGSTransferManager, setting
 * mrgs.server.url): a route on StandInServer that parses each posted JSON request {"GET": {...,
 * "action": ...}, "POST": {...}}, records it and answers it with the answer registered for its
 * GET.action. An action with no answer gets status 404, a body that is not JSON status 400.
 *
 *   GameServicesStandIn server = GameServicesStandIn.start();   // starts StandInServer, fresh answers
 *   server.answer("BankCheckReceipt", request -> "{\"action\":\"BankCheckReceipt\", ...}");
 *   server.received("BankCheckReceipt");                       // the posted requests, in order
 */
public final class GameServicesStandIn {
    private final Map<String, Function<JSONObject, String>> answers = new ConcurrentHashMap<>();
    private final List<JSONObject> received = new ArrayList<>();

    private GameServicesStandIn() {
    }

    /** Starts the stand-in server and (re)places the game-services route with one that has no answers yet. */
    public static GameServicesStandIn start() throws IOException {
        StandInServer server = StandInServer.start();
        GameServicesStandIn standIn = new GameServicesStandIn();
        server.route(URI.create(MRGSSettings.get("mrgs.server.url")).getPath(), standIn::handle);
        return standIn;
    }

    /** Answers requests of the action with the text the function makes from the posted JSON. */
    public void answer(String action, Function<JSONObject, String> answer) {
        answers.put(action, answer);
    }

    /** The posted requests of the action, in order. */
    public synchronized List<JSONObject> received(String action) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject request : received) {
            JSONObject get = request.optJSONObject("GET");
            if (get != null && action.equals(get.optString("action"))) {
                found.add(request);
            }
        }
        return found;
    }

    private StandInServer.Response handle(StandInServer.Request request) {
        JSONObject json;
        try {
            json = new JSONObject(request.text());
        } catch (JSONException e) {
            return new StandInServer.Response(400, "text/plain", "not JSON".getBytes(StandardCharsets.UTF_8));
        }
        synchronized (this) {
            received.add(json);
        }
        JSONObject get = json.optJSONObject("GET");
        Function<JSONObject, String> answer = get == null ? null : answers.get(get.optString("action"));
        if (answer == null) {
            return new StandInServer.Response(404, "text/plain", "unknown action".getBytes(StandardCharsets.UTF_8));
        }
        return StandInServer.Response.text("application/json", answer.apply(json));
    }
}
