/*
 * Shows the activity's progress view for this request code before the task runs and hides it on
 * cancel or completion. Progress values are not applied to the view, so any View can serve as an
 * indeterminate indicator. The result type is Exception.
 */
package ru.ixtalia.uitools.progress_taskfragment;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import ru.ixtalia.uitools.taskfragment.ExceptionResultTaskFragment;

public abstract class IndeterminateProgressExceptionResultTaskFragment<TActivity extends FragmentActivity & ProgressTaskFragmentCallback<View, Exception>, TParams, TProgress> extends ExceptionResultTaskFragment<TActivity, TParams, TProgress> {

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
    protected void onPostExecute(TActivity activity, Exception result) {
        // The view is hidden before the superclass's onPostExecute runs, while onCancelled hides
        // it after the superclass call.
        activity.getProgressBarHelper(getRequestCode()).hideProgressBar();
        super.onPostExecute(activity, result);
    }


}
