package com.my.hustlecastle;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;

/**
 * Imitates traceroute by running the system ping with TTL 1, 2, ... up to MAX_TTL. The whole
 * report is sent to Unity as one string in SetTracerouteResult.
 */
public class Traceroute {
    //Record data
    private static final String PING = "PING";
    private static final String FROM_PING = "From";
    private static final String EXCEED_PING = "exceed";
    private static final String TIME_PING = "time=";
    private static final String SMALL_FROM_PING = "from";
    private static final String PARENTHESE_OPEN_PING = "(";
    private static final String PARENTHESE_CLOSE_PING = ")";
    private static final String UNREACHABLE_PING = "100%";

    /**
     * In milliseconds, per hop: the timer is restarted before each TTL step.
     */
    private static final int TIMEOUT = 30000;
    private static final int MAX_TTL = 30;

    public static void trace(final String url) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            tracerouteCompleted("ConnectivityManager is null");
            return;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            // Created on the calling thread, so that thread needs a Looper; the timeout runnable
            // runs there, not in the background task.
            Handler timeoutHandler = new Handler();
            new ExecutePingAsyncTask(url, MAX_TTL, timeoutHandler).execute();
        } else {
            tracerouteCompleted("Network not available");
        }
    }

    private static void tracerouteCompleted(final String result) {
        UnityPlayer.UnitySendMessage("MainObject", "SetTracerouteResult", result);
    }

    /**
     * Returns the ip from ping data
     * A prefered ping line must contain request data in this order:
     * 1. FROM_PING constant
     * 2. PARENTHESE_OPEN_PING
     * 3. ip
     * 4. PARENTHESE_CLOSE_PING
     *
     * If such line wasn't found then get the first line
     * with pattern ip: or ip .
     * @param ping String data from ping
     * @return Ip, or null when no host replied (100% packet loss)
     */
    private static String parseIpFromPing(String ping) {
        final String ip;
        if (ping.contains(FROM_PING)) {
            final int fromPingPos = ping.indexOf(FROM_PING);
            String from = ping.substring(fromPingPos + FROM_PING.length() + 1);
            if (from.contains(PARENTHESE_OPEN_PING)) {
                final int parenthesesOpeningIndex = from.indexOf(PARENTHESE_OPEN_PING);
                final int parenthesesClosingIndex = from.indexOf(PARENTHESE_CLOSE_PING);
                ip = from.substring(parenthesesOpeningIndex + 1, parenthesesClosingIndex);
            } else {
                // Without a newline, indexOf gives -1 and substring throws; the exception ends the
                // trace through the catch in doInBackground.
                final int newLine = from.indexOf("\n");
                final String firstFromTheFirstLine = from.substring(0, newLine);
                final int firstSeparatorIndex;
                if (firstFromTheFirstLine.contains(":")) {
                    firstSeparatorIndex = firstFromTheFirstLine.indexOf(":");
                } else {
                    firstSeparatorIndex = firstFromTheFirstLine.indexOf(" ");
                }
                ip = firstFromTheFirstLine.substring(0, firstSeparatorIndex);
            }
        } else if (ping.contains(UNREACHABLE_PING)) {
            // Neither a "From" line nor a reply: the hop sent nothing back, so its ip is unknown.
            ip = null;
        } else {
            // No "From" means the destination itself replied. The first parentheses are then on
            // the "PING host (ip)" header, so this yields the destination ip.
            final int parenthesesOpeningIndex = ping.indexOf(PARENTHESE_OPEN_PING);
            ip = ping.substring(parenthesesOpeningIndex + 1, ping.indexOf(PARENTHESE_CLOSE_PING));
        }
        return ip;
    }

    /**
     * Returns an ip of real request host from the desired string
     * A prefered ping line must contain request data in this order:
     * 1. PING constant
     * 2. PARENTHESE_OPEN_PING
     * 3. ip
     * 4. PARENTHESE_CLOSE_PING
     * Example:
     * PING host (ip) 56(84) bytes of data
     *
     * @param ping String data from ping
     * @return Ip
     */
    private static String parseIpToPingFromPing(String ping) {
        String ip = "";
        if (ping.contains(PING)) {
            ip = ping.substring(ping.indexOf(PARENTHESE_OPEN_PING) + 1, ping.indexOf(PARENTHESE_CLOSE_PING));
        }
        return ip;
    }

    /**
     * Returns a time from ping
     *
     * @param ping String data from ping
     * @return Time
     */
    private static String parseTimeFromPing(String ping) {
        String time = "";
        if (ping.contains(TIME_PING)) {
            // "time=12.3 ms" gives "12.3". With no "time=" this returns "", and parseFloat then
            // throws NumberFormatException, which the caller reports.
            time = ping.substring(ping.indexOf(TIME_PING) + TIME_PING.length());
            time = time.substring(0, time.indexOf(" "));
        }
        return time;
    }

    private static class ExecutePingAsyncTask extends AsyncTask<Void, Void, StringBuilder> {
        private int maxTtl;
        private Handler handlerTimeout;
        private String url;
        private StringBuilder result;

        ExecutePingAsyncTask(String url, int maxTtl, Handler handlerTimeout) {
            super();
            this.maxTtl = maxTtl;
            this.url = url;
            this.handlerTimeout = handlerTimeout;
            result = new StringBuilder();
        }

        @Override
        protected StringBuilder doInBackground(Void... voids) {
            // On expiry the partial report is sent directly. cancel then makes AsyncTask skip the
            // normal onPostExecute, so the result is not reported twice.
            Runnable timeOutTask = new Runnable() {
                @Override
                public void run() {
                    result.append("Timeout " + TIMEOUT).append('\n');
                    onPostExecute(result);
                    cancel(true);
                }
            };

            String ipToPingFromPing = null;

            try {
                for (int i = 1; i <= maxTtl; ++i) {
                    // Launch timeout handler
                    handlerTimeout.removeCallbacks(timeOutTask);
                    handlerTimeout.postDelayed(timeOutTask, TIMEOUT);

                    //Launch ping with current TTL
                    PingResult pingResult = launchPing(url, i);

                    // Empty output ends the trace and reports ping's exit code.
                    if (pingResult.data.equals("")) {
                        result.append("Empty ping result, code ").append(pingResult.code);
                        break;
                    }

                    // Only the first run's header is parsed; later hops are compared with this
                    // destination ip.
                    if (i == 1) {
                        // Parse an ip address of requested host from the result
                        ipToPingFromPing = parseIpToPingFromPing(pingResult.data);
                    }

                    String hostToPing = parseIpFromPing(pingResult.data);
                    // A hop that sends no reply is shown as "*", and the trace goes on with the next TTL.
                    if (hostToPing == null) {
                        result.append("Ip: *\n");
                        if (i == maxTtl) {
                            result.append("Reached max ttl");
                        }
                        continue;
                    }
                    InetAddress addr = InetAddress.getByName(hostToPing);
                    // getHostName returns the ip text when no name is found, which is why the name
                    // is added only when it differs.
                    String hostname = addr.getHostName();
                    result.append("Ip: ").append(hostToPing);
                    if (!hostToPing.equals(hostname)) {
                        result.append(" host: ").append(addr.getHostName());
                    }

                    // Ping the found host to measure the time
                    // Increase TTL if the host is the destination
                    PingResult pingResultWithTime = launchPing(hostToPing, hostToPing.equals(ipToPingFromPing) ? i + 1 : i);
                    // ping exits with 0 only when a reply was received, so only then is a time
                    // expected.
                    if (pingResultWithTime.code == 0) {
                        try {
                            float time = Float.parseFloat(parseTimeFromPing(pingResultWithTime.data));
                            result.append(" t: ").append(time);
                        } catch (NumberFormatException e) {
                            result.append(" failed to get time");
                        }
                    } else {
                        result.append(" failed to get time totally");
                    }
                    result.append('\n');

                    // The trace stops once the hop is the destination found in the first run.
                    if (hostToPing.equals(ipToPingFromPing)) {
                        break;
                    }

                    if (i == maxTtl) {
                        result.append("Reached max ttl");
                    }

                }

            } catch (Exception e) {
                result.append("Exception during ping ").append(e.getMessage());
            }
            // A normal finish clears the pending timeout so it cannot fire after the result is
            // returned.
            handlerTimeout.removeCallbacks(timeOutTask);
            return result;
        }

        /**
         * Saves all the information from the ping result as such and its exit codes.
         */
        private PingResult launchPing(String url, int ttl) throws Exception {
            // "-c 1" sends one packet and "-t" sets its TTL.
            Process ping = Runtime.getRuntime().exec("ping -c 1 -t " + ttl + " " + url);
            StringBuilder buffer = new StringBuilder();
            BufferedReader in = new BufferedReader(new InputStreamReader(ping.getInputStream()));
            String line;
            int resultCode;
            try {
                // Output is read fully before waitFor, so a full pipe cannot block the process.
                while ((line = in.readLine()) != null) {
                    buffer.append(line);
                    buffer.append("\n");
                }

                resultCode = ping.waitFor();
            } finally {
                // Also on an exception; destroy closes the process's streams, and so the reader's.
                ping.destroy();
            }
            return new PingResult(buffer.toString(), resultCode);
        }

        @Override
        protected void onPostExecute(StringBuilder result) {
            tracerouteCompleted(result.toString());
        }

        private static class PingResult {
            String data;
            int code;
            PingResult(String data, int code) {
                this.data = data;
                this.code = code;
            }
        }
    }
}
