package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Detects soft keyboard show/hide from layout changes of the content view.
 * @hide
 */
public final class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Owner activity.
     */
    public final BaseActivity activity;

    /**
     * Constructor.
     * @param activity Owner activity.
     */
    public KeyboardVisibilityListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGlobalLayout() {
        View view = activity.findViewById(android.R.id.content);
        if (view == null) {
            return;
        }
        Rect r = new Rect();
        // getWindowVisibleDisplayFrame fills r with the area left visible by system windows such
        // as the keyboard.
        view.getWindowVisibleDisplayFrame(r);
        int screenHeight = view.getRootView().getHeight();

        // r.bottom is the position above soft keypad or device button.
        // If keypad is shown, the r.bottom is smaller than that before.
        int keypadHeight = screenHeight - r.bottom;

        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Events are dispatched only while an input method is active and accepting text, so a hide
        // seen without a focused editor is not reported.
        if (inputMethodManager != null && inputMethodManager.isActive() && inputMethodManager.isAcceptingText()) {
            // The keyboard counts as shown when the hidden height is more than 15% of the root
            // height. On a 2000-pixel root that means more than 300 pixels, which keeps the
            // navigation bar from counting.
            Boolean isKeyboardShown = keypadHeight > screenHeight * 0.15F;
            activity.keyboardVisible.postValue(isKeyboardShown);
        }
    }
}
