/*
 * Drives one advert from check to show. loadContent only queues the check; processContentCheck
 * takes the server's answer, downloads the campaign's files on a background thread and stores the
 * campaign on the main thread. showContent takes the stored campaign once, picks a controller and
 * registers a local broadcast receiver that matches the end broadcast by campaign id and key and
 * reports whether the show earned a reward.
 */
package ru.pelraro.mrgservice.advertising;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.advertising.controllers.PlayableAdsController;
import ru.pelraro.mrgservice.advertising.controllers.StaticAdsController;
import ru.pelraro.mrgservice.advertising.controllers.VideoAdsController;
import ru.pelraro.mrgservice.utils.MRGSAction;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * An advert of the advertising module, at the module's index. It asks the server for a campaign
 * (action iuas_check_campaign; "roller" asks for a video), caches the campaign's files and shows it:
 * a roller with the video controller, a playable with the playable one, else the static one. The
 * controllers' callback broadcast for the shown campaign ends the show.
 */
public class MRGSAdvertImpl implements MRGSAdvert {
    /**
     * Action of the end broadcast, and the prefix of its payload, uncompleted and skipped extras.
     */
    private static final String CALLBACK = "ru.pelraro.mrgs.advertising.callback";

    /**
     * Goes only into SENDING_PARAMS, which the transfer manager does not send to the server.
     */
    private final int index;
    private final boolean roller;
    private LoadDelegate loadDelegate;
    private ShowDelegate showDelegate;
    /**
     * Non-null from a successful load until showContent takes it or a new check clears it.
     */
    private volatile MRGSAdvertisingCampaign campaign;
    /**
     * Comes from the isRoller passed with the check, not from the roller field; it selects the
     * video controller in showContent.
     */
    private boolean campaignIsRoller;

    public MRGSAdvertImpl(int index, boolean roller) {
        this.index = index;
        this.roller = roller;
    }

    @Override
    public void setLoadDelegate(LoadDelegate delegate) {
        loadDelegate = delegate;
    }

    @Override
    public void setShowDelegate(ShowDelegate delegate) {
        showDelegate = delegate;
    }

    @Override
    public void loadContent() {
        // Nothing here waits for the answer; the result has to be passed to processContentCheck.
        MRGSTransferManager.addToSendingBuffer(new MRGSMap()
                .addObject("GET", new MRGSMap().addObject("action", "iuas_check_campaign"))
                .addObject("POST", new MRGSMap().addObject("roller", roller))
                .addObject("SENDING_PARAMS", new MRGSMap().addObject("advertisingid", index).addObject("SEND_NOW", true)));
    }

    /** The server's answer to the check: caches the campaign's files, then tells the load delegate. */
    public void processContentCheck(MRGSMap response, final boolean isRoller) {
        // Cleared first, so canShowContent is false while files download and after a check that
        // finds nothing.
        campaign = null;
        final MRGSAdvertisingCampaign found = MRGSAdvertisingCampaign.fromMRGSMap(response);
        if (found == null) {
            MRGSLog.v("MRGSAdvertising no campaign to show");
            loadingFinished(null, false);
            return;
        }
        // Read on the calling thread and captured by the background task.
        final File cacheDir = MRGService.getAppContext().getCacheDir();
        MRGSThreadUtil.invokeInBackground(new Callable<MRGSAdvertisingCampaign>() {
            @Override
            public MRGSAdvertisingCampaign call() throws IOException {
                // download skips a null URL; an IOException stops the remaining downloads and
                // fails the task.
                download(found.getImageUrl(), MRGSAdvertisingUtils.getImageLocalFilePath(found, cacheDir));
                download(found.getVideoUrl(), MRGSAdvertisingUtils.getVideoLocalFilePath(found, cacheDir));
                download(found.getPlayableUrl(), MRGSAdvertisingUtils.getPlayableAdsLocalFilePath(found, cacheDir));
                download(found.getBackgroundUrl(), MRGSAdvertisingUtils.getPlayableAdsBackground(found, cacheDir).orElse(null));
                return found;
            }
        }, new MRGSAction<MRGSAdvertisingCampaign>() {
            @Override
            public void execute(Optional<MRGSAdvertisingCampaign> value) {
                loadingFinished(value.get(), isRoller);
            }
        });
    }

    /**
     * Runs on the main thread after downloads, but on the caller's thread when there is no
     * campaign; it stores the result before notifying, so the delegate can call canShowContent or
     * showContent at once.
     */
    private void loadingFinished(MRGSAdvertisingCampaign loaded, boolean isRoller) {
        campaign = loaded;
        campaignIsRoller = isRoller;
        // With no load delegate, the campaign is still stored and can be shown.
        if (loadDelegate == null) {
            return;
        }
        if (loaded != null) {
            loadDelegate.onAdvertisingLoaded();
        } else {
            loadDelegate.onAdvertisingLoadingError();
        }
    }

    private static void download(String url, String path) throws IOException {
        if (url == null) {
            return;
        }
        File file = new File(path);
        // Creates missing cache folders; FileOutputStream overwrites a file already at path.
        file.getParentFile().mkdirs();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // HttpURLConnection's getInputStream throws for HTTP error statuses, which fails the whole
        // download task.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            MRGSStreamUtils.copy(in, out);
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public boolean canShowContent() {
        return campaign != null;
    }

    @Override
    public void showContent(final String key) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                // Read when the posted task runs, so a check finishing in between changes or
                // clears what is shown.
                MRGSAdvertisingCampaign shown = campaign;
                Activity activity = MRGService.instance().getCurrentActivity();
                // There is no activity outside onStart to onStop; the campaign is kept, so a later
                // call can still show it.
                if (shown == null || activity == null) {
                    MRGSLog.error("MRGSAdvertising can not show: " + (shown == null ? "no campaign" : "no activity"));
                    return;
                }
                // Cleared before the controller runs, so each loaded campaign is shown at most
                // once and canShowContent turns false.
                campaign = null;
                // Registered before the controller starts, so a broadcast sent during the show is
                // caught.
                listenForEnd(shown.getId(), key);
                // Example: a campaign from a non-roller check that has a playable URL goes to
                // PlayableAdsController, and one with no playable URL goes to StaticAdsController.
                if (campaignIsRoller) {
                    VideoAdsController.showAds(activity, shown, key);
                } else if (shown.getPlayableUrl() != null) {
                    PlayableAdsController.showAds(activity, shown, key);
                } else {
                    StaticAdsController.showAds(activity, shown, key);
                }
            }
        });
    }

    private void listenForEnd(final String campaignId, final String key) {
        LocalBroadcastManager.getInstance(MRGService.getAppContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String payload = intent.getStringExtra(CALLBACK + ".payload");
                // Skips broadcasts for other campaigns or keys; a null key matches only a
                // broadcast that has no payload.
                if (!campaignId.equals(intent.getStringExtra("campaign_id")) || (key == null ? payload != null : !key.equals(payload))) {
                    return;
                }
                // Unregisters on the first match, so each show is reported once.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                // Missing extras count as false. Example: skipped true gives rewarded false;
                // neither extra present gives true.
                boolean rewarded = !intent.getBooleanExtra(CALLBACK + ".uncompleted", false)
                        && !intent.getBooleanExtra(CALLBACK + ".skipped", false);
                if (showDelegate != null) {
                    showDelegate.onAdvertisingFinished(rewarded);
                }
            }
        }, new IntentFilter(CALLBACK));
    }
}
