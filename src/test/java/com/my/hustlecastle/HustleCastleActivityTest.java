/*
 * Builds the main activity under Robolectric and checks its wiring. The checks cover
 * current-activity registration, the Games connection, immersive full screen, billing and advert
 * answers after a recreate, keyboard state messages and the accounts permission result. Most
 * checks read the last message UnityPlayer recorded, so setUp and tearDown both clear those
 * messages; tearDown also destroys the activity and resets UnityPlayer.currentActivity.
 */
package com.my.hustlecastle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.mrgservice.MRGSBilling;
import ru.pelraro.mrgservice.MRGSBillingDelegate;
import ru.pelraro.mrgservice.MRGSGoogleBillingV2;
import ru.pelraro.mrgservice.MRGService;
import stubs.AdCampaignsStandIn;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HustleCastleActivityTest {
    private ActivityController<HustleCastleActivity> controller;
    private HustleCastleActivity activity;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // getDeclaredField with setAccessible reaches the field whatever its access, and set(null,
        // null) only works because the field is static.
        Field billing = MRGSGoogleBillingV2.class.getDeclaredField("self"); // an earlier test's store connection
        billing.setAccessible(true);
        billing.set(null, null);
        controller = Robolectric.buildActivity(HustleCastleActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared after the looper idles, so messages sent during start-up never count as a test's
        // last message.
        UnityPlayer.clearMessages();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        UnityPlayer.currentActivity = null;
        UnityPlayer.clearMessages();
    }

    private String lastMessage() {
        // Throws IndexOutOfBoundsException when no message has arrived, which fails the calling
        // test.
        return UnityPlayer.messages().get(UnityPlayer.messages().size() - 1).toString();
    }

    @Test
    public void startsTheServicesInFullScreen() {
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, MRGService.instance().getCurrentActivity());
        assertTrue(GmsAuthorization.getApiClient().isConnected());
        // Masks the three flags out of the decor view's visibility, so other set bits do not
        // affect the comparison.
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(hidden, activity.getWindow().getDecorView().getSystemUiVisibility() & hidden);
    }

    @Test
    public void billingAndAdsAnswerAfterTheActivityIsCreatedAgain() throws Exception {
        AdCampaignsStandIn.start();
        List<String> heard = new CopyOnWriteArrayList<>();
        // A dynamic proxy implements every MRGSBillingDelegate method by recording its name, so
        // the test can wait for loadProductsDidFinished.
        MRGSBilling.instance().setDelegate((MRGSBillingDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MRGSBillingDelegate.class}, (proxy, method, args) -> heard.add(method.getName())));
        PiligrimAdvertisingBannerHelper.instance = new PiligrimAdvertisingBannerHelper();
        PiligrimAdvertisingBannerHelper.startInit();
        await(() -> !UnityPlayer.messages().isEmpty());

        // The product request and startInit that follow the recreate must still reach the delegate
        // and the engine.
        controller.recreate();
        UnityPlayer.clearMessages();
        MRGSBilling.instance().getProductsInfoWithTypes(new ArrayList<>(Arrays.asList(new Pair<>("gems_small", "cons"))));
        PiligrimAdvertisingBannerHelper.startInit();
        // Waits for both answers; the last engine message must then report the banner as
        // unavailable.
        await(() -> heard.contains("loadProductsDidFinished") && !UnityPlayer.messages().isEmpty());
        assertEquals("MainObject.AvailabilityPiligrimBannerChanged(false)", lastMessage());
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds of idling the main looper and sleeping 25 ms, about 5 s. The final
        // assertTrue checks the condition again, so a timeout fails the test.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(condition.call());
    }

    @Test
    public void keyboardOverAnEditBoxReachesTheEngineWithItsSize() {
        // The three floats reappear in that order in the message below, after the shown flag.
        KeyboardController.onKeyboardSizeChanged(0f, 1f, 0.4f);
        assertTrue("no edit box, no message", UnityPlayer.messages().isEmpty());

        EditText edit = new EditText(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(edit);
        shadowOf(activity).setCurrentFocus(edit);
        KeyboardController.showKeyboard(edit);
        assertEquals("MainObject.SetKeyboardState(true|0.0|1.0|0.4|false)", lastMessage());

        // Pausing reports the keyboard as hidden with the last size, and the final flag turns
        // true.
        controller.pause();
        assertEquals("MainObject.SetKeyboardState(false|0.0|1.0|0.4|true)", lastMessage());
    }

    @Test
    public void keyboardOpensAgainAfterAHideWhileNothingHasFocus() {
        EditText edit = new EditText(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(edit);
        KeyboardController.showKeyboard(edit);
        // Hiding while no view has been given focus, then showing again, must still produce a
        // message.
        KeyboardController.hideKeyboard();
        UnityPlayer.clearMessages();
        KeyboardController.showKeyboard(edit);
        assertFalse("the keyboard opens again", UnityPlayer.messages().isEmpty());
    }

    @Test
    public void grantedAccountsPermissionReachesTheEngine() {
        Permissions.requestPermission(1, "header", "why", "ok", "cancelled", "settings", "open", "closed");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.GET_ACCOUNTS}, request.requestedPermissions);

        // Hands back a granted result for the same request code and permissions the activity asked
        // for.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("MainObject.PermissionsGranted(android.permission.GET_ACCOUNTS)", lastMessage());
    }
}
