/*
 * Ties the task lifecycle to the activity's ProgressBar helper for this fragment's request code.
 * The bar is shown before the work runs and updated from each progress publish. It is hidden on
 * cancel or completion, and the task's result type is Exception.
 */
package ru.ixtalia.uitools.progress_taskfragment;

import android.support.v4.app.FragmentActivity;
import android.widget.ProgressBar;

import ru.ixtalia.uitools.taskfragment.ExceptionResultTaskFragment;

public abstract class DeterminateProgressExceptionResultTaskFragment<TActivity extends FragmentActivity & ProgressTaskFragmentCallback<ProgressBar, Exception>, TParams> extends ExceptionResultTaskFragment<TActivity, TParams, Integer> {

    @Override
    protected void onPreExecute(TActivity activity) {
        super.onPreExecute(activity);
        activity.getProgressBarHelper(getRequestCode()).showProgressBar();
    }

    @Override
    protected void onProgressUpdate(TActivity activity, Integer... values) {
        super.onProgressUpdate(activity, values);
        activity.getProgressBarHelper(getRequestCode()).getProgressBar().setMax(values[1]);
        activity.getProgressBarHelper(getRequestCode()).getProgressBar().setProgress(values[0]);
    }

    @Override
    protected void onCancelled(TActivity activity) {
        super.onCancelled(activity);
        activity.getProgressBarHelper(getRequestCode()).hideProgressBar();
    }

    @Override
    protected void onPostExecute(TActivity activity, Exception result) {
        // The bar is hidden before the superclass's onPostExecute runs. onCancelled uses the
        // opposite order, hiding after the superclass call.
        activity.getProgressBarHelper(getRequestCode()).hideProgressBar();
        super.onPostExecute(activity, result);
    }


}
