/*
 * Ties a determinate ProgressBar to a task whose result is the Exception thrown by its work, or
 * null. Each hook runs the parent step and then shows, updates or hides the bar that the callback
 * fragment returns for this task's request code. Progress arrives as Integer values: index 0 is
 * the current value and index 1 is the maximum.
 */
package ru.ixtalia.uitools.progress_taskfragment.f;

import android.widget.ProgressBar;

import ru.ixtalia.uitools.progress_taskfragment.ProgressTaskFragmentCallback;
import ru.ixtalia.uitools.taskfragment.ExceptionResultFTaskFragment;
import ru.ixtalia.uitools.taskfragment.FTaskCallbackFragment;

public abstract class DeterminateProgressExceptionResultFTaskFragment<TFragment extends FTaskCallbackFragment & ProgressTaskFragmentCallback<ProgressBar, Exception>, TParams>
        extends ExceptionResultFTaskFragment<TFragment, TParams, Integer> {

    @Override
    protected void onPreExecute(TFragment fragment) {
        super.onPreExecute(fragment);
        fragment.getProgressBarHelper(getRequestCode()).showProgressBar();
    }

    @Override
    protected void onProgressUpdate(TFragment fragment, Integer... progress) {
        super.onProgressUpdate(fragment, progress);
        // The maximum is set before the value, so the value is measured against the new range. For
        // example, publishing (30, 120) shows 30 of 120. Publishing fewer than two values throws
        // ArrayIndexOutOfBoundsException here.
        fragment.getProgressBarHelper(getRequestCode()).getProgressBar().setMax(progress[1]);
        fragment.getProgressBarHelper(getRequestCode()).getProgressBar().setProgress(progress[0]);
    }

    @Override
    protected void onCancelled(TFragment fragment) {
        super.onCancelled(fragment);
        fragment.getProgressBarHelper(getRequestCode()).hideProgressBar();
    }

    @Override
    protected void onPostExecute(TFragment fragment, Exception result) {
        // The bar is hidden before the parent passes the result on, so the callback already sees
        // it hidden.
        fragment.getProgressBarHelper(getRequestCode()).hideProgressBar();
        super.onPostExecute(fragment, result);
    }

}
