/*
 * Lets the activity provide the progress helper for each task request code, so several tasks can
 * use different indicators.
 */
package ru.ixtalia.uitools.progress_taskfragment;

import android.view.View;

import ru.ixtalia.uitools.progress.ProgressBarHelper;
import ru.ixtalia.uitools.taskfragment.TaskFragmentCallback;

public interface ProgressTaskFragmentCallback<TProgressbar extends View, TResult> extends TaskFragmentCallback<TResult> {

    ProgressBarHelper<TProgressbar> getProgressBarHelper(int taskRequestCode);

}
