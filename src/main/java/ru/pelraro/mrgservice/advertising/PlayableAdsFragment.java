/*
 * A dialog fragment that only holds views and hands every decision to a PlayableAdsController,
 * which onCreate builds from the fragment arguments. The fragment forwards back presses,
 * close-button clicks and pause/resume to the controller. The controller drives the screen back
 * through the public show, hide and set methods. onCreateView finds all views before it calls
 * controller.onViewCreated, so any setter the controller calls from there finds its view already
 * set.
 */
package ru.pelraro.mrgservice.advertising;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import ru.pelraro.mrgservice.advertising.controllers.PlayableAdsController;

/** Shows a playable (a local HTML page) full screen, with a background while it loads and a timed close button. */
public class PlayableAdsFragment extends AdsBaseFragment {

    private PlayableAdsController controller;

    private WebView webView;

    private ImageView background;

    private ProgressBar progressBar;

    private TextView closeButton;

    private ProgressBar closeProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate, which runs before onCreateDialog and onCreateView; both of those use
        // the controller.
        controller = new PlayableAdsController(this, getArguments());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back is overridden without calling super, so the dialog's default dismiss never runs and
        // the controller alone decides what back does.
        return new Dialog(getActivity(), R.style.NotTranslucentTheme) {
            @Override
            public void onBackPressed() {
                controller.onBackPressed();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.playable_ads, container, false);
        webView = view.findViewById(R.id.web_view);
        background = view.findViewById(R.id.image);
        progressBar = view.findViewById(R.id.progress_bar);
        closeButton = view.findViewById(R.id.close_button);
        closeProgress = view.findViewById(R.id.close_progress);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onCloseButtonClick();
            }
        });
        controller.onViewCreated();
        return view;
    }

    @Override
    public void onPause() {
        controller.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        controller.onResume();
        super.onResume();
    }

    public WebView getWebView() {
        return webView;
    }

    /** Loads the cached page; file access is off by default from API 30. */
    public void showAdsFromFilePath(String filePath) {
        webView.getSettings().setAllowFileAccess(true);
        webView.loadUrl(Uri.fromFile(new File(filePath)).toString());
    }

    public void showImageBackground(Drawable drawable) {
        background.setImageDrawable(drawable);
        background.setVisibility(View.VISIBLE);
    }

    public void hideImageBackground() {
        // GONE frees the background's layout space, unlike the INVISIBLE used for the close
        // button.
        background.setVisibility(View.GONE);
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    public void setCloseButtonText(String text) {
        closeButton.setText(text);
    }

    public void setCloseButtonProgress(int progress) {
        closeProgress.setProgress(progress);
    }

    /** The close button's "X" state: the countdown is over. */
    public void setCloseButtonBackground() {
        // Clears the countdown text and swaps the button's background to the close icon. The
        // progress ring is hidden but keeps its space.
        closeButton.setText("");
        closeButton.setBackgroundResource(R.drawable.ic_banner_close);
        closeProgress.setVisibility(View.INVISIBLE);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
        closeProgress.setVisibility(View.VISIBLE);
    }

    public void hideCloseButton() {
        // INVISIBLE rather than GONE keeps both views' layout space while they are hidden.
        closeButton.setVisibility(View.INVISIBLE);
        closeProgress.setVisibility(View.INVISIBLE);
    }
}
