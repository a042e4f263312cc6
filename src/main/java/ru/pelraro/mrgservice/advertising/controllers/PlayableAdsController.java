/*
 * Runs a playable advert, an HTML page from the app cache shown in the WebView of a
 * PlayableAdsFragment. The fragment is held only through a weak reference, so each view update is
 * skipped once it is gone. The constructor reads the campaign and an optional payload from the
 * fragment arguments. onViewCreated configures the WebView, creates two countdown timers without
 * starting them, loads a cached background image off the main thread and starts loading the page.
 * When the page finishes, both timers start: one counts down to enabling the close button, the
 * other to sending the campaign show event. onPause cancels both timers, onResume rebuilds them
 * from the seconds left, and close dismisses the fragment and broadcasts a local callback intent.
 */
package ru.pelraro.mrgservice.advertising.controllers;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.advertising.AdvertisingMetrics;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingCampaign;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingLifeCycle;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingUtils;
import ru.pelraro.mrgservice.advertising.PlayableAdsFragment;
import ru.pelraro.mrgservice.utils.MRGSAction;
import ru.pelraro.mrgservice.utils.MRGSImageUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class PlayableAdsController {

    private static final String CAMPAIGN_KEY = "campaign";
    private static final String PAYLOAD_KEY = "payload";

    /**
     * Weak, so a dismissed fragment is not kept alive by the controller; every use re-reads it and
     * does nothing when it is null.
     */
    private WeakReference<PlayableAdsFragment> weakFragment;

    private MRGSAdvertisingCampaign campaign;

    /**
     * Stays empty without a payload argument; close only adds the payload extra when one is
     * present.
     */
    private Optional<String> payload = Optional.empty();

    /**
     * Full length of the close countdown, and the fixed denominator for the progress ring even
     * after a resume restarts the timer from secondsLeft.
     */
    private int skipSeconds;

    /**
     * Whole seconds still to wait before the show event. It starts as skipSeconds times
     * campaign.getSendTime(), truncated, and is updated on each tick so onResume can continue from
     * it.
     */
    private int sendingShowEventCountdown;

    private CountDownTimer closeButtonTimer;

    private CountDownTimer sendCampaignShowEventTimer;

    private MRGSAdvertisingLifeCycle advertisingLifeCycle;

    /**
     * Only true lets the close button or back key close the advert; it becomes true when the close
     * timer finishes, and every tick sets it back to false.
     */
    private boolean closeButtonEnabled;

    private String url;

    /**
     * Whole seconds left on the close countdown, truncated on each tick; onResume restarts the
     * timer from it, so a pause at 3.2 s resumes with 3 s.
     */
    private int secondsLeft;

    public PlayableAdsController(PlayableAdsFragment fragment, Bundle arguments) {
        this.weakFragment = new WeakReference<>(fragment);
        String campaignJson = arguments.getString(CAMPAIGN_KEY);
        // Without a campaign string the advert closes as uncompleted at once, and campaign and
        // advertisingLifeCycle stay null.
        if (campaignJson == null) {
            MRGSLog.vp("PlayableAdsController can not extract campaign from intent");
            close(true);
            return;
        }

        this.payload = Optional.ofNullable(arguments.getString(PAYLOAD_KEY));
        this.campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(campaignJson));
        this.advertisingLifeCycle = new MRGSAdvertisingLifeCycle(campaign, payload);

        // A null campaign closes the advert as uncompleted and leaves skipSeconds, the show
        // countdown and url unset.
        if (campaign != null) {
            skipSeconds = campaign.getSkipSeconds();
            // For example, skipSeconds 10 and getSendTime() 0.5 give 5, so the show event is due 5
            // s after the page finishes loading.
            sendingShowEventCountdown = (int) (skipSeconds * campaign.getSendTime());
            url = campaign.getLink();
        } else {
            MRGSLog.vp("PlayableAdsController can not extract campaign from json");
            close(true);
        }
    }

    /**
     * The campaign travels as JSON in the arguments bundle, which the constructor parses back; a
     * null payload is stored as is and later becomes an empty Optional.
     */
    public static void showAds(Activity activity,
                               MRGSAdvertisingCampaign campaign,
                               String payload) {
        FragmentManager fragmentManager = activity.getFragmentManager();

        PlayableAdsFragment playableFragment = new PlayableAdsFragment();
        Bundle arguments = new Bundle();
        arguments.putString(CAMPAIGN_KEY, campaign.toMRGSMap().asJsonString());
        arguments.putString(PAYLOAD_KEY, payload);
        playableFragment.setArguments(arguments);
        playableFragment.show(fragmentManager, PlayableAdsController.class.getSimpleName());
    }

    //Life cycle
    public void onViewCreated(){
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null && campaign != null){
            WebView webView = fragment.getWebView();
            webView.setBackgroundColor(Color.BLACK);
            webView.setWebChromeClient(new ChromeClient());
            // The same bridge is exposed under two JavaScript names, so the page can call
            // openStoreUrl or onCTAClick on either FbPlayableAd or mraid and reach openStoreLink.
            webView.addJavascriptInterface(new JavaScriptInterface(), "FbPlayableAd");
            webView.addJavascriptInterface(new JavaScriptInterface(), "mraid");
            webView.setWebChromeClient(new ChromeClient());
            webView.setWebViewClient(new PlayableAdsWebViewClient());
            // The page is run with JavaScript and DOM storage enabled.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);


            secondsLeft = skipSeconds;
            // Timers are only created here and started in onPageFinished. The first onResume,
            // which follows this call, finds them non-null and leaves them stopped, so the
            // countdowns do not run while the page loads.
            createCloseButtonTimer(secondsLeft);
            createSendShowEventTimer(sendingShowEventCountdown);

            loadBackground();
            showProgressBar();
            loadData();
            // The close button stays hidden until onPageFinished shows it.
            hideCloseButton();
        }
    }

    private void createCloseButtonTimer(int seconds) {
        // Does nothing while a timer exists, so a second call never replaces one that is running.
        if (closeButtonTimer == null) {
            long skipMillis = TimeUnit.SECONDS.toMillis(seconds);
            // Ticks every 16 ms, about sixty times a second, to move the progress ring smoothly;
            // onFinish switches to the plain close icon and enables closing.
            closeButtonTimer = new CountDownTimer(skipMillis, 16) {
                @Override
                public void onTick(long millisUntilFinished) {
                    setCloseButtonCountdown(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    setCloseButtonBackground();
                }
            };
        }
    }

    private void cancelCloseButtonTimer(){
        if (closeButtonTimer != null) {
            closeButtonTimer.cancel();
            closeButtonTimer = null;
        }
    }

    private void createSendShowEventTimer(int seconds) {
        long countdownInMillis = TimeUnit.SECONDS.toMillis(seconds);
        if (sendCampaignShowEventTimer == null) {
            // Ticks once a second only to record the remaining whole seconds; for example, a pause
            // with 2400 ms left stores 2, and onResume then builds a 2 s timer.
            sendCampaignShowEventTimer = new CountDownTimer(countdownInMillis, TimeUnit.SECONDS.toMillis(1)) {
                @Override
                public void onTick(long millisUntilFinished) {
                    sendingShowEventCountdown = (int) TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    sendingShowEventCountdown = 0;
                    if (campaign != null) {
                        advertisingLifeCycle.sendShowCampaignEvent();
                    }
                }
            };
        }
    }

    private void cancelSendShowEventTimer() {
        if (sendCampaignShowEventTimer != null) {
            sendCampaignShowEventTimer.cancel();
            sendCampaignShowEventTimer = null;
        }
    }

    private void loadData(){
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            // The page path is derived from the campaign and the activity's cache directory; the
            // fragment does the actual loading into the WebView.
            File cacheDir = fragment.getActivity().getCacheDir();
            fragment.showAdsFromFilePath(
                    MRGSAdvertisingUtils.getPlayableAdsLocalFilePath(campaign, cacheDir));
        }
    }

    private void loadBackground() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            File cacheDir = fragment.getActivity().getCacheDir();
            // The background image is optional; without one, only the log line runs.
            Optional<String> imagePath = MRGSAdvertisingUtils.getPlayableAdsBackground(campaign, cacheDir);
            if (imagePath.isPresent()) {
                loadImageBannerFromPath(imagePath.get());
            }
            MRGSLog.vp("PlayableAdsController show campaign id: " + campaign.getId() + " image path: " + imagePath.orElse("none"));
        }
    }

    private Callable<BitmapDrawable> createLoadingImageTask(final String path) {
        return new Callable<BitmapDrawable>() {
            @Override
            public BitmapDrawable call() {
                PlayableAdsFragment fragment = weakFragment.get();
                Rect boundaries = MRGSImageUtils.getBitmapSize(path);
                // Runs off the main thread. An empty bounds rectangle, or a fragment that is gone
                // or detached, yields null instead of a drawable; otherwise the bitmap is loaded
                // scaled against the screen size.
                if (!boundaries.isEmpty() && fragment != null && !fragment.isDetached()) {
                    int screenWidth = MRGSDevice.instance().getScreenWidth();
                    int screenHeight = MRGSDevice.instance().getScreenHeight();
                    Optional<Bitmap> bitmap = MRGSImageUtils.loadScaledBitmapFromFilePath(
                            path,
                            boundaries.width(), boundaries.height(),
                            screenWidth, screenHeight);
                    if (bitmap.isPresent()) {
                        return new BitmapDrawable(fragment.getActivity().getResources(), bitmap.get());
                    }
                }
                return null;
            }
        };
    }

    private void loadImageBannerFromPath(final String path) {
        // The action receives the task's result as an Optional and fetches the fragment again,
        // since it may have gone while the image was loading.
        MRGSThreadUtil.invokeInBackground(createLoadingImageTask(path), new MRGSAction<BitmapDrawable>() {
            @Override
            public void execute(Optional<BitmapDrawable> arg) {
                if (arg.isPresent()) {
                    PlayableAdsFragment ads = weakFragment.get();
                    if (arg.isPresent() && ads != null){
                        ads.showImageBackground(arg.get());
                    }
                }
            }
        });
    }

    /**
     * Neither countdown progresses while paused; the time still to run is kept in secondsLeft and
     * sendingShowEventCountdown.
     */
    public void onPause() {
        cancelCloseButtonTimer();
        cancelSendShowEventTimer();
    }

    public void onResume() {
        // A timer is rebuilt and started only if onPause removed it. A pause and resume before the
        // page has finished loading therefore starts both countdowns before onPageFinished.
        if (closeButtonTimer == null) {
            createCloseButtonTimer(secondsLeft);
            closeButtonTimer.start();
        }
        if (sendCampaignShowEventTimer == null) {
            createSendShowEventTimer(sendingShowEventCountdown);
            sendCampaignShowEventTimer.start();
        }
    }

    /**
     * Back behaves like the close button, so it does nothing until the close countdown has
     * finished.
     */
    public void onBackPressed() {
        onCloseButtonClick();
    }

    public void onCloseButtonClick() {
        if (closeButtonEnabled) {
            close(false);
        }
    }

    /**
     * uncompleted is true for a missing campaign or a page load error and false for a user close.
     * Nothing is dismissed or broadcast once the fragment is gone.
     */
    private void close(boolean uncompleted) {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.dismiss();
            if (campaign != null) {
                advertisingLifeCycle.sendShowCampaignEvent();
            }
            // The broadcast stays inside the app through LocalBroadcastManager; skipped is always
            // false, and campaign_id is null when no campaign was read.
            Intent callbackIntent = new Intent("ru.pelraro.mrgs.advertising.callback");
            if (payload.isPresent()){
                callbackIntent.putExtra("ru.pelraro.mrgs.advertising.callback.payload", payload.get());
            }
            callbackIntent.putExtra("ru.pelraro.mrgs.advertising.callback.skipped", false);
            callbackIntent.putExtra("ru.pelraro.mrgs.advertising.callback.uncompleted", uncompleted);
            callbackIntent.putExtra("campaign_id", campaign != null ? campaign.getId() : null);
            LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(callbackIntent);
        }
    }
    //Life cycle end

    //View updates
    private void hideProgressBar() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null){
            fragment.hideProgressBar();
        }
    }

    private void showProgressBar() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null){
            fragment.showProgressBar();
        }
    }

    private void hideBackground() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideImageBackground();
        }
    }

    private void setCloseButtonCountdown(long countDownMillis) {
        int newSecond = (int) TimeUnit.MILLISECONDS.toSeconds(countDownMillis);
        // Progress is the elapsed share of the full skipSeconds: for example, skip 5 s with 3200
        // ms left gives 64, so 100 - 64 = 36. The text shows newSecond + 1, here 4, so the label
        // reads 1 rather than 0 during the last second.
        int updateProgress = (int) (((float) countDownMillis / TimeUnit.SECONDS.toMillis(skipSeconds)) * 100);
        updateProgress = 100 - updateProgress;
        secondsLeft = newSecond;
        // Set false on every tick, so closing stays disabled while any countdown, including a
        // resumed one, is running.
        closeButtonEnabled = false;
        setCloseButtonText(String.valueOf(newSecond + 1));
        setCloseButtonProgress(updateProgress);
    }

    private void setCloseButtonText(String text) {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonText(text);
        }
    }

    private void setCloseButtonProgress(int progress) {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonProgress(progress);
        }
    }

    private void setCloseButtonBackground() {
        // The only place closing is enabled; it runs from the close timer's onFinish.
        closeButtonEnabled = true;
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonBackground();
        }
    }

    private void showCloseButton() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showCloseButton();
        }
    }

    private void hideCloseButton() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideCloseButton();
        }
    }
    //View updates end

    private void openStoreLink(){
        PlayableAdsFragment fragment =  weakFragment.get();
        if (fragment != null){
            // The click event is sent before the campaign link is opened with ACTION_VIEW.
            advertisingLifeCycle.sendAdvertisingClicked(fragment.getActivity());
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * WebView calls these methods from the page's JavaScript on a background thread, not on the
     * main thread.
     */
    private class JavaScriptInterface {

        @JavascriptInterface
        public void openStoreUrl() {
            MRGSLog.d("JavaScriptInterface openStoreUrl");
            openStoreLink();
        }

        @JavascriptInterface
        public void onCTAClick() {
            MRGSLog.d("JavaScriptInterface onCTAClick");
            openStoreLink();
        }

    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cmsg) {
            MRGSLog.vp("PlayableAdsController WebView Console: " + String.format(
                    "%s - %s",
                    cmsg.messageLevel(),
                    cmsg.message()
                )
            );
            return super.onConsoleMessage(cmsg);
        }
    }


    private class PlayableAdsWebViewClient extends WebViewClient {
        /**
         * This override and onPageStarted only call the superclass, so navigation keeps the
         * default WebView behaviour.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The loading indicator and the background image give way to the page, and the close
            // button appears with its countdown.
            hideProgressBar();
            hideBackground();
            showCloseButton();
            // onPause drops the timers, and onResume starts new ones
            if (closeButtonTimer != null) {
                closeButtonTimer.start();
            }
            if (sendCampaignShowEventTimer != null) {
                sendCampaignShowEventTimer.start();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A load error is reported as a content-loading metric, and the advert is then closed
            // as uncompleted.
            AdvertisingMetrics.contentLoadingError(campaign.getId());
            close(true);
        }
    }
}
