/*
 * Shows and hides the activity's progress view, looked up by request code, around a task with any
 * progress and result types. Published progress values never reach the view, which only signals
 * that work is under way.
 */
package ru.ixtalia.uitools.progress_taskfragment;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import ru.ixtalia.uitools.taskfragment.TaskFragment;

public abstract class IndeterminateProgressTaskFragment<TActivity extends FragmentActivity & ProgressTaskFragmentCallback<View, TResult>, TParams, TProgress, TResult> extends TaskFragment<TActivity, TParams, TProgress, TResult> {

    @Override
    protected void onPreExecute(TActivity activity) {
        super.onPreExecute(activity);
        activity.getProgressBarHelper(getRequestCode()).showProgressBar();
    }

    @Override
    protected void onCancelled(TActivity activity) {
        super.onCancelled(activity);
        activity.getProgressBarHelper(getRequestCode()).hideProgressBar();
    }

    @Override
    protected void onPostExecute(TActivity activity, TResult result) {
        // Hidden first, so the superclass's onPostExecute runs with the progress view already
        // gone.
        activity.getProgressBarHelper(getRequestCode()).hideProgressBar();
        super.onPostExecute(activity, result);
    }


}
