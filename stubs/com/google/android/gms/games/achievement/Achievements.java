package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

/** Stand-in for Play games' achievements API; Games.Achievements implements it. */
public interface Achievements {
    Intent getAchievementsIntent(GoogleApiClient apiClient);

    void unlock(GoogleApiClient apiClient, String id);

    void setSteps(GoogleApiClient apiClient, String id, int numSteps);
}
