/*
 * Shows a full-screen image ad in a pop-up fragment and reports how it ends. showAds turns the
 * campaign into JSON and puts it, with the payload, into the fragment's arguments. The
 * constructor, run with those arguments, parses them back and closes at once if the campaign
 * cannot be recovered. onViewCreated finds the cached image file and decodes it on a background
 * task, scaled to fit the screen; the result callback sizes and shows the image, reveals the close
 * button and sends the show event. Taps on the image open the campaign link once the campaign's
 * click delay has passed, and closing dismisses the fragment and sends a local broadcast.
 */
package ru.pelraro.mrgservice.advertising.controllers;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;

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
import ru.pelraro.mrgservice.advertising.StaticAdsFragment;
import ru.pelraro.mrgservice.utils.MRGSAction;
import ru.pelraro.mrgservice.utils.MRGSImageUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class StaticAdsController {

    /**
     * Bundle keys shared by showAds, which writes them, and the constructor, which reads them;
     * renaming one side alone leaves the constructor with no campaign.
     */
    private static final String CAMPAIGN_KEY = "campaign";
    private static final String PAYLOAD_KEY = "payload";
    private static final int ROUND_CORNER_RADIUS = 10;

    /**
     * Held weakly so the controller does not keep a dismissed fragment alive; each use reads it
     * again and skips its work when it has been collected.
     */
    private WeakReference<StaticAdsFragment> weakFragment;
    /**
     * Wall-clock time in milliseconds before which image taps are ignored; it is set once, when
     * the controller is built.
     */
    private long disableClicksUntil;

    private String url;
    private Optional<String> payload = Optional.empty();
    private MRGSAdvertisingCampaign campaign;
    private MRGSAdvertisingLifeCycle advertisingLifeCycle;

    private Optional<BitmapDrawable> imageBanner = Optional.empty();

    /**
     * Both failure paths call close(true), which only dismisses and broadcasts if the fragment is
     * still referenced. The lifecycle object is built before the null check, so it exists even
     * when parsing yields no campaign.
     */
    public StaticAdsController(final StaticAdsFragment fragment, final Bundle bundle) {
        weakFragment = new WeakReference<>(fragment);
        String campaignJson = bundle.getString(CAMPAIGN_KEY);
        if (campaignJson == null) {
            MRGSLog.vp("StaticAdsController can not extract campaign from intent");
            close(true);
            return;
        }

        payload = Optional.ofNullable(bundle.getString(PAYLOAD_KEY));

        campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(campaignJson));
        advertisingLifeCycle = new MRGSAdvertisingLifeCycle(campaign, payload);

        if (campaign != null) {
            // Example: a campaign with 3 click-in seconds, built at time T, ignores taps until T +
            // 3000 ms.
            disableClicksUntil = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(campaign.getClickInSeconds());
            url = campaign.getLink();
        } else {
            MRGSLog.vp("StaticAdsController can not extract campaign from json");
            close(true);
        }
    }

    /**
     * The campaign must be non-null because it is turned into a JSON string. A null payload is
     * stored as null and read back by the constructor as an empty Optional.
     */
    public static void showAds(final Activity activity, final MRGSAdvertisingCampaign campaign, final String payload) {
        final FragmentManager fragmentManager = activity.getFragmentManager();
        final StaticAdsFragment popUpFragment = new StaticAdsFragment();

        Bundle args = new Bundle();
        args.putString(CAMPAIGN_KEY, campaign.toMRGSMap().asJsonString());
        args.putString(PAYLOAD_KEY, payload);
        popUpFragment.setArguments(args);

        popUpFragment.show(fragmentManager, StaticAdsController.class.getSimpleName());
    }

    public void onViewCreated() {
        // A null campaign means the constructor has already closed the fragment, so there is
        // nothing to load.
        if (weakFragment.get() != null && campaign != null) {
            loadData();
        }
    }

    public void onBackPressed() {
        onCloseButtonClick();
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onCloseButtonClick() {
        close(false);
    }

    public void onImageClick() {
        if (System.currentTimeMillis() >= disableClicksUntil) {
            openStoreLink();
        }
    }

    /**
     * Without a cached image path no decode starts, so the callback that shows the close button
     * and sends the show event never runs from here.
     */
    private void loadData() {
        StaticAdsFragment fragment = weakFragment.get();

        if (fragment != null) {
            File cacheFolder = fragment.getActivity().getCacheDir();
            Optional<String> imagePath = Optional.ofNullable(MRGSAdvertisingUtils.getImageLocalFilePath(campaign, cacheFolder));

            if (imagePath.isPresent()) {
                loadImageBannerFromPath(imagePath.get());
            }

            MRGSLog.vp("StaticAdsController show campaign id: " + campaign.getId() + " image path: " + imagePath.orElse("none"));
        }
    }

    private Callable<Optional<BitmapDrawable>> createLoadingImageTask(final String path) {
        return new Callable<Optional<BitmapDrawable>>() {
            @Override
            public Optional<BitmapDrawable> call() throws Exception {
                StaticAdsFragment fragment = weakFragment.get();

                Rect size = MRGSImageUtils.getBitmapSize(path);
                // Gives up when the file's dimensions cannot be read or the fragment is gone or
                // detached; the callback then receives a present but empty value and does nothing.
                if (size.isEmpty() || fragment == null || fragment.isDetached()) {
                    return Optional.empty();
                }

                int maxWidth = MRGSDevice.instance().getScreenWidth();
                int maxHeight = MRGSDevice.instance().getScreenHeight();

                // The bitmap is decoded scaled down to fit within the device's screen width and
                // height.
                Optional<Bitmap> bitmap = MRGSImageUtils.loadScaledBitmapFromFilePath(path, size.width(), size.height(), maxWidth, maxHeight);
                if (bitmap.isPresent()) {
                    // short pause before the drawable is created for the fragment
                    Thread.sleep(100);
                    return Optional.of(new BitmapDrawable(fragment.getActivity().getResources(), bitmap.get()));
                }

                return Optional.empty();
            }
        };
    }

    private void loadImageBannerFromPath(final String path) {
        // The callback gets an Optional around the task's result. An outer empty value is counted
        // as a content loading error, while an inner empty value is ignored.
        MRGSThreadUtil.invokeInBackground(createLoadingImageTask(path), new MRGSAction<Optional<BitmapDrawable>>() {
            @Override
            public void execute(final Optional<Optional<BitmapDrawable>> value) {
                if (value.isPresent()) {
                    imageBanner = value.get();
                    StaticAdsFragment fragment = weakFragment.get();
                    if (imageBanner.isPresent() && fragment != null) {
                        // The image view is positioned from the decoded bitmap's pixel size before
                        // the drawable is set.
                        fragment.positionImageView(imageBanner.get().getBitmap().getWidth(), imageBanner.get().getBitmap().getHeight());
                        fragment.showImageAdDrawable(imageBanner.get());
                        fragment.showCloseButton();
                        // The show event is sent only after the image is actually on screen.
                        advertisingLifeCycle.sendShowCampaignEvent();
                    }
                } else {
                    AdvertisingMetrics.contentLoadingError(campaign.getId());
                }
            }
        });
    }

    /**
     * Constructor failures pass true for uncompleted and user closes pass false; skipped is always
     * false. The campaign id is null when parsing failed. Nothing is broadcast if the fragment is
     * already gone.
     */
    private void close(boolean uncompleted) {
        StaticAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.dismiss();

            Intent intent = new Intent("ru.pelraro.mrgs.advertising.callback");

            if (payload.isPresent()) {
                intent.putExtra("ru.pelraro.mrgs.advertising.callback.payload", payload.get());
            }

            intent.putExtra("ru.pelraro.mrgs.advertising.callback.skipped", false);
            intent.putExtra("ru.pelraro.mrgs.advertising.callback.uncompleted", uncompleted);
            intent.putExtra("campaign_id", campaign != null ? campaign.getId() : null);

            LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(intent);
        }
    }

    /**
     * The click is recorded before the campaign link is opened with a VIEW intent.
     */
    private void openStoreLink() {
        StaticAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            advertisingLifeCycle.sendAdvertisingClicked(fragment.getActivity());
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
}
