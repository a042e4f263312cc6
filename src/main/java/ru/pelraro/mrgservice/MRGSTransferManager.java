/*
 * Queues each request on a single daemon thread, so sends run one at a time in the order they were
 * added, and a slow request delays the ones behind it. For each request, send looks up the
 * delegate by action, posts over HTTP and then passes the outcome to the main thread. A request
 * with no delegate only has its outcome logged.
 */
package ru.pelraro.mrgservice;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

/**
 * Sends requests {GET, POST, SENDING_PARAMS} to the game-services server (setting mrgs.server.url)
 * as the JSON object {"GET": ..., "POST": ...}, one after another off the main thread. SENDING_PARAMS
 * stay local. The answer goes, on the main thread, to the delegate registered on MRGService for the
 * request's GET.action: uploadFinished(body, request), or uploadFailed({"params": request}, error,
 * request) when the server cannot be reached or answers with an error status.
 */
public class MRGSTransferManager {

    public interface MRGSTransferManagerDelegate {
        void uploadFinished(String response, MRGSMap sendingParams);

        void uploadFailed(MRGSMap params, String error, MRGSMap sendingParams);
    }

    /**
     * Limits both the connect wait and each read wait.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * One thread means at most one request is in flight; being a daemon, it does not keep the JVM
     * alive.
     */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "MRGSTransferManager");
        thread.setDaemon(true);
        return thread;
    });

    private MRGSTransferManager() {
    }

    /**
     * Returns at once; the request is sent later, on the sender thread.
     */
    public static void addToSendingBuffer(final MRGSMap request) {
        sender.execute(() -> send(request));
    }

    public static void addToSendingBuffer(MRGSRequest.BankCheckReceipt request) {
        addToSendingBuffer(request.build());
    }

    private static void send(final MRGSMap request) {
        // If GET.action is absent and this is null, getTransferManagerDelegate returns null, and
        // the outcome is only logged.
        final String action = (String) request.getFromPath(new String[]{"GET", "action"});
        // Looked up before sending, so a delegate registered while the request is in flight is not
        // used for it.
        final MRGSTransferManagerDelegate delegate = MRGService.instance().getTransferManagerDelegate(action);
        String body = null;
        String error;
        try {
            body = post(request);
            error = null;
        } catch (IOException e) {
            error = e.toString();
        }
        if (delegate == null) {
            MRGSLog.v("MRGSTransferManager " + action + (error == null ? " sent" : " failed: " + error));
            return;
        }
        // Copied into final locals so that the lambda can capture them.
        final String answer = body;
        final String failure = error;
        MRGSThreadUtil.invokeInUiThread(() -> {
            if (failure == null) {
                delegate.uploadFinished(answer, request);
            } else {
                delegate.uploadFailed(new MRGSMap().addObject("params", request), failure, request);
            }
        });
    }

    private static String post(MRGSMap request) throws IOException {
        MRGSMap message = new MRGSMap();
        message.put("GET", request.get("GET"));
        message.put("POST", request.get("POST"));
        byte[] data = message.asJsonString().getBytes(StandardCharsets.UTF_8);

        // The URL is read from settings on each send, so a system property set at run time takes
        // effect for the next request.
        HttpURLConnection connection = (HttpURLConnection) new URL(MRGSSettings.get("mrgs.server.url")).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            int status = connection.getResponseCode();
            // Example: a 404 becomes IOException("HTTP 404"), and the delegate gets
            // "java.io.IOException: HTTP 404" as its error.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status);
            }
            return MRGSStreamUtils.streamToString(connection.getInputStream());
        } finally {
            // Runs after success, error status or failure alike.
            connection.disconnect();
        }
    }
}
