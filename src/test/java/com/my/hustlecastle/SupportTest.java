/*
 * Drives Support and the support activities end to end against SupportSiteStandIn: ticket checks
 * that report to the engine, the signed widget page in a WebView, its link and error handling, and
 * file uploads. setUp starts the site, launches HustleCastleActivity and sets the current user.
 * tearDown resets the user, UnityPlayer's static activity and messages, and the server's recorded
 * requests, so tests don't see each other's traffic.
 */
package com.my.hustlecastle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSMyComSupport;
import ru.pelraro.mrgservice.MRGSMyComSupportActivity;
import ru.pelraro.mrgservice.MRGSMyComSupportUtilActivity;
import ru.pelraro.mrgservice.MRGSUsers;
import stubs.StandInServer;
import stubs.SupportSiteStandIn;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    private static final String USER = "user-1";
    /**
     * Computed from the same authentication type, project and user that the page URL, ticket query
     * and upload fields are checked against, so changing any of those means changing this too.
     */
    private final String sign = MRGSMyComSupport.getSignature("1", "game", USER, Configuration.SUPPORT_SECRET);
    private SupportSiteStandIn site;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        site = SupportSiteStandIn.start();
        game = Robolectric.buildActivity(HustleCastleActivity.class).setup().get();
        MRGSUsers.instance().setCurrentUserId(USER);
        UnityPlayer.clearMessages();
    }

    @After
    public void tearDown() throws Exception {
        MRGSUsers.instance().setCurrentUserId(null);
        UnityPlayer.currentActivity = null;
        UnityPlayer.clearMessages();
        StandInServer.start().forget();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs one ticket check and polls up to 100 times at 50 ms, about 5 seconds, for the first
     * engine message, which must go to MainObject.SupportTicketCheck; its text, "true" or "false",
     * is returned.
     */
    private String ticketCheck() throws InterruptedException {
        UnityPlayer.clearMessages();
        Support.checkTickets();
        for (int i = 0; i < 100 && UnityPlayer.messages().isEmpty(); i++) {
            Thread.sleep(50);
        }
        UnityPlayer.Message sent = UnityPlayer.messages().get(0);
        assertEquals("MainObject", sent.object);
        assertEquals("SupportTicketCheck", sent.method);
        return sent.message;
    }

    @Test
    public void checkTicketsTellsTheEngineWhetherTheUserHasNewAnswers() throws Exception {
        site.setUnread(USER, 2);
        assertEquals("true", ticketCheck());
        site.setUnread(USER, 0);
        assertEquals("false", ticketCheck());

        // Reads the first request made to /support/notification/, the one from the first check;
        // putting "/?" in front lets Uri pull out the query parameters.
        Uri asked = Uri.parse("/?" + StandInServer.start().requests("/support/notification/").get(0).query);
        assertEquals(USER, asked.getQueryParameter("user_id"));
        assertEquals("game", asked.getQueryParameter("project_id"));
        assertEquals(sign, asked.getQueryParameter("sign"));
    }

    /**
     * Idles so the activity start posted by Support runs, then builds MRGSMyComSupportActivity
     * from that intent and idles again. The WebView is taken as the first child of the first child
     * of the content view, so a change to that layout breaks this helper.
     */
    private WebView openedSupportPage() {
        idle();
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(MRGSMyComSupportActivity.class.getName(), started.getComponent().getClassName());
        Activity support = Robolectric.buildActivity(MRGSMyComSupportActivity.class, started).setup().get();
        idle();
        ViewGroup content = support.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void openAndOpenOnCategoryShowTheSignedWidgetPage() {
        String[] deviceId = new String[1];
        // The device id arrives through a callback, so an array cell holds it; the check below
        // expects the callback to have run by then.
        MRGSDevice.instance().getOpenUDID(id -> deviceId[0] = id);

        Support.open("Files", "May the game read your files?", "Allow it in the settings", "No files then");
        Uri page = Uri.parse(shadowOf(openedSupportPage()).getLastLoadedUrl());
        assertEquals("/", page.getPath());
        assertEquals(USER, page.getQueryParameter("user_id"));
        assertEquals(deviceId[0], page.getQueryParameter("device_id"));
        assertEquals(Locale.getDefault().toString(), page.getQueryParameter("locale"));
        assertEquals(sign, page.getQueryParameter("sign"));
        // open adds no fragment; openOnCategory below puts the category after a slash, so "pay"
        // becomes the fragment "/pay", with the same sign.
        assertNull(page.getFragment());

        Support.openOnCategory("pay", "Files", "May the game read your files?", "Allow it in the settings", "No files then");
        page = Uri.parse(shadowOf(openedSupportPage()).getLastLoadedUrl());
        assertEquals(sign, page.getQueryParameter("sign"));
        assertEquals("/pay", page.getFragment());
    }

    @Test
    public void aPageThatFailsToLoadClosesAndTheGameShowsTheErrorTexts() {
        Support.open("Files", "May the game read your files?", "Allow it in the settings", "No files then");
        WebView webView = openedSupportPage();
        // Simulates a failed load of the page just loaded; idling then lets the activity close and
        // the alert appear.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host not found", shadowOf(webView).getLastLoadedUrl());
        idle();

        assertTrue(((Activity) webView.getContext()).isFinishing());
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Connection error", shadowOf(alert).getTitle().toString());
        assertEquals("Could not load page", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void onlyTheWidgetHostStaysInThePageAndOtherLinksOpenOutside() {
        Support.open("Files", "May the game read your files?", "Allow it in the settings", "No files then");
        WebView webView = openedSupportPage();
        Activity support = (Activity) webView.getContext();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Returning false keeps the load in the WebView and starts nothing. Only the exact host
        // counts, so a host that merely begins with it is sent outside through a started activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://widget.support.my.games/faq"));
        assertNull(shadowOf(support).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://widget.support.my.games.example.com/faq"));
        assertEquals("widget.support.my.games.example.com", shadowOf(support).getNextStartedActivity().getData().getHost());

        // With checkActivities on, Robolectric's startActivity throws when no activity resolves
        // the intent; the client must still claim the URL and leave the support screen open.
        shadowOf(support.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "nothing-opens-this:page"));
        assertFalse(support.isFinishing());
    }

    @Test
    public void withoutParamsTheSupportScreenCanStillBeLeft() {
        // Built with no intent, so the activity has none of the parameters Support passes; back
        // must still finish it.
        ActivityController<MRGSMyComSupportActivity> support = Robolectric.buildActivity(MRGSMyComSupportActivity.class).setup();
        support.get().onBackPressed();
        support.pause().stop().destroy();
        assertTrue(support.get().isFinishing());
    }

    @Test
    public void startUploadPostsThePickedFileAndTellsThePageItsName() throws Exception {
        // The permission is granted and the file written before the page opens, so the upload can
        // read report.txt from the cache directory.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File file = new File(game.getCacheDir(), "report.txt");
        Files.write(file.toPath(), "the game froze".getBytes(StandardCharsets.UTF_8));
        Support.open("Files", "May the game read your files?", "Allow it in the settings", "No files then");
        WebView webView = openedSupportPage();

        ((MRGSMyComSupportActivity.MRGSJavaScript) shadowOf(webView).getJavascriptInterface("MRGS")).startUpload();
        // startUpload starts MRGSMyComSupportUtilActivity, which asks for content with
        // ACTION_GET_CONTENT; receiveResult hands back the file's URI as if the user had picked
        // it.
        Intent upload = shadowOf((Activity) webView.getContext()).getNextStartedActivity();
        Activity util = Robolectric.buildActivity(MRGSMyComSupportUtilActivity.class, upload).setup().get();
        Intent pick = shadowOf(util).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(util).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        // The page learns of the file through a javascript: URL calling window.addFile with the
        // MD5 of the content and "0". Polling for up to about 5 seconds allows for the upload
        // completing asynchronously.
        String added = "javascript:window.addFile(\"" + MRGS.md5("the game froze") + "\", \"0\")";
        for (int i = 0; i < 100 && !added.equals(shadowOf(webView).getLastLoadedUrl()); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(added, shadowOf(webView).getLastLoadedUrl());
        SupportSiteStandIn.Upload received = site.uploads().get(0);
        assertEquals("report.txt", received.fileName);
        assertArrayEquals("the game froze".getBytes(StandardCharsets.UTF_8), received.file);
        assertEquals(USER, received.fields.get("user_id"));
        assertEquals("game", received.fields.get("project_id"));
        assertEquals("1", received.fields.get("authentication_type"));
        assertEquals(sign, received.fields.get("sign"));
        // The util activity closes itself once the pick has been handled.
        assertTrue(util.isFinishing());
    }
}
