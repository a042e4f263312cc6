package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Play games (a sign-in and games service). It keeps what the game sends (unlocked
 * achievements, achievement steps, the best score per leaderboard) so a run can see them, and its
 * two UI calls return an Intent for the achievements or leaderboards screen. As with the real
 * service, a call on a client that is not connected throws IllegalStateException.
 */
public final class Games {
    public static final Api API = new Api();
    public static final Scope SCOPE_GAMES = new Scope("games");

    public static final String ACTION_SHOW_ACHIEVEMENTS = "stubs.games.SHOW_ACHIEVEMENTS";
    public static final String ACTION_SHOW_LEADERBOARDS = "stubs.games.SHOW_LEADERBOARDS";

    private static final Set<String> unlocked = new LinkedHashSet<>();
    private static final Map<String, Integer> steps = new LinkedHashMap<>();
    private static final Map<String, Long> scores = new LinkedHashMap<>();

    public static final Achievements Achievements = new Achievements() {
        @Override
        public Intent getAchievementsIntent(GoogleApiClient apiClient) {
            checkConnected(apiClient);
            return new Intent(ACTION_SHOW_ACHIEVEMENTS);
        }

        @Override
        public void unlock(GoogleApiClient apiClient, String id) {
            checkConnected(apiClient);
            synchronized (Games.class) {
                unlocked.add(id);
            }
        }

        @Override
        public void setSteps(GoogleApiClient apiClient, String id, int numSteps) {
            checkConnected(apiClient);
            synchronized (Games.class) {
                steps.put(id, numSteps);
            }
        }
    };

    public static final Leaderboards Leaderboards = new Leaderboards() {
        @Override
        public Intent getAllLeaderboardsIntent(GoogleApiClient apiClient) {
            checkConnected(apiClient);
            return new Intent(ACTION_SHOW_LEADERBOARDS);
        }

        @Override
        public void submitScore(GoogleApiClient apiClient, String leaderboardId, long score) {
            checkConnected(apiClient);
            synchronized (Games.class) {
                Long best = scores.get(leaderboardId);
                if (best == null || score > best) {
                    scores.put(leaderboardId, score);
                }
            }
        }
    };

    private Games() {
    }

    private static void checkConnected(GoogleApiClient apiClient) {
        if (apiClient == null || !apiClient.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected");
        }
    }

    /** The achievements unlocked so far, in order. */
    public static synchronized Set<String> unlockedAchievements() {
        return new LinkedHashSet<>(unlocked);
    }

    /** The steps last set per achievement. */
    public static synchronized Map<String, Integer> achievementSteps() {
        return new LinkedHashMap<>(steps);
    }

    /** The best score submitted per leaderboard. */
    public static synchronized Map<String, Long> leaderboardScores() {
        return new LinkedHashMap<>(scores);
    }

    /** Forgets everything kept. */
    public static synchronized void forget() {
        unlocked.clear();
        steps.clear();
        scores.clear();
    }
}
