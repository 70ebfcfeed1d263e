/*
 * Shows and hides the soft keyboard for a view through the InputMethodManager taken from the
 * view's context. showKeyboard and hideKeyboard post their work to the view's queue, so it runs
 * after pending layout and attachment. hideKeyboardWithoutPost acts at once and needs the view
 * already in a window.
 */
package ru.ixtalia.uitools.edittext;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class EditTextHelper {

    /**
     * Focuses the view and shows the keyboard once the view is attached, so it works from onCreate.
     */
    public static void showKeyboard(final View view) {
        view.requestFocus();
        view.post(new Runnable() {
            @Override
            public void run() {
                inputMethodManager(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    public static void hideKeyboard(final View view) {
        view.post(new Runnable() {
            @Override
            public void run() {
                hideKeyboardWithoutPost(view);
            }
        });
    }

    public static void hideKeyboardWithoutPost(View view) {
        // The window token ties the request to the view's window. Flags 0 hide the keyboard
        // whether it was shown implicitly or explicitly.
        inputMethodManager(view).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private static InputMethodManager inputMethodManager(View view) {
        return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
