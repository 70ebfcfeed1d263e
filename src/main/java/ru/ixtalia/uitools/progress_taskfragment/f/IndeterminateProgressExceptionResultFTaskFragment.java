/*
 * Shows and hides a plain View as an indeterminate progress indicator around an
 * exception-reporting task. Progress values are not handled, so TProgress can be any type. The
 * indicator comes from the callback fragment's helper for this task's request code.
 */
package ru.ixtalia.uitools.progress_taskfragment.f;

import android.view.View;

import ru.ixtalia.uitools.progress_taskfragment.ProgressTaskFragmentCallback;
import ru.ixtalia.uitools.taskfragment.ExceptionResultFTaskFragment;
import ru.ixtalia.uitools.taskfragment.FTaskCallbackFragment;

public abstract class IndeterminateProgressExceptionResultFTaskFragment<TFragment extends FTaskCallbackFragment & ProgressTaskFragmentCallback<View, Exception>, TParams, TProgress>
        extends ExceptionResultFTaskFragment<TFragment, TParams, TProgress> {

    @Override
    protected void onPreExecute(TFragment fragment) {
        super.onPreExecute(fragment);
        fragment.getProgressBarHelper(getRequestCode()).showProgressBar();
    }

    @Override
    protected void onCancelled(TFragment fragment) {
        super.onCancelled(fragment);
        fragment.getProgressBarHelper(getRequestCode()).hideProgressBar();
    }

    @Override
    protected void onPostExecute(TFragment fragment, Exception result) {
        // The indicator is hidden before the parent hands the Exception, or null, to
        // taskFragmentCompleted.
        fragment.getProgressBarHelper(getRequestCode()).hideProgressBar();
        super.onPostExecute(fragment, result);
    }

}
