/*
 * Static helpers that create a ProgressDialog, show it immediately and return it. One style is a
 * horizontal determinate bar and the other is the default indeterminate spinner. Both dialogs are
 * non-cancelable, so the caller keeps the returned dialog to update and dismiss it.
 */
package ru.ixtalia.uitools.progress;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogHelper {

    public static ProgressDialog showProgressDialog(Context context, int msgId) {
        return showProgressDialog(context, context.getString(msgId));
    }

    public static ProgressDialog showProgressDialog(Context context, CharSequence msg) {
        final ProgressDialog pDial = new ProgressDialog(context);
        pDial.setMessage(msg);
        pDial.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Non-cancelable, so the back button or a touch outside the dialog cannot close it.
        pDial.setCancelable(false);
        pDial.show();
        return pDial;
    }

    public static ProgressDialog showIndeterminateDialog(Context context, int msgId) {
        return showIndeterminateDialog(context, context.getString(msgId));
    }

    public static ProgressDialog showIndeterminateDialog(Context context, CharSequence msg) {
        final ProgressDialog pDial = new ProgressDialog(context);
        pDial.setMessage(msg);
        pDial.setCancelable(false);
        pDial.show();
        return pDial;
    }

    /**
     * Resolves the string through the dialog's own context, so no separate Context is needed.
     */
    public static void updateProgress(ProgressDialog pDial, int currentProgress, int msgId) {
        updateProgress(pDial, currentProgress, pDial.getContext().getString(msgId));
    }

    /**
     * The progress value is measured against the dialog's max, which these helpers never change
     * from the ProgressDialog default of 100.
     */
    public static void updateProgress(ProgressDialog pDial, int currentProgress, CharSequence msg) {
        pDial.setMessage(msg);
        pDial.setProgress(currentProgress);
    }

}
