/*
 * Builds the two campaign events the server expects and queues each in MRGSTransferManager's
 * sending buffer with SEND_NOW set. A show event goes out at most once per instance, and a click
 * event goes out on every call. Both carry the campaign id and, when the payload is present, the
 * payload string.
 */
package ru.pelraro.mrgservice.advertising;

import android.app.Activity;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.utils.optional.Optional;

/** Tells the server that a campaign was shown (once per show) and clicked. */
public class MRGSAdvertisingLifeCycle {
    private final MRGSAdvertisingCampaign campaign;
    private final Optional<String> payload;
    /**
     * Set on the first show, so repeated calls on one instance send a single show event; a new
     * instance starts again at false.
     */
    private boolean showSent;

    public MRGSAdvertisingLifeCycle(MRGSAdvertisingCampaign campaign, Optional<String> payload) {
        this.campaign = campaign;
        this.payload = payload;
    }

    public void sendShowCampaignEvent() {
        if (!showSent) {
            showSent = true;
            send("iuas_show_campaign", campaign.getId(), payload);
        }
    }

    public void sendAdvertisingClicked(Activity activity) {
        send("iuas_click_campaign", campaign.getId(), payload);
    }

    static void send(String action, String campaignId, Optional<String> payload) {
        MRGSMap post = new MRGSMap().addObject("campaign_id", campaignId);
        if (payload.isPresent()) {
            post.put("payload", payload.get());
        }
        MRGSTransferManager.addToSendingBuffer(new MRGSMap()
                .addObject("GET", new MRGSMap().addObject("action", action))
                .addObject("POST", post)
                .addObject("SENDING_PARAMS", new MRGSMap().addObject("SEND_NOW", true)));
    }
}
