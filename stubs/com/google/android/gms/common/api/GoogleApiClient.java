package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Play services' client (Play games sign-in). Plain: connect() always succeeds; like
 * the real client it connects on the main thread, after the call returns (a test idles the main
 * Looper to see it).
 */
public abstract class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract boolean isConnecting();

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            // never called: the stand-in always connects
            return this;
        }

        public GoogleApiClient build() {
            return new Client();
        }
    }

    private static final class Client extends GoogleApiClient {
        private final Handler main = new Handler(Looper.getMainLooper());
        private volatile boolean connecting;
        private volatile boolean connected;

        @Override
        public void connect() {
            if (connecting || connected) {
                return;
            }
            connecting = true;
            main.post(() -> {
                if (connecting) {
                    connecting = false;
                    connected = true;
                }
            });
        }

        @Override
        public void disconnect() {
            connecting = false;
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return connecting;
        }
    }
}
