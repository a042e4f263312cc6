/*
 * A dialog fragment that shows one image and routes image clicks, close clicks, back presses and
 * pause/resume to a StaticAdsController, which onCreate builds from the arguments. The controller
 * calls back into positionImageView, showImageAdDrawable and showCloseButton to lay out the image
 * and reveal the close button.
 */
package ru.pelraro.mrgservice.advertising;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ru.pelraro.mrgservice.advertising.controllers.StaticAdsController;

/** Shows an image campaign full screen, with a close button once the image is in. */
public class StaticAdsFragment extends AdsBaseFragment {

    private StaticAdsController controller;

    private ImageView imageView;

    private View closeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = new StaticAdsController(this, getArguments());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.NotTranslucentTheme) {
            @Override
            public void onBackPressed() {
                // Back goes to the controller instead of the dialog's default dismiss.
                controller.onBackPressed();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.static_ads, container, false);
        imageView = view.findViewById(R.id.image);
        closeButton = view.findViewById(R.id.close_button);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onImageClick();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onCloseButtonClick();
            }
        });
        // Called after both views are found and both listeners are set, so the controller can use
        // them at once.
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

    /** Sizes the image view to the bitmap scaled to fit the screen, centred. */
    public void positionImageView(int bitmapWidth, int bitmapHeight) {
        DisplayMetrics screen = getResources().getDisplayMetrics();
        // Takes the smaller ratio so the whole bitmap fits the screen: an 800x400 bitmap on a
        // 1080x1920 screen gives min(1.35, 4.8) = 1.35, so the view becomes 1080x540.
        float scale = Math.min((float) screen.widthPixels / bitmapWidth, (float) screen.heightPixels / bitmapHeight);
        // Gravity.CENTER centres the scaled view in its parent and leaves the unused margin split
        // on both sides.
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                Math.round(bitmapWidth * scale), Math.round(bitmapHeight * scale), Gravity.CENTER));
    }

    public void showImageAdDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }
}
