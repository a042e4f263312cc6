/*
 * Exercises the banner and video advert helpers end to end against AdCampaignsStandIn, which
 * serves campaign JSON and content and records the events it receives. A test sets a campaign per
 * slot (false for the banner, true for the video), calls startInit, then waits on engine messages
 * with engineGot. Shows find the fragment by tag and drive it to its end. They then close it
 * through close, which also checks the reward, the reload and the newest show event.
 */
package com.my.hustlecastle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mrgservice.advertising.PlayableAdsFragment;
import ru.pelraro.mrgservice.advertising.R;
import ru.pelraro.mrgservice.advertising.StaticAdsFragment;
import ru.pelraro.mrgservice.advertising.VideoAdsFragment;
import stubs.AdCampaignsStandIn;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PiligrimAdvertisingTest {
    private AdCampaignsStandIn ads;
    private ActivityController<HustleCastleActivity> screen;
    private HustleCastleActivity game;
    /**
     * Indexes of engine messages engineGot has already returned; JUnit builds a new instance for
     * each test, so each test starts with an empty set.
     */
    private final Set<Integer> seen = new HashSet<>();

    @Before
    public void setUp() throws Exception {
        ads = AdCampaignsStandIn.start();
        PiligrimAdvertisingBannerHelper.instance = new PiligrimAdvertisingBannerHelper();
        PiligrimAdvertisingVideoHelper.instance = new PiligrimAdvertisingVideoHelper();
        screen = Robolectric.buildActivity(HustleCastleActivity.class).setup();
        game = screen.get();
        UnityPlayer.clearMessages();
    }

    @After
    public void tearDown() throws Exception {
        UnityPlayer.currentActivity = null;
        UnityPlayer.clearMessages();
        StandInServer.start().forget();
    }

    /** A campaign whose one content file (kind: image, video or playable) the stand-in serves. */
    private String campaign(String id, String kind, byte[] content) throws Exception {
        // skip_seconds is 0 and there is a single content key, whose value is what ads.content
        // returns for the path /ads/<id>.
        return new JSONObject().put("id", id).put("link", "https://store.example/game").put("skip_seconds", 0)
                .put(kind, ads.content("/ads/" + id, "application/octet-stream", content)).toString();
    }

    private static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x4 ARGB bitmap compressed at quality 100 gives real PNG bytes for the image path to
        // decode.
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** The next message the engine gets by that name, waiting for the HTTP work. */
    private String engineGot(String method) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            List<UnityPlayer.Message> messages = UnityPlayer.messages();
            for (int m = 0; m < messages.size(); m++) {
                // seen.add returns false for an index already returned, so a second wait for the
                // same method moves on to a later message.
                if (messages.get(m).method.equals(method) && seen.add(m)) {
                    return messages.get(m).message;
                }
            }
            Thread.sleep(25);
        }
        // Reached after 200 rounds of 25 ms, about 5 s; fail throws, so the return below never
        // runs.
        fail("the engine got no " + method);
        return null;
    }

    @Test
    public void startInitTellsTheEngineWhetherACampaignIsReady() throws Exception {
        ads.campaign(false, campaign("1", "image", png()));
        ads.campaign(true, campaign("2", "video", "a video".getBytes(StandardCharsets.UTF_8)));
        PiligrimAdvertisingBannerHelper.startInit();
        assertEquals("true", engineGot("AvailabilityPiligrimBannerChanged"));
        assertTrue(PiligrimAdvertisingBannerHelper.canShow());
        PiligrimAdvertisingVideoHelper.startInit();
        assertEquals("true", engineGot("AvailabilityPiligrimVideoChanged"));
        assertTrue(PiligrimAdvertisingVideoHelper.canShow());

        // A null campaign in both slots must make both report unavailable on the next startInit.
        ads.campaign(false, null);
        ads.campaign(true, null);
        PiligrimAdvertisingBannerHelper.startInit();
        assertEquals("false", engineGot("AvailabilityPiligrimBannerChanged"));
        assertFalse(PiligrimAdvertisingBannerHelper.canShow());
        PiligrimAdvertisingVideoHelper.startInit();
        assertEquals("false", engineGot("AvailabilityPiligrimVideoChanged"));
        assertFalse(PiligrimAdvertisingVideoHelper.canShow());

        // content the server does not have is no campaign either
        ads.campaign(false, new JSONObject(campaign("3", "image", png())).put("image", StandInServer.start().url() + "/gone").toString());
        PiligrimAdvertisingBannerHelper.startInit();
        assertEquals("false", engineGot("AvailabilityPiligrimBannerChanged"));
        assertFalse(PiligrimAdvertisingBannerHelper.canShow());
    }

    private DialogFragment shown(String tag) {
        ShadowLooper.idleMainLooper();
        // The tags are the controller class names: StaticAdsController, PlayableAdsController or
        // VideoAdsController.
        DialogFragment fragment = (DialogFragment) game.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " is not shown", fragment);
        return fragment;
    }

    /** Closes the shown advert: the engine hears the reward, the advert loads again, one show event went out. */
    private void close(DialogFragment fragment, String finished, String available, String id, String key) throws Exception {
        fragment.getView().findViewById(R.id.close_button).performClick();
        assertEquals("true", engineGot(finished));
        assertEquals("true", engineGot(available));
        // isRemoving covers a dismiss still in progress, and !isAdded covers one already done.
        assertTrue(fragment.isRemoving() || !fragment.isAdded());
        List<JSONObject> shows = ads.received(AdCampaignsStandIn.SHOW);
        // Takes the newest show event's POST body, the map MRGSAdvertisingLifeCycle.send builds
        // with campaign_id and payload.
        JSONObject show = shows.get(shows.size() - 1).getJSONObject("POST");
        assertEquals(id, show.getString("campaign_id"));
        assertEquals(key, show.getString("payload"));
    }

    @Test
    public void showOpensTheCampaignsKindOfAdvertAndClosingItRewardsAndLoadsAgain() throws Exception {
        ads.campaign(false, campaign("10", "image", png()));
        ads.campaign(true, campaign("20", "video", "a video".getBytes(StandardCharsets.UTF_8)));
        PiligrimAdvertisingBannerHelper.startInit();
        PiligrimAdvertisingVideoHelper.startInit();
        engineGot("AvailabilityPiligrimBannerChanged");
        engineGot("AvailabilityPiligrimVideoChanged");

        PiligrimAdvertisingBannerHelper.show("chest");
        DialogFragment image = shown("StaticAdsController");
        View closeButton = image.getView().findViewById(R.id.close_button);
        // The close button appears only once the image is in, so this polls for up to about 5 s.
        for (int i = 0; i < 200 && closeButton.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("the image is in", View.VISIBLE, closeButton.getVisibility());
        // While the image is showing, the banner cannot be shown again.
        assertFalse(PiligrimAdvertisingBannerHelper.canShow());
        // Set before the close, so the banner's reload after closing picks up playable campaign
        // 11.
        ads.campaign(false, campaign("11", "playable", "<html>play</html>".getBytes(StandardCharsets.UTF_8)));
        close(image, "PiligrimRewardBannerFinished", "AvailabilityPiligrimBannerChanged", "10", "chest");

        PiligrimAdvertisingBannerHelper.show("gems");
        DialogFragment playable = shown("PlayableAdsController");
        WebView page = playable.getView().findViewById(R.id.web_view);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("playable.html"));
        // The test calls onPageFinished itself, since Robolectric's WebView records the URL but
        // loads no page.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        close(playable, "PiligrimRewardBannerFinished", "AvailabilityPiligrimBannerChanged", "11", "gems");

        PiligrimAdvertisingVideoHelper.show("gold");
        DialogFragment video = shown("VideoAdsController");
        // Calling the completion listener by hand plays the video to its end before the close.
        shadowOf((VideoView) video.getView().findViewById(R.id.video)).getOnCompletionListener().onCompletion(null);
        close(video, "PiligrimRewardVideoFinished", "AvailabilityPiligrimVideoChanged", "20", "gold");

        // Three shows must give three show events; close checked only the newest one each time.
        assertEquals("one show event per show", 3, ads.received(AdCampaignsStandIn.SHOW).size());
    }

    @Test
    public void aPlayableThatFinishesLoadingWhileTheGameIsPausedClosesAfterItResumes() throws Exception {
        ads.campaign(false, campaign("12", "playable", "<html>play</html>".getBytes(StandardCharsets.UTF_8)));
        PiligrimAdvertisingBannerHelper.startInit();
        engineGot("AvailabilityPiligrimBannerChanged");
        PiligrimAdvertisingBannerHelper.show("gems");
        DialogFragment playable = shown("PlayableAdsController");
        WebView page = playable.getView().findViewById(R.id.web_view);

        // onPageFinished arrives between pause and resume; the close after resume must still give
        // the reward and the reload.
        screen.pause();
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        screen.resume();
        close(playable, "PiligrimRewardBannerFinished", "AvailabilityPiligrimBannerChanged", "12", "gems");
    }

    @Test
    public void anAdvertWithoutAReadableCampaignClosesAtOnce() {
        // Tries a null and an unparseable campaign string; each of the three fragment kinds must
        // remove itself right after show.
        for (String campaign : new String[] {null, "not a campaign"}) {
            for (DialogFragment advert : new DialogFragment[] {new StaticAdsFragment(), new PlayableAdsFragment(), new VideoAdsFragment()}) {
                Bundle arguments = new Bundle();
                arguments.putString("campaign", campaign);
                advert.setArguments(arguments);
                advert.show(game.getFragmentManager(), "advert");
                ShadowLooper.idleMainLooper();
                // Checked after idling the main looper, so both the show and the fragment's own
                // dismiss have run.
                assertFalse(advert.isAdded());
            }
        }
    }
}
