/*
 * Ties a determinate ProgressBar to a task with any result type. The bar is shown before the work
 * starts, resized and moved on each progress update, and hidden on cancel or completion. Each step
 * looks up the bar through the callback fragment by this task's request code.
 */
package ru.ixtalia.uitools.progress_taskfragment.f;

import android.widget.ProgressBar;

import ru.ixtalia.uitools.progress_taskfragment.ProgressTaskFragmentCallback;
import ru.ixtalia.uitools.taskfragment.FTaskCallbackFragment;
import ru.ixtalia.uitools.taskfragment.FTaskFragment;

public abstract class DeterminateProgressFTaskFragment<TFragment extends FTaskCallbackFragment & ProgressTaskFragmentCallback<ProgressBar, TResult>, TParams, TResult>
        extends FTaskFragment<TFragment, TParams, Integer, TResult> {

    @Override
    protected void onPreExecute(TFragment fragment) {
        super.onPreExecute(fragment);
        fragment.getProgressBarHelper(getRequestCode()).showProgressBar();
    }

    @Override
    protected void onProgressUpdate(TFragment fragment, Integer... progress) {
        super.onProgressUpdate(fragment, progress);
        // Expects progress as (current, max). For example, publishing (5, 20) sets the max to 20
        // and then the progress to 5. Publishing only one value throws.
        fragment.getProgressBarHelper(getRequestCode()).getProgressBar().setMax(progress[1]);
        fragment.getProgressBarHelper(getRequestCode()).getProgressBar().setProgress(progress[0]);
    }

    @Override
    protected void onCancelled(TFragment fragment) {
        super.onCancelled(fragment);
        fragment.getProgressBarHelper(getRequestCode()).hideProgressBar();
    }

    @Override
    protected void onPostExecute(TFragment fragment, TResult result) {
        // Hiding comes first so that taskFragmentCompleted runs with the bar already gone.
        fragment.getProgressBarHelper(getRequestCode()).hideProgressBar();
        super.onPostExecute(fragment, result);
    }

}
