/*
 * Tracks the soft keyboard's state in static fields and relays open, resize and close events to
 * Unity through NativeEditBoxHandler. showKeyboard sets isKeyboardOpened at once and then posts
 * the InputMethodManager call to the UI thread through HustleCastleActivity.instance. hideKeyboard
 * clears the flag inside its posted runnable. KeyboardSizeListener feeds measured geometry into
 * onKeyboardSizeChanged. initialize must run before destroy, which dereferences the listener it
 * creates.
 */
package com.my.hustlecastle;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardController {
	private static final String LOG_TAG = "KeyboardController";
	/**
	 * Created by initialize and null until then.
	 */
	private static KeyboardSizeListener keyboardSizeListener;
	/**
	 * Set before the UI-thread work runs, so a second showKeyboard call in the same burst returns
	 * early.
	 */
	private static boolean isKeyboardOpened;
	/**
	 * Fractions of the screen size as computed by KeyboardSizeListener; all three are zero while
	 * the keyboard is closed.
	 */
	private static float keyboardLeft, keyboardWidth, keyboardHeight;
	/**
	 * Built when the class loads, so it binds to the looper of whichever thread first touches this
	 * class.
	 */
	private static Handler handlerToDelayedHideNavigation = new Handler();
	private static Runnable delayedHideNavigation = new Runnable() {
		@Override
		public void run() {
			HustleCastleActivity.instance.setFlagsToHideNavigationBar();
		}};

	public static void initialize(){
		keyboardSizeListener = new KeyboardSizeListener();
	}
	public static void destroy(){
		keyboardSizeListener.destroy();
	}
	public static boolean isKeyboardOpened(){
		return isKeyboardOpened;
	}
	public static float getCurrentKeyboardLeft(){
		return keyboardLeft;
	}
	public static float getCurrentKeyboardWidth(){
		return keyboardWidth;
	}
	public static float getCurrentKeyboardHeight(){
		return keyboardHeight;
	}
	
	public static void showKeyboard(final EditText edit){
		if(isKeyboardOpened())
			return;
		isKeyboardOpened = true;
		HustleCastleActivity.instance.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) HustleCastleActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
				// Unity hears of the opening right after the request, before any size is measured;
				// the later size callback sends the state again.
				KeyboardController.onKeyboardOpened();
			}
		});
	}
	
	public static void hideKeyboard(){
		Log.d(LOG_TAG, "KeyboardController.hideKeyboard");
		if(!isKeyboardOpened()){
			Log.d(LOG_TAG, "KeyboardController.hideKeyboard !isKeyboardOpened");
			return;
		}
		HustleCastleActivity.instance.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				View focusedView = HustleCastleActivity.instance.getCurrentFocus();
				// With no focused view, the flag is cleared but Unity gets no close event and the
				// navigation bar is not re-hidden.
				if(focusedView == null){
					Log.d(LOG_TAG, "KeyboardController.hideKeyboard no current focus");
					isKeyboardOpened = false;
					return;
				}
				isKeyboardOpened = false;
				InputMethodManager keyboard = (InputMethodManager) HustleCastleActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Focus is cleared before hiding so the edit field no longer owns input once the
				// keyboard goes.
				HustleCastleActivity.instance.getWindow().getDecorView().clearFocus();
				keyboard.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
				Log.d(LOG_TAG, "KeyboardController.hideKeyboard success");
				// Passing true marks the end of editing, so Unity is notified even when no edit
				// box is left.
				KeyboardController.onKeyboardClosed(true);
			}
		});
	}

	public static void hideKeyboardByBackPressed(){
		Log.d(LOG_TAG, "KeyboardController.hideKeyboardByBackPressed");
		// The system has already dismissed the keyboard here, so only the flag and the
		// notification are updated; with false, the event is dropped if no edit box exists.
		isKeyboardOpened = false;
		onKeyboardClosed(false);
	}
	public static void onPause() {
		// Pausing hides the keyboard only while an edit box exists.
		if(!NativeEditBoxHandler.containsAnyEditBox())
			return;
		hideKeyboard();
	}
	
	public static void onKeyboardOpened(){
		Log.d(LOG_TAG, "KeyboardController.onKeyboardOpened");
		if(!NativeEditBoxHandler.containsAnyEditBox()){
			Log.d(LOG_TAG, "KeyboardController.onKeyboardOpened return");
			return;
		}
		NativeEditBoxHandler.sendKeyboardStateToUnity(false);
	}
	public static void onKeyboardSizeChanged(float _keyboardLeft, float _keyboardWidth, float _keyboardHeight){
		// Stored before the edit-box check, so the getters report current geometry even when
		// nothing is forwarded.
		keyboardLeft = _keyboardLeft;
		keyboardWidth = _keyboardWidth;
		keyboardHeight = _keyboardHeight;
		Log.d(LOG_TAG, "KeyboardController.onKeyboardSizeChanged");
		if(!NativeEditBoxHandler.containsAnyEditBox()){
			Log.d(LOG_TAG, "KeyboardController.onKeyboardSizeChanged return");
			return;
		}
		NativeEditBoxHandler.sendKeyboardStateToUnity(false);
	}

	public static void onKeyboardClosed(boolean onEndEdit){
		Log.d(LOG_TAG, "KeyboardController.onKeyboardClosed");
		// An end-of-edit close is always forwarded; other closes need an edit box.
		if(!onEndEdit && !NativeEditBoxHandler.containsAnyEditBox()){
			Log.d(LOG_TAG, "KeyboardController.onKeyboardClosed return");
			return;
		}
		NativeEditBoxHandler.sendKeyboardStateToUnity(onEndEdit);

		// re-hide the navigation bar once the keyboard has gone
		handlerToDelayedHideNavigation.postDelayed(delayedHideNavigation, 500);

	}
}
