/*
 * Drives the activity's ProgressBar helper, chosen by request code, through the task lifecycle for
 * any result type. The bar is shown before execution and receives progress and max from each
 * publish. It is hidden on cancellation or after completion.
 */
package ru.ixtalia.uitools.progress_taskfragment;

import android.support.v4.app.FragmentActivity;
import android.widget.ProgressBar;

import ru.ixtalia.uitools.taskfragment.TaskFragment;

public abstract class DeterminateProgressTaskFragment<TActivity extends FragmentActivity & ProgressTaskFragmentCallback<ProgressBar, TResult>, TParams, TResult> extends TaskFragment<TActivity, TParams, Integer, TResult> {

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
    protected void onPostExecute(TActivity activity, TResult result) {
        // The bar is hidden first and then the superclass's onPostExecute runs with the result.
        activity.getProgressBarHelper(getRequestCode()).hideProgressBar();
        super.onPostExecute(activity, result);
    }

}
