/*
 * Queues one metric for the game-services server. The four game values and the current Unix time
 * in seconds form the POST body, and the sending params carry the SEND_NOW flag.
 */
package ru.pelraro.mrgservice;

/** Game metrics, each sent to the game-services server under the action "metrics". */
public class MRGSMetrics {
    private MRGSMetrics() {
    }

    public static void addMetric(int section, int index, int result, int cost) {
        MRGSMap post = new MRGSMap()
                .addObject("section", section)
                .addObject("index", index)
                .addObject("result", result)
                .addObject("cost", cost)
                .addObject("time", MRGS.timeUnix());
        MRGSTransferManager.addToSendingBuffer(new MRGSMap()
                .addObject("GET", new MRGSMap().addObject("action", "metrics"))
                .addObject("POST", post)
                .addObject("SENDING_PARAMS", new MRGSMap().addObject("SEND_NOW", true)));
    }
}
