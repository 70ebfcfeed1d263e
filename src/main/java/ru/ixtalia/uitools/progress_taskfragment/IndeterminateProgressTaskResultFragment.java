/*
 * Wraps the subclass's background work so that failures travel back as data rather than as thrown
 * exceptions. The outcome becomes a TaskFragmentResult holding either the value or the exception.
 * That result then goes through the inherited show-and-hide progress handling.
 */
package ru.ixtalia.uitools.progress_taskfragment;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import ru.ixtalia.uitools.taskfragment.TaskFragmentResult;

public abstract class IndeterminateProgressTaskResultFragment<TActivity extends FragmentActivity & ProgressTaskFragmentCallback<View, TaskFragmentResult<TResult>>, TParam, TProgress, TResult> extends IndeterminateProgressTaskFragment<TActivity, TParam, TProgress, TaskFragmentResult<TResult>> {

    @Override
    protected TaskFragmentResult<TResult> doInBackground(ICanPublishProgress callback, TParam... params) {
        TaskFragmentResult<TResult> result;
        try {
            TResult data = doInBackgroundWithException(callback, params);
            result = new TaskFragmentResult<>(data, null);
        } catch (Exception e) {
            result = new TaskFragmentResult<>(null, e);
        }
        return result;
    }

    /**
     * Subclasses put the actual work here and may throw; doInBackground turns the outcome into a
     * TaskFragmentResult.
     */
    protected abstract TResult doInBackgroundWithException(ICanPublishProgress callback, TParam... params) throws Exception;

}
