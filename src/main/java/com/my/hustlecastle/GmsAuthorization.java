package com.my.hustlecastle;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Owns the Play games client. It connects silently; a forced sign-in lets the user resolve a failed
 * connection through the activity, whose result comes back through onActivityResult.
 */
public class GmsAuthorization {
    private static final String TAG = GmsAuthorization.class.getSimpleName();
    private static final int REQUEST_CODE_SIGN_IN = 9001;
    private static GoogleApiClient apiClient;
    private static boolean forceSignIn;

    static void setup(final Activity activity) {
        apiClient = new GoogleApiClient.Builder(activity)
                .addApi(Games.API)
                .addScope(Games.SCOPE_GAMES)
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        if (!forceSignIn || !result.hasResolution()) {
                            return;
                        }
                        forceSignIn = false;
                        try {
                            result.startResolutionForResult(activity, REQUEST_CODE_SIGN_IN);
                        } catch (Exception e) {
                            Log.e(TAG, ExceptionUtils.getMessage(e));
                        }
                    }
                })
                .build();
        apiClient.connect();
    }

    static GoogleApiClient getApiClient() {
        return apiClient;
    }

    /** Connects; force lets a failure be resolved by the user. No caller fixes the second flag. */
    public static void authenticate(boolean force, boolean unused) {
        forceSignIn = force;
        apiClient.connect();
    }

    static void onActivityResult(int requestCode, int resultCode) {
        if (requestCode == REQUEST_CODE_SIGN_IN && resultCode == Activity.RESULT_OK) {
            apiClient.connect();
        }
    }
}
