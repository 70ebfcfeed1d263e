/*
 * Wraps a task of any result type with an indeterminate View indicator. The indicator is shown in
 * onPreExecute and hidden on cancel or completion. Progress updates are left to the parent's empty
 * default.
 */
package ru.ixtalia.uitools.progress_taskfragment.f;

import android.view.View;

import ru.ixtalia.uitools.progress_taskfragment.ProgressTaskFragmentCallback;
import ru.ixtalia.uitools.taskfragment.FTaskCallbackFragment;
import ru.ixtalia.uitools.taskfragment.FTaskFragment;

public abstract class IndeterminateProgressFTaskFragment<TFragment extends FTaskCallbackFragment & ProgressTaskFragmentCallback<View, TResult>, TParams, TProgress, TResult>
        extends FTaskFragment<TFragment, TParams, TProgress, TResult> {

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
    protected void onPostExecute(TFragment fragment, TResult result) {
        // Hiding precedes delivery, so the callback can show its own UI over a hidden indicator.
        fragment.getProgressBarHelper(getRequestCode()).hideProgressBar();
        super.onPostExecute(fragment, result);
    }

}
