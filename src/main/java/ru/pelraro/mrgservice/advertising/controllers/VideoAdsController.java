/*
 * Plays a full-screen video ad in a pop-up fragment, with an optional image shown after the video
 * ends. The constructor parses the campaign from the fragment arguments and works out the skip
 * time and the delay before the show event. onViewCreated reads the music volume, sets the mute
 * icon, starts decoding the image in the background and asks the fragment to play the cached
 * video. onVideoPrepared seeks to the saved position, and onSeekComplete starts playback, while
 * the close-button countdown and the show-event timer start. onPause cancels both timers and saves
 * the playback position; onResume rebuilds the timers from the counters saved at the last tick.
 */
package ru.pelraro.mrgservice.advertising.controllers;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;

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
import ru.pelraro.mrgservice.advertising.VideoAdsFragment;
import ru.pelraro.mrgservice.utils.MRGSAction;
import ru.pelraro.mrgservice.utils.MRGSImageUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class VideoAdsController implements MediaPlayer.OnSeekCompleteListener {

    private static final String CAMPAIGN_KEY = "campaign";
    private static final String PAYLOAD_KEY = "payload";
    private static final int ROUND_CORNER_RADIUS = 10;

    /**
     * Weak reference: every helper reads it again and quietly does nothing once the fragment has
     * been collected.
     */
    private WeakReference<VideoAdsFragment> weakFragment;
    private long disableClicksUntil;

    /**
     * Set by onVideoComplete so that a later onVideoPrepared does not start a new close countdown.
     */
    private boolean videoComplete;
    /**
     * False while the countdown ticks and true after it finishes or the video completes;
     * onCloseButtonClick and back presses are ignored while it is false.
     */
    private boolean closeButtonEnabled;
    /**
     * Whole seconds left at the last countdown tick; kept across pause so resuming continues the
     * countdown instead of restarting it.
     */
    private int secondsLeft;
    /**
     * Comes from the campaign; zero is replaced in onVideoPrepared by the video length rounded up
     * to whole seconds.
     */
    private int skipSeconds;
    /**
     * Seconds until the show event; refreshed on each tick so onResume can rebuild the timer with
     * the time that remains.
     */
    private int sendingShowEventCountdown;
    private CountDownTimer closeButtonTimer;
    private CountDownTimer sendCampaignShowEventTimer;

    private String url;
    private Optional<String> payload = Optional.empty();
    private MRGSAdvertisingCampaign campaign;
    private MRGSAdvertisingLifeCycle advertisingLifeCycle;

    private Optional<BitmapDrawable> imageBanner = Optional.empty();

    private AudioManager audioManager;
    /**
     * Music stream volume recorded before muting and restored on unmute or close; zero means
     * nothing is restored.
     */
    private int volume = 0;
    /**
     * Playback position in milliseconds, saved on pause and used as the seek target on prepare.
     */
    private int stopPosition = 0;

    private MediaPlayer mediaPlayer;

    /**
     * Parses the arguments the same way as the static controller: a missing or unparsable campaign
     * calls close(true) right away.
     */
    public VideoAdsController(final VideoAdsFragment fragment, final Bundle bundle) {
        weakFragment = new WeakReference<>(fragment);
        String campaignJson = bundle.getString(CAMPAIGN_KEY);
        if (campaignJson == null) {
            MRGSLog.vp("VideoAdsController can not extract campaign from intent");
            close(true);
            return;
        }

        payload = Optional.ofNullable(bundle.getString(PAYLOAD_KEY));

        campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(campaignJson));
        advertisingLifeCycle = new MRGSAdvertisingLifeCycle(campaign, payload);

        if (campaign != null) {
            skipSeconds = campaign.getSkipSeconds();
            // Example: 10 skip seconds with a send time of 0.5 give a 5-second delay. The int cast
            // truncates, so 3 × 0.5 = 1.5 becomes 1.
            sendingShowEventCountdown = (int) (skipSeconds * campaign.getSendTime());
            disableClicksUntil = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(campaign.getClickInSeconds());
            url = campaign.getLink();
        } else {
            MRGSLog.vp("VideoAdsController can not extract campaign from json");
            close(true);
        }
    }

    /**
     * The campaign must be non-null because it is turned into JSON for the fragment arguments; a
     * null payload becomes an empty Optional in the constructor.
     */
    public static void showAds(final Activity activity, final MRGSAdvertisingCampaign campaign, final String payload) {
        final FragmentManager fragmentManager = activity.getFragmentManager();
        final VideoAdsFragment popUpFragment = new VideoAdsFragment();

        Bundle args = new Bundle();
        args.putString(CAMPAIGN_KEY, campaign.toMRGSMap().asJsonString());
        args.putString(PAYLOAD_KEY, payload);
        popUpFragment.setArguments(args);

        popUpFragment.show(fragmentManager, VideoAdsController.class.getSimpleName());
    }

    /**
     * Records the current music volume so it can be restored later. With no audio service the
     * audio manager stays null, and mute and unmute then only change the icon.
     */
    private void initAudio() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            audioManager = (AudioManager) fragment.getActivity().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
        }
    }

    /**
     * The show-event timer is only created here; onVideoPrepared starts it. The mute icon follows
     * the system music volume at this moment.
     */
    public void onViewCreated() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null && campaign != null) {
            if (sendingShowEventCountdown > 0) {
                createSendShowEventTimer(sendingShowEventCountdown);
            }
            initAudio();
            if (isMuted()) {
                fragment.showMutedButton();
            } else {
                fragment.showUnmutedButton();
            }
            loadData();
        }
    }

    /**
     * Does nothing while a timer exists, so callers must cancel it, which also clears the field,
     * before building one with a new length.
     */
    private void createCloseButtonTimer(final int seconds) {
        if (closeButtonTimer == null) {
            long countdownInMillis = TimeUnit.SECONDS.toMillis(seconds);
            // Ticks every 16 ms, roughly 60 times a second, and each tick updates the countdown
            // text and the progress value.
            closeButtonTimer = new CountDownTimer(countdownInMillis, 16) {
                @Override
                public void onTick(final long millisUntilFinished) {
                    setCloseButtonCountdown(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    setCloseButtonBackground();
                }
            };
        }
    }

    private void cancelCloseButtonTimer() {
        if (closeButtonTimer != null) {
            closeButtonTimer.cancel();
            closeButtonTimer = null;
        }
    }

    /**
     * Builds the timer only if none exists, and the caller must start it. The one-second ticks
     * keep sendingShowEventCountdown current for pause and resume.
     */
    private void createSendShowEventTimer(final int seconds) {
        long countdownInMillis = TimeUnit.SECONDS.toMillis(seconds);
        if (sendCampaignShowEventTimer == null) {
            sendCampaignShowEventTimer = new CountDownTimer(countdownInMillis, TimeUnit.SECONDS.toMillis(1)) {
                @Override
                public void onTick(final long millisUntilFinished) {
                    // toSeconds truncates: 4.7 s remaining is stored as 4.
                    sendingShowEventCountdown = (int) TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    // Zeroed so that the counter shows no delay remaining once the event has been
                    // sent.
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

    /**
     * The video is handed to the fragment whether or not an image exists, and the image decodes at
     * the same time in the background.
     */
    private void loadData() {
        VideoAdsFragment fragment = weakFragment.get();

        if (fragment != null) {
            File cacheFolder = fragment.getActivity().getCacheDir();
            String videoPath = MRGSAdvertisingUtils.getVideoLocalFilePath(campaign, cacheFolder);
            Optional<String> imagePath = Optional.ofNullable(MRGSAdvertisingUtils.getImageLocalFilePath(campaign, cacheFolder));
            if (imagePath.isPresent()) {
                loadImageBannerFromPath(imagePath.get());
            }

            MRGSLog.vp("VideoAdsController show campaign id: " + campaign.getId() + " video path: " + videoPath);
            MRGSLog.vp("VideoAdsController show campaign id: " + campaign.getId() + " image path: " + imagePath.orElse("none"));

            fragment.showVideoAdFromPath(videoPath);
        }
    }

    private Callable<Optional<BitmapDrawable>> createLoadingImageTask(final String path) {
        return new Callable<Optional<BitmapDrawable>>() {
            @Override
            public Optional<BitmapDrawable> call() throws Exception {
                VideoAdsFragment fragment = weakFragment.get();

                Rect size = MRGSImageUtils.getBitmapSize(path);
                // Empty dimensions or a collected fragment give an empty result, so the video
                // plays with no end image.
                if (size.isEmpty() || fragment == null) {
                    return Optional.empty();
                }

                int maxWidth = MRGSDevice.instance().getScreenWidth();
                int maxHeight = MRGSDevice.instance().getScreenHeight();

                // Scaled down to fit within the device's screen size.
                Optional<Bitmap> bitmap = MRGSImageUtils.loadScaledBitmapFromFilePath(path, size.width(), size.height(), maxWidth, maxHeight);
                if (bitmap.isPresent()) {
                    return Optional.of(new BitmapDrawable(fragment.getActivity().getResources(), bitmap.get()));
                }

                return Optional.empty();
            }
        };
    }

    private void loadImageBannerFromPath(final String path) {
        MRGSThreadUtil.invokeInBackground(createLoadingImageTask(path), new MRGSAction<Optional<BitmapDrawable>>() {
            @Override
            public void execute(final Optional<Optional<BitmapDrawable>> value) {
                // Storing the drawable is what makes isCampaignHasImageBanner true, so
                // onVideoComplete switches to the image. An outer empty value is counted as a
                // content loading error.
                if (value.isPresent()) {
                    imageBanner = value.get();
                    VideoAdsFragment fragment = weakFragment.get();
                    if (imageBanner.isPresent() && fragment != null) {
                        fragment.showImageAdDrawable(imageBanner.get());
                    }
                } else {
                    AdvertisingMetrics.contentLoadingError(campaign.getId());
                }
            }
        });
    }

    /**
     * Timers are cancelled and their fields cleared so onResume can tell they need rebuilding. The
     * position is saved for the next seek.
     */
    public void onPause() {
        cancelCloseButtonTimer();
        cancelSendShowEventTimer();
        saveCurrentPosition();
    }

    public void onResume() {
        // The countdown restarts only if it was paused partway through, using the whole seconds
        // left at the last tick.
        if (closeButtonTimer == null && secondsLeft > 0) {
            createCloseButtonTimer(secondsLeft);
            closeButtonTimer.start();
        }
        // Rebuilt from the remaining seconds. A zero count yields a timer that finishes at once
        // and sends the event.
        if (sendCampaignShowEventTimer == null) {
            createSendShowEventTimer(sendingShowEventCountdown);
            sendCampaignShowEventTimer.start();
        }
    }

    public void onBackPressed() {
        onCloseButtonClick();
    }

    public void onCloseButtonClick() {
        if (closeButtonEnabled) {
            close(false);
        }
    }

    /**
     * Touches on the video respect the campaign's click delay, while taps on the end image open
     * the link at any time.
     */
    public void onVideoTouch() {
        if (System.currentTimeMillis() >= disableClicksUntil) {
            openStoreLink();
        }
    }

    public void onImageClick() {
        openStoreLink();
    }

    public void onMuteButtonClick() {
        if (isMuted()) {
            unMuteAudio();
        } else {
            muteAudio();
        }
    }

    /**
     * The switch to the image happens only when an image was decoded; otherwise the last video
     * frame stays. The close button is enabled at once whatever the countdown shows. The player
     * and the position are cleared so later pause or seek calls do nothing.
     */
    public void onVideoComplete(final MediaPlayer player) {
        videoComplete = true;
        if (isCampaignHasImageBanner()) {
            hideMuteButton();
            showImageBanner();
            hideVideoView();
        }
        showCloseButton();
        setCloseButtonBackground();
        mediaPlayer = null;
        stopPosition = 0;
    }

    /**
     * Playback does not begin here: startVideo seeks to the saved position and onSeekComplete
     * starts the player. Example: with no skip time, a 12,300 ms video gives ceil(12.3) = 13
     * seconds.
     */
    public void onVideoPrepared(final MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        mediaPlayer.setOnSeekCompleteListener(this);

        startVideo();
        showMuteButton();

        if (skipSeconds == 0) {
            skipSeconds = (int) Math.ceil(mediaPlayer.getDuration() / 1000f);
        }
        // The countdown is resumed from secondsLeft when it was interrupted, and otherwise runs
        // the full skip time.
        if (!closeButtonEnabled && !videoComplete && skipSeconds > 0) {
            createCloseButtonTimer(secondsLeft > 0 ? secondsLeft : skipSeconds);
            showCloseButton();
            closeButtonTimer.start();
        }
        if (sendCampaignShowEventTimer != null) {
            sendCampaignShowEventTimer.start();
        }
    }

    /**
     * The volume is restored first, so a muted ad does not leave the device silent. Like the timer
     * path, closing sends the show event for a parsed campaign before broadcasting the result.
     */
    private void close(boolean uncompleted) {
        unMuteAudio();
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.dismiss();
            if (campaign != null) {
                advertisingLifeCycle.sendShowCampaignEvent();
            }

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
     * Example: 5 skip seconds with 2,500 ms left give secondsLeft 2, text "3" and progress 2500 /
     * 5000 × 100 = 50. The +1 makes the label count 5 down to 1 instead of 4 down to 0.
     */
    private void setCloseButtonCountdown(final long millisUntilFinished) {
        long secondsUntilFinished = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
        secondsLeft = (int)secondsUntilFinished;
        final int progress = (int) ((((float) millisUntilFinished / TimeUnit.SECONDS.toMillis(skipSeconds)) * 100));
        closeButtonEnabled = false;

        setCloseButtonText(Long.toString(secondsUntilFinished + 1));
        setCloseButtonProgress(progress);
    }

    private void setCloseButtonText(final String seconds) {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonText(seconds);
        }
    }

    private void setCloseButtonProgress(final int progress) {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonProgress(progress);
        }
    }

    /**
     * Runs when the countdown finishes or the video completes, and this is the only place that
     * enables closing.
     */
    private void setCloseButtonBackground() {
        closeButtonEnabled = true;
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonBackground();
        }
    }

    private void showCloseButton() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showCloseButton();
        }
    }

    private void hideCloseButton() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideCloseButton();
        }
    }

    private void showMuteButton() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showMuteButton();
        }
    }

    private void hideMuteButton() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideMuteButton();
        }
    }

    /**
     * Asks the fragment to show the image only when the image has been decoded.
     */
    private void showImageBanner() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null && imageBanner.isPresent()) {
            fragment.showImageBanner();
        }
    }

    private void hideVideoView() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideVideoView();
        }
    }

    private void showVideoView() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showVideoView();
        }
    }

    private void hideImageBanner() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideVideoView();
        }
    }

    /**
     * The click is recorded before the campaign link is opened with a VIEW intent.
     */
    private void openStoreLink() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            advertisingLifeCycle.sendAdvertisingClicked(fragment.getActivity());
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * Any exception from the player is logged and the earlier saved position is kept.
     */
    private void saveCurrentPosition() {
        if (mediaPlayer != null) {
            try {
                stopPosition = mediaPlayer.getCurrentPosition();
            } catch (Exception exception) {
                MRGSLog.vp("saveCurrentPosition: " + exception.getMessage());
            }
        }
    }

    /**
     * Seeking to 0 on a first prepare still triggers onSeekComplete, which is what starts
     * playback.
     */
    private void startVideo() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.seekTo(stopPosition);
            } catch (Exception exception) {
                MRGSLog.vp("seekTo: " + exception.getMessage());
            }
        }
    }

    /**
     * Reads the live system music volume instead of a stored flag; with no audio manager the ad
     * counts as unmuted.
     */
    private boolean isMuted() {
        return audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }

    /**
     * The current level is saved before it is set to zero so unMuteAudio can restore it.
     */
    private void muteAudio() {
        if (audioManager != null) {
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showMutedButton();
        }
    }

    private void unMuteAudio() {
        // If the saved level is zero, as when the volume was already silent at start, the volume
        // stays as it is and only the icon changes.
        if (audioManager != null && volume > 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showUnmutedButton();
        }
    }

    private boolean isCampaignHasImageBanner() {
        return this.imageBanner.isPresent();
    }

    // Playback starts once the seek to the saved position has finished
    @Override
    public void onSeekComplete(final MediaPlayer player) {
        try {
            player.start();
        } catch (Exception exception) {
            MRGSLog.vp("startVideo: " + exception.getMessage());
        }
    }
}
