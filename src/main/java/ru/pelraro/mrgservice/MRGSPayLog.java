package ru.pelraro.mrgservice;

/**
 * The trail of the current purchase: cleared on success, sent to the game-services server under
 * the action "paylog" on failure.
 */
class MRGSPayLog {
    private static final MRGSPayLog instance = new MRGSPayLog();

    private final MRGSList lines = new MRGSList();

    private MRGSPayLog() {
    }

    static MRGSPayLog instance() {
        return instance;
    }

    static void log(String tag, String message) {
        MRGSLog.v(tag + ": " + message);
        synchronized (instance) {
            instance.lines.add(MRGS.timeUnix() + " " + tag + ": " + message);
        }
    }

    static void log(String tag, String message, MRGSPurchaseItem item) {
        log(tag, item == null ? message : message + " (sku " + item.sku + ")");
    }

    synchronized void clear() {
        lines.clear();
    }

    /** Sends the trail with the reason and starts a new one. */
    void sendToServer(String reason) {
        MRGSList trail = new MRGSList();
        synchronized (this) {
            trail.addAll(lines);
            lines.clear();
        }
        MRGSMap post = new MRGSMap().addObject("reason", reason).addObject("log", trail)
                .addObject("userId", MRGSUsers.instance().getCurrentUserId());
        MRGSTransferManager.addToSendingBuffer(new MRGSMap()
                .addObject("GET", new MRGSMap().addObject("action", "paylog"))
                .addObject("POST", post)
                .addObject("SENDING_PARAMS", new MRGSMap().addObject("SEND_NOW", true)));
    }
}
