/*
 * Drives the static Achievements calls against a built activity under Robolectric and checks what
 * reached Games: unlocked ids, step counts, leaderboard scores and the achievements screen intent.
 * Before each test, setUp starts the server, calls Games.forget() and builds the activity.
 * Afterwards, tearDown takes the activity down and clears UnityPlayer.currentActivity so the next
 * test starts without it.
 */
package com.my.hustlecastle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.games.Games;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {
    private ActivityController<HustleCastleActivity> controller;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        Games.forget();
        controller = Robolectric.buildActivity(HustleCastleActivity.class).setup();
        // Runs the tasks queued on the main looper during setup, so the activity's start-up work
        // is done before a test runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void unlocksAllAndSetsNumericProgress() throws Exception {
        // The first argument lists ids to unlock, separated by '|'. The second pairs id:steps, and
        // 'd:x' has no numeric value, so only c=5 is expected.
        Achievements.unlockAchievementsAndSetProgress("a|b", "c:5|d:x");
        // Polls up to 100 times at 20 ms, about 2 s, because the steps arrive asynchronously; the
        // asserts run even if the wait runs out.
        for (int i = 0; i < 100 && Games.achievementSteps().isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(new LinkedHashSet<>(Arrays.asList("a", "b")), Games.unlockedAchievements());
        assertEquals(Collections.singletonMap("c", 5), Games.achievementSteps());
    }

    @Test
    public void scoresGoToTheTwoBoards() {
        assertTrue(Achievements.submitPvPWins(7));
        assertTrue(Achievements.submitDefenceWins(3));
        Map<String, Long> expected = new TreeMap<>();
        expected.put("YOUR_PVP_WINS_LEADERBOARD_ID", 7L);
        expected.put("YOUR_DEFENCE_WINS_LEADERBOARD_ID", 3L);
        assertEquals(expected, new TreeMap<>(Games.leaderboardScores()));
    }

    @Test
    public void openAchievementsShowsTheGamesScreenOrSignsInFirst() {
        ShadowActivity activity = shadowOf(controller.get());
        Achievements.openAchievements();
        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        assertEquals(Games.ACTION_SHOW_ACHIEVEMENTS, started.intent.getAction());
        assertEquals(101, started.requestCode);

        // After the disconnect, a second call must start no screen and must begin connecting
        // instead.
        GmsAuthorization.getApiClient().disconnect();
        Achievements.openAchievements();
        assertNull(activity.getNextStartedActivityForResult());
        assertTrue(GmsAuthorization.getApiClient().isConnecting());
    }
}
