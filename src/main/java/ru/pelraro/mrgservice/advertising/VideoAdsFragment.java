/*
 * Shows a full-screen video or image advert in a dialog and makes no decisions of its own.
 * Touches, clicks, the back key, pause, resume and video events are all handed to a
 * VideoAdsController, which drives the screen back through the public show, hide and set methods.
 * The controller is built in onCreate from the fragment arguments. The views are inflated and
 * wired in onCreateView, and only after that is controller.onViewCreated called, so the view
 * setters must not be used before then. On Android P and later, the close button, its progress
 * ring and the mute button are moved clear of a display cutout.
 */
package ru.pelraro.mrgservice.advertising;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import ru.pelraro.mrgservice.advertising.controllers.VideoAdsController;

public class VideoAdsFragment extends AdsBaseFragment {

    /**
     * Receives the click, touch, back-key, lifecycle and MediaPlayer events from this fragment and
     * calls its public methods in return.
     */
    private VideoAdsController controller;

    private VideoView videoView;

    private ImageView imageView;

    private TextView closeButton;

    /**
     * Loading indicator, separate from the close ring; hideProgressBar uses GONE, so it stops
     * taking layout space.
     */
    private ProgressBar progressBar;

    /**
     * Ring shown with the close button while the close countdown runs; the clean background makes
     * it visible and the plain close icon hides it.
     */
    private ProgressBar closeProgress;

    /**
     * Null until setupView runs; showUnmutedButton is the only member that checks for that.
     */
    private ImageButton muteButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before any view exists, so the controller must not touch the views until
        // onViewCreated is called from onCreateView.
        controller = new VideoAdsController(this, getArguments());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An anonymous Dialog replaces the default back handling, which would cancel a cancelable
        // dialog, so the controller alone decides whether the back key closes the advert.
        return new Dialog(getActivity(), R.style.NotTranslucentTheme) {
            @Override
            public void onBackPressed() {
                controller.onBackPressed();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = setupView(inflater, container);
        // Runs after setupView has assigned every view field, so the controller can show, hide or
        // load content right away.
        controller.onViewCreated();
        return view;
    }

    @Override
    public void onPause() {
        // The controller hears the pause before the superclass processes it; onResume below
        // follows the same order.
        controller.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        controller.onResume();
        super.onResume();
    }

    private View setupView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.video_ads, container, false);
        videoView = view.findViewById(R.id.video);
        imageView = view.findViewById(R.id.image);
        closeButton = view.findViewById(R.id.close_button);
        progressBar = view.findViewById(R.id.progress_bar);
        closeProgress = view.findViewById(R.id.close_progress);
        muteButton = view.findViewById(R.id.mute_button);
        // The setup calls come after all findViewById lookups because setupCloseButton calls
        // setCloseButtonCleanBackground, which reads both the closeButton and closeProgress
        // fields.
        setupVideoView(videoView);
        setupImageView(imageView);
        setupCloseButton(closeButton,closeProgress);
        setupMuteButton(muteButton);
        // This listener is the only caller of setFullScreenMode. Full screen is therefore first
        // applied when the window gains focus and is re-applied on every later focus change. It is
        // only registered from KitKat on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    setFullScreenMode();
                }
            });
        }
        return view;
    }

    private void setupCloseButton(TextView button, ProgressBar closeProgress) {
        setCloseButtonCleanBackground();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onCloseButtonClick();
            }
        });
        // The button and its ring get the same cutout shift so they move together; updatePosition
        // tags each view, so each is shifted at most once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            button.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                    updatePosition(view,windowInsets);
                    return windowInsets;
                }
            });
            closeProgress.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                    updatePosition(view,windowInsets);
                    return windowInsets;
                }
            });
        }
    }

    private void setupImageView(ImageView imageView) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onImageClick();
            }
        });
    }

    private void setupMuteButton(ImageButton muteButton) {
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onMuteButtonClick();
            }
        });
        // The mute button gets the same one-time cutout shift as the close controls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            muteButton.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                    updatePosition(view,windowInsets);
                    return windowInsets;
                }
            });
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupVideoView(VideoView videoView) {
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN reaches the controller and is consumed, so one gesture gives
                // one call. Other actions return false and fall through to the VideoView's own
                // handling.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    controller.onVideoTouch();
                    return true;
                }
                return false;
            }
        });
        // The MediaPlayer itself is passed on, so the controller acts on the playing instance;
        // onPrepared follows a call to showVideoAdFromPath.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                controller.onVideoComplete(mediaPlayer);
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                controller.onVideoPrepared(mediaPlayer);
            }
        });
    }

    /**
     * set text of close button
     *
     * @param text
     */
    public void setCloseButtonText(String text) {
        closeButton.setText(text);
    }

    /**
     * set close button progress
     *
     * @param progress
     */
    public void setCloseButtonProgress(int progress) {
        // ProgressBar clamps the value to its range, which is 0 to 100 unless the layout sets
        // another max.
        closeProgress.setProgress(progress);
    }

    /**
     * Countdown look: the button text is drawn over the plain back shape, and the progress ring is
     * visible.
     */
    public void setCloseButtonCleanBackground() {
        VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_close_back, null);
        closeButton.setBackground(drawable);
        closeProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Final look once closing is allowed: the text is cleared so only the close icon shows, and
     * the ring is hidden with INVISIBLE so the layout does not shift.
     */
    public void setCloseButtonBackground() {
        VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_close, null);
        closeButton.setText("");
        closeButton.setBackground(drawable);
        closeProgress.setVisibility(View.INVISIBLE);
    }

    public void showUnmutedButton() {
        VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_on, null);
        // a campaign that can not be read closes the advert before its views exist
        if (muteButton != null) {
            muteButton.setImageDrawable(drawable);
        }
    }

    /**
     * Requires setupView to have run, since muteButton is not null-checked here as it is in
     * showUnmutedButton.
     */
    public void showMutedButton() {
        VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_off, null);
        muteButton.setImageDrawable(drawable);
    }

    public void showMuteButton() {
        muteButton.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the button's space in the layout.
     */
    public void hideMuteButton() {
        muteButton.setVisibility(View.INVISIBLE);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    public void hideCloseButton() {
        closeButton.setVisibility(View.INVISIBLE);
    }

    public void showImageBanner() {
        imageView.setVisibility(View.VISIBLE);
    }

    public void hideImageBanner() {
        imageView.setVisibility(View.INVISIBLE);
    }

    public void showVideoView() {
        videoView.setVisibility(View.VISIBLE);
    }

    public void hideVideoView() {
        // Fades out over 20 ms and only sets GONE in the end listener, so the view leaves the
        // layout after the last frame.
        videoView.animate()
                .alpha(0f)
                .setDuration(20)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        videoView.setVisibility(View.GONE);
                    }
                });
    }

    // Shifts the view out of the display cutout area once; the tag marks views already adjusted
    private void updatePosition(View view,WindowInsets windowInsets){
        // Acts only when a cutout is reported and the view has no tag yet. Inset dispatch can
        // repeat, and without the tag check the margins would grow on every pass. Both horizontal
        // safe insets are added to both side margins: for example, a left inset of 80 and a right
        // inset of 0 add 80 to leftMargin and 80 to rightMargin, pushing the view in equally from
        // either side. The cast requires the view's parent to be a FrameLayout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && windowInsets.getDisplayCutout() != null && (Boolean) view.getTag() == null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            params.leftMargin += windowInsets.getDisplayCutout().getSafeInsetLeft() + windowInsets.getDisplayCutout().getSafeInsetRight();
            params.rightMargin += windowInsets.getDisplayCutout().getSafeInsetRight() + windowInsets.getDisplayCutout().getSafeInsetLeft();
            params.topMargin += windowInsets.getDisplayCutout().getSafeInsetTop();
            params.bottomMargin += windowInsets.getDisplayCutout().getSafeInsetBottom();
            view.setTag(Boolean.TRUE);
            view.setLayoutParams(params);
            view.requestLayout();
            windowInsets.consumeDisplayCutout();
        }
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    private void setFullScreenMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Hides the status and navigation bars and lays content out behind them;
            // IMMERSIVE_STICKY lets a swipe reveal the bars briefly before they hide again.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            // IMMERSIVE_STICKY exists only from KitKat; subtracting it works because it was OR-ed
            // in exactly once above.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                uiOptions -= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            getDialog().getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * starts video ad from locale path
     *
     * @param filePath
     */
    public void showVideoAdFromPath(String filePath) {
        // VideoView prepares the file asynchronously, and the OnPreparedListener set in
        // setupVideoView then reports to controller.onVideoPrepared.
        videoView.setVideoPath(filePath);
    }

    /**
     * shows image ad from the given drawable
     *
     */
    public void showImageAdDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }
}
