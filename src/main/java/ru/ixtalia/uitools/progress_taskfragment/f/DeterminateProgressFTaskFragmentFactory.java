/*
 * Creates or reuses a task fragment through FTaskFragmentFactory. The callback fragment's type is
 * tightened so that it must also supply a ProgressBar helper for the task's result type. Nothing
 * is done beyond that delegated call.
 */
package ru.ixtalia.uitools.progress_taskfragment.f;

import android.widget.ProgressBar;

import ru.ixtalia.uitools.progress_taskfragment.ProgressTaskFragmentCallback;
import ru.ixtalia.uitools.taskfragment.FTaskCallbackFragment;
import ru.ixtalia.uitools.taskfragment.FTaskFragment;
import ru.ixtalia.uitools.taskfragment.FTaskFragmentFactory;

public class DeterminateProgressFTaskFragmentFactory {

    public static <TTaskFragment extends FTaskFragment<TFragment, TParam, TProgress, TResult>, TFragment extends FTaskCallbackFragment & ProgressTaskFragmentCallback<ProgressBar, TResult>, TParam, TProgress, TResult>
    TTaskFragment createAndAttachInstance(final TFragment fragment, Class<TTaskFragment> taskFragmentClass, int requestCode) {
        // The explicit type arguments pass these bounds through unchanged. The returned task may
        // be an existing one found by tag rather than a new instance.
        return FTaskFragmentFactory.<TTaskFragment,TFragment,TParam,TProgress,TResult>createAndAttachInstance(fragment, taskFragmentClass, requestCode);
    }

}
