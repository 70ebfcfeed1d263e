/*
 * Adds value-plus-exception results to the indeterminate-progress task. Subclasses implement
 * doInBackgroundWithException and may throw. doInBackground packs either the returned value or the
 * caught Exception into a TaskFragmentResult for the callback.
 */
package ru.ixtalia.uitools.progress_taskfragment.f;

import android.view.View;

import ru.ixtalia.uitools.progress_taskfragment.ProgressTaskFragmentCallback;
import ru.ixtalia.uitools.taskfragment.FTaskCallbackFragment;
import ru.ixtalia.uitools.taskfragment.FTaskFragment;
import ru.ixtalia.uitools.taskfragment.TaskFragmentResult;

public abstract class IndeterminateProgressFTaskResultFragment<TFragment extends FTaskCallbackFragment & ProgressTaskFragmentCallback<View, TaskFragmentResult<TResult>>, TParam, TProgress, TResult>
        extends IndeterminateProgressFTaskFragment<TFragment, TParam, TProgress, TaskFragmentResult<TResult>> {

    @Override
    protected TaskFragmentResult<TResult> doInBackground(FTaskFragment<TFragment, TParam, TProgress, TaskFragmentResult<TResult>>.ICanPublishProgress canPublishProgress, TParam... params) {
        // If the work returns null without throwing, both result and exception stay null.
        TResult result = null;
        Exception exception = null;
        try {
            result = doInBackgroundWithException(canPublishProgress, params);
        } catch (Exception e) {
            exception = e;
        }
        // Only Exception is caught, so an Error thrown by the work propagates out of
        // doInBackground.
        return new TaskFragmentResult<TResult>(result, exception);
    }

    /**
     * Runs on the background thread. The return value becomes the result, and a thrown Exception
     * becomes the exception.
     */
    protected abstract TResult doInBackgroundWithException(FTaskFragment<TFragment, TParam, TProgress, TaskFragmentResult<TResult>>.ICanPublishProgress canPublishProgress, TParam... params) throws Exception;

}
