package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game engine's player (the host that calls the bridges). It holds the current
 * activity and takes the messages the Java side sends to the engine: each is logged and kept in
 * order, so a run can print them and a test can read them.
 */
public class UnityPlayer {

    private static final String TAG = "UnityPlayer";

    /** A message sent to the engine. */
    public static final class Message {
        public final String object;
        public final String method;
        public final String message;

        Message(String object, String method, String message) {
            this.object = object;
            this.method = method;
            this.message = message;
        }

        @Override
        public String toString() {
            return object + "." + method + "(" + message + ")";
        }
    }

    public static Activity currentActivity;

    private static final List<Message> messages = new ArrayList<>();

    public static void UnitySendMessage(String object, String method, String message) {
        Message sent = new Message(object, method, message);
        Log.i(TAG, "UnitySendMessage " + sent);
        synchronized (messages) {
            messages.add(sent);
        }
    }

    /** The messages sent so far, in order. */
    public static List<Message> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    /** Forgets the messages sent so far. */
    public static void clearMessages() {
        synchronized (messages) {
            messages.clear();
        }
    }
}
