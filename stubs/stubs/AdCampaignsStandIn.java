package stubs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the ad campaigns of the game-services server, on GameServicesStandIn and StandInServer:
 * - action iuas_check_campaign answers {"response": campaign}, with "response_type": "roller" for videos,
 *   from the campaign a caller gave for the asked kind (POST.roller), {"response": {}} when none;
 * - the campaign's content files are served from the bytes a caller gives (content(...) -> their URL);
 * - the show, click and content-error events (iuas_show_campaign, iuas_click_campaign,
 *   iuas_campaign_error) are recorded and answered {}.
 *
 *   AdCampaignsStandIn ads = AdCampaignsStandIn.start();
 *   ads.campaign(false, "{\"id\":\"7\",\"image\":\"" + ads.content("/ads/7.png", "image/png", png) + "\"}");
 *   ads.received("iuas_show_campaign");   // the show events, in order
 */
public final class AdCampaignsStandIn {
    public static final String CHECK = "iuas_check_campaign";
    public static final String SHOW = "iuas_show_campaign";

    private final GameServicesStandIn server;
    private final Map<Boolean, String> campaigns = new ConcurrentHashMap<>();

    private AdCampaignsStandIn(GameServicesStandIn server) {
        this.server = server;
    }

    /** Starts the game-services stand-in with the campaign routes, and no campaign. */
    public static AdCampaignsStandIn start() throws IOException {
        AdCampaignsStandIn ads = new AdCampaignsStandIn(GameServicesStandIn.start());
        ads.server.answer(CHECK, ads::check);
        for (String event : new String[]{SHOW, "iuas_click_campaign", "iuas_campaign_error"}) {
            ads.server.answer(event, request -> "{}");
        }
        return ads;
    }

    /** The campaign (JSON object text) answered to checks for videos (roller) or not; null for none. */
    public void campaign(boolean roller, String campaign) {
        if (campaign == null) {
            campaigns.remove(roller);
        } else {
            campaigns.put(roller, campaign);
        }
    }

    /** Serves the bytes under the path; gives their URL. */
    public String content(String path, String contentType, byte[] body) throws IOException {
        StandInServer server = StandInServer.start();
        server.serve(path, contentType, body);
        return server.url() + path;
    }

    /** The requests of the action received, in order. */
    public List<JSONObject> received(String action) {
        return server.received(action);
    }

    private String check(JSONObject request) {
        JSONObject post = request.optJSONObject("POST");
        boolean roller = post != null && post.optBoolean("roller");
        String campaign = campaigns.get(roller);
        try {
            JSONObject answer = new JSONObject().put("response", campaign == null ? new JSONObject() : new JSONObject(campaign));
            return (roller ? answer.put("response_type", "roller") : answer).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException("campaign is not a JSON object", e);
        }
    }
}
