package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

/** Stand-in for Play games' leaderboards API; Games.Leaderboards implements it. */
public interface Leaderboards {
    Intent getAllLeaderboardsIntent(GoogleApiClient apiClient);

    void submitScore(GoogleApiClient apiClient, String leaderboardId, long score);
}
