package com.my.hustlecastle;

import android.util.Pair;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mrgservice.MRGSBilling;
import ru.pelraro.mrgservice.MRGSBillingDelegate;
import ru.pelraro.mrgservice.MRGSUsers;
import stubs.AdCampaignsStandIn;
import stubs.StandInServer;
import stubs.SupportSiteStandIn;

/**
 * The start command of the README: starts the loopback stand-in server, launches the main activity
 * through its lifecycle, plays the engine's part at start-up and prints each message the engine
 * receives. Not a test: surefire's default includes leave it out of `mvn verify`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        SupportSiteStandIn.start().setUnread("player-1", 1);
        AdCampaignsStandIn.start();
        StandInServer.start().serve("/tracker", "application/json", new byte[0]);
        ActivityController<HustleCastleActivity> game = Robolectric.buildActivity(HustleCastleActivity.class).setup();

        // the engine: it sets the current user and calls the bridges as its scripts do at start-up
        MRGSUsers.instance().setCurrentUserId("player-1");
        MRGSBilling.instance().setDelegate((MRGSBillingDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MRGSBillingDelegate.class}, (proxy, method, args) -> {
                    Object last = args[args.length - 1];
                    System.out.println("billing <- " + method.getName() + " " + (last instanceof List ? ((List<?>) last).size() + " products" : last));
                    return null;
                }));
        MRGSBilling.instance().getProductsInfoWithTypes(new ArrayList<>(Arrays.asList(new Pair<>("gems_small", "cons"))));
        Support.checkTickets();
        Traceroute.trace("127.0.0.1");
        PiligrimAdvertisingBannerHelper.startInit();
        PiligrimAdvertisingVideoHelper.startInit();
        StatisticsHelper.sendMyTrackerEvent("session_start", "level=1");
        PushNotifications.postNotification(1, "Game", "Your gold is ready", 3600, null, null);

        for (int i = 0; i < 200 && UnityPlayer.messages().size() < 4; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        for (UnityPlayer.Message message : UnityPlayer.messages()) {
            System.out.println("engine <- " + message);
        }
        game.pause().stop().destroy();
    }
}
