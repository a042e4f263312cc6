/*
 * Measures the soft keyboard with an invisible PopupWindow that has zero width and full height and
 * resizes with the input method. The popup's visible display frame is compared with the screen
 * size. Layout and pre-draw callbacks both run handleOnGlobalLayout, which reports to
 * KeyboardController only when height, left or width differ from the last report. Values are sent
 * as fractions of screen width and height, and a zero height is sent as all zeros.
 */
package com.my.hustlecastle;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

public class KeyboardSizeListener extends PopupWindow {
	private static final String LOG_TAG = "KeyboardSizeListener";
	private RelativeLayout popupView;
    private int previousKeyboardHeight;
    private int previousKeyboardLeft;
    private int previousKeyboardWidth;
    private View rootView;
    /**
     * On KitKat and later this is the real display size including system decor, so height is
     * measured from the physical bottom edge.
     */
    private Point screenSize;

    public KeyboardSizeListener() {
    	initialize();
    }
    
    private void initialize() {
    	popupView = new RelativeLayout(HustleCastleActivity.instance);
    	popupView.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
    	popupView.setBackgroundColor(Color.argb(0, 0, 0, 0));
    	setContentView(popupView);
    	// ADJUST_RESIZE makes the popup's visible frame shrink when the keyboard appears, which is
    	// what handleOnGlobalLayout measures.
    	setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setInputMethodMode(INPUT_METHOD_NEEDED); 
		rootView = HustleCastleActivity.instance.findViewById(android.R.id.content);
		// Zero width keeps the popup from taking any horizontal space over the game view while it
		// still spans the full height.
		setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        screenSize = new Point();
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        	HustleCastleActivity.instance.getWindowManager().getDefaultDisplay().getSize(screenSize);
        else
        	HustleCastleActivity.instance.getWindowManager().getDefaultDisplay().getRealSize(screenSize);
        popupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        	@Override
        	public void onGlobalLayout() {
        		if (popupView != null)
        			handleOnGlobalLayout();
        	}
        });
        // Also checking before each draw catches frame changes that arrive without a layout pass;
        // returning true lets the draw proceed.
        popupView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if (popupView != null) {
					handleOnGlobalLayout();
				}
				return true;
			}
		});
        // Posted so the popup is shown only after the root view is attached and has a window
        // token.
        rootView.post(new Runnable() {
        	public void run() {
        		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        		showAtLocation(rootView, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
        	}});
    }
    public void destroy(){
    	dismiss();
    }
    private void onKeyboardShown(float keyboardLeft, float keyboardWidth, float keyboardHeight){
    	Log.d(LOG_TAG, "onKeyboardShown");
    	KeyboardController.onKeyboardSizeChanged(keyboardLeft, keyboardWidth, keyboardHeight);
    }
    private void onKeyboardClosed(){
    	Log.d(LOG_TAG, "onKeyboardClosed");
    	KeyboardController.onKeyboardSizeChanged(0, 0, 0);
    }
    private void handleOnGlobalLayout() {
		Rect rect = new Rect();
		popupView.getWindowVisibleDisplayFrame(rect);
        // For example, a 1920-pixel-high screen whose visible frame ends at 1200 gives a keyboard
        // height of 720.
        int keyboardHeight = screenSize.y - rect.bottom;
        int keyboardLeft = rect.left;
        int keyboardWidth = rect.width();
        if (previousKeyboardHeight != keyboardHeight || (previousKeyboardLeft != keyboardLeft)
                                                     || (previousKeyboardWidth != keyboardWidth)) {
        	// A zero height is reported as a close with zeros, whatever left and width are.
        	if(keyboardHeight == 0)
        		onKeyboardClosed();
        	else
        		onKeyboardShown((float)keyboardLeft / screenSize.x, (float)keyboardWidth / screenSize.x, (float)keyboardHeight / screenSize.y);
            // Updated only after a report, so the next call compares against what was last sent.
            previousKeyboardHeight = keyboardHeight;
            previousKeyboardLeft  = keyboardLeft;
            previousKeyboardWidth  = keyboardWidth;
        }
    }
}
