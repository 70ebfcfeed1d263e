/*
 * Static helpers that build and immediately show AppCompat alert dialogs: a plain message, yes/no,
 * retry/abort, a pick from an array resource, and a single-line text input. Each overload taking a
 * resource id resolves the string through the context and hands off to its String twin. Results
 * reach the caller only through the callback objects, which the button, item or dismiss listeners
 * call. Nothing is returned and no state is kept between calls, so every dialog is independent.
 */
package ru.ixtalia.uitools.alert;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import ru.ixtalia.uitools.R;

/**
 * Dialogs shown over an activity. The app's theme is AppCompat, so the support AlertDialog is used.
 */
public class AlertHelper {

    /**
     * Only "yes" is reported. The default body does nothing, so subclasses override only what they
     * need. "No", back and outside taps close the dialog silently.
     */
    public static abstract class YesNoDefaultCallback {
        public void yesClicked() {
        }
    }

    /**
     * Both methods have empty defaults. Exactly one of them is called per dialog, chosen in the
     * dismiss listener of retryAbortAlert.
     */
    public static abstract class RetryAbortDefaultCallback {
        public void retryClicked() {
        }

        public void abortClicked() {
        }
    }

    /**
     * index is the zero-based position of the tapped entry in the array resource given to
     * choiceAlert.
     */
    public interface ChoiceAlertCallback {
        void itemClicked(int index);
    }

    /**
     * Unlike the other callbacks, okClicked is abstract, so every caller must handle the entered
     * text.
     */
    public static abstract class InputAlertCallback {
        public abstract void okClicked(String input);
    }

    public static void alert(Context context, int messageRes) {
        alert(context, context.getString(messageRes));
    }

    public static void alert(Context context, String message) {
        // A null listener makes OK only dismiss the dialog, with no callback.
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void alert(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void yesNoAlert(Context context, int messageRes, YesNoDefaultCallback callback) {
        yesNoAlert(context, context.getString(messageRes), callback);
    }

    /**
     * callback must be non-null because it is dereferenced unconditionally on "yes". A null
     * negative listener means "no" just closes.
     */
    public static void yesNoAlert(Context context, String message, final YesNoDefaultCallback callback) {
        new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.yesClicked();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Closing the dialog in any other way than "retry" counts as abort.
     */
    public static void retryAbortAlert(Context context, String message, final RetryAbortDefaultCallback callback) {
        // A one-element array lets the anonymous click listener change a value that the dismiss
        // listener later reads, since captured locals must be final. It starts false, so any close
        // that is not "retry" counts as abort.
        final boolean[] retry = {false};
        new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(R.string.alert_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button's click listener runs before the dialog dismisses itself, so
                        // the flag is set by the time onDismiss reads it.
                        retry[0] = true;
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // onDismiss fires once for any way of closing, whether a button, back or
                        // an outside tap, so the caller always gets exactly one of the two
                        // callbacks.
                        if (retry[0]) {
                            callback.retryClicked();
                        } else {
                            callback.abortClicked();
                        }
                    }
                })
                .show();
    }

    /**
     * Tapping an item reports its index and closes the list. Closing it any other way reports
     * nothing.
     */
    public static void choiceAlert(Context context, String title, int itemsArrayRes, final ChoiceAlertCallback callback) {
        new AlertDialog.Builder(context).setTitle(title)
                .setItems(itemsArrayRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.itemClicked(which);
                    }
                })
                .show();
    }

    public static void inputAlert(Context context, String title, String defaultText, final InputAlertCallback callback) {
        // The input field is created in code and used as the whole dialog body. It is pre-filled
        // with defaultText, and the text as it stands at OK time, possibly empty, is passed on.
        // Cancel reports nothing.
        final EditText editText = new EditText(context);
        editText.setSingleLine();
        editText.setText(defaultText);
        new AlertDialog.Builder(context).setTitle(title).setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.okClicked(editText.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
