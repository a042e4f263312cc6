package com.my.hustlecastle;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.unity3d.player.UnityPlayer;

/**
 * The native edit boxes that stand over the game's input fields live in the activity's views; the
 * keyboard's state goes to the engine as "SetKeyboardState" with
 * "opened|left|width|height|onEndEdit" (left, width and height as fractions of the screen).
 */
public class NativeEditBoxHandler {

    public static boolean containsAnyEditBox() {
        HustleCastleActivity activity = HustleCastleActivity.instance;
        return activity != null && containsEditBox(activity.getWindow().getDecorView());
    }

    private static boolean containsEditBox(View view) {
        if (view instanceof EditText) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsEditBox(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void sendKeyboardStateToUnity(boolean onEndEdit) {
        UnityPlayer.UnitySendMessage("MainObject", "SetKeyboardState", KeyboardController.isKeyboardOpened()
                + "|" + KeyboardController.getCurrentKeyboardLeft()
                + "|" + KeyboardController.getCurrentKeyboardWidth()
                + "|" + KeyboardController.getCurrentKeyboardHeight()
                + "|" + onEndEdit);
    }
}
