/*
 * Connects Unity game code to Google Play Games: it opens the leaderboards or achievements
 * screens, submits leaderboard scores, unlocks achievements and sets their step progress. Each
 * operation reads the shared client from GmsAuthorization. The submit, unlock and progress methods
 * give up quietly when that client is null or not connected. The batch methods take pipe-separated
 * strings and start a new thread that runs the private overloads, which parse the input and make
 * one call per item. Exceptions are logged, not rethrown.
 */
package com.my.hustlecastle;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.unity3d.player.UnityPlayer;

public class Achievements {
  private static final String TAG = Achievements.class.getName();

  private static final int REQUEST_CODE_ACHIEVEMENTS_UI = 101;
  private static final int REQUEST_CODE_LEADERBOARDS_UI = 102;

  /**
   * Any request code other than the leaderboards code opens the achievements screen. If Play
   * Services is unavailable, the method returns without doing anything.
   */
  private static void openWindow(final int pRequestCode) {
    try {
      if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
          UnityPlayer.currentActivity.getApplicationContext()) != ConnectionResult.SUCCESS) {
        return;
      }

      // If the client is not connected, no screen opens and only authentication starts, so the
      // caller has to ask for the screen again after sign-in.
      if (!GmsAuthorization.getApiClient().isConnected()) {
        // force auth
        GmsAuthorization.authenticate(true, false);
        return;
      }

      if (pRequestCode == REQUEST_CODE_LEADERBOARDS_UI) {
        UnityPlayer.currentActivity.startActivityForResult(
            Games.Leaderboards.getAllLeaderboardsIntent(GmsAuthorization.getApiClient()),
            REQUEST_CODE_LEADERBOARDS_UI);
      } else {
        // default
        UnityPlayer.currentActivity.startActivityForResult(
            Games.Achievements.getAchievementsIntent(GmsAuthorization.getApiClient()),
            REQUEST_CODE_ACHIEVEMENTS_UI);
      }
    } catch (Exception e) {
      Log.e(TAG, ExceptionUtils.getMessage(e));
    }
  }

  public static void openLeaderboards() {
    openWindow(REQUEST_CODE_LEADERBOARDS_UI);
  }

  public static void openAchievements() {
    openWindow(REQUEST_CODE_ACHIEVEMENTS_UI);
  }

  public static void openQuests() {
  }
  
  public static boolean submitPvPWins(int pCurrentRating) {
    return submitRatingToLeaderboard("YOUR_PVP_WINS_LEADERBOARD_ID", pCurrentRating);
  }

  public static boolean submitDefenceWins(int pCurrentRating) {
    return submitRatingToLeaderboard("YOUR_DEFENCE_WINS_LEADERBOARD_ID", pCurrentRating);
  }


  /**
   * Returns false when the client is missing or disconnected, or when submitScore throws. True
   * only means the call returned without an exception.
   */
  private static boolean submitRatingToLeaderboard(String pLeaderboard, int pCurrentRating) {
    GoogleApiClient apiClient = GmsAuthorization.getApiClient();
    if (apiClient == null || !apiClient.isConnected()) {
      return false;
    }
    try {
      Games.Leaderboards.submitScore(apiClient, pLeaderboard, pCurrentRating);
    } catch (Exception e) {
      Log.e(TAG, ExceptionUtils.getMessage(e));
      return false;
    }
    return true;
  }

  /**
   * Both steps run in order on one thread, so an ID that appears in both strings has its unlock
   * sent before its progress.
   */
  public static void unlockAchievementsAndSetProgress(final String pUnlockAchievements, final String pAchievementsProgress) {
    final GoogleApiClient apiClient = GmsAuthorization.getApiClient();
    if (apiClient == null || !apiClient.isConnected()) {
      return;
    }
    Thread thread = new Thread() {
      @Override
      public void run() {
        unlockAchievements(apiClient, pUnlockAchievements);
        setAchievementsProgress(apiClient, pAchievementsProgress);
      }
    };
    thread.start();
  }

  public static void unlockAchievements(final String aAchievements) {
    final GoogleApiClient apiClient = GmsAuthorization.getApiClient();
    if (apiClient == null || !apiClient.isConnected()) {
      return;
    }
    Thread thread = new Thread() {
      @Override
      public void run() {
        unlockAchievements(apiClient, aAchievements);
      }
    };
    thread.start();
  }
  
  private static void unlockAchievements(GoogleApiClient apiClient, String aAchievements) {
    // The split uses a literal pipe, so "a|b" yields the IDs "a" and "b". An empty input yields a
    // single empty ID, which is still passed to unlock.
    String[] achievements = aAchievements.split("\\|");
    final int len = achievements.length;
    for (int i = 0; i < len; i++) {
      unlockAchievement(apiClient, achievements[i]);
    }
  }

  public static void setAchievementsProgress(final String aAchievements) {
    final GoogleApiClient apiClient = GmsAuthorization.getApiClient();
    if (apiClient == null || !apiClient.isConnected()) {
      return;
    }
    Thread thread = new Thread() {
      @Override
      public void run() {
        setAchievementsProgress(apiClient, aAchievements);
      }
    };
    thread.start();
  }

  private static void setAchievementsProgress(GoogleApiClient apiClient, String aAchievements) {
    String[] progress = aAchievements.split("\\|");
    final int len = progress.length;
    for (int i = 0; i < len; i++) {
      // each entry is "achievementId:steps"
      String[] aId2Progress = progress[i].split(":");

      // For example, "ach1:5" gives ID "ach1" with 5 steps. An entry with no colon is skipped, and
      // any text after a second colon is ignored.
      if (aId2Progress.length < 2) {
        continue;
      }

      // Non-numeric steps make parseInt throw. The raw entry is logged, and the loop goes on to
      // the next entry.
      try {
        int steps = Integer.parseInt(aId2Progress[1]);
        setAchievementProgress(apiClient, aId2Progress[0], steps);
      } catch (Exception e) {
        Log.e(TAG, "setAchievementsProgress: fail setAchievementProgress progress: " + progress[i]);
      }
    }
  }

  /**
   * Returns false only when unlock throws. Its callers ignore this result.
   */
  private static boolean unlockAchievement(GoogleApiClient apiClient, String achievementId) {
    try {
      Games.Achievements.unlock(apiClient, achievementId);
    } catch (Exception e) {
      Log.e(TAG, ExceptionUtils.getMessage(e));
      return false;
    }

    return true;
  }

  private static boolean setAchievementProgress(GoogleApiClient apiClient, String achievementId, int steps) {
    // A count of zero or less sends nothing and still reports success.
    if (steps <= 0) {
      return true;
    }
    try {
      Games.Achievements.setSteps(apiClient, achievementId, steps);
    } catch (Exception e) {
      Log.e(TAG, ExceptionUtils.getMessage(e));
      return false;
    }

    return true;
  }
}
