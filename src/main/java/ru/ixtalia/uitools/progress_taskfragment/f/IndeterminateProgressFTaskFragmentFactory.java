/*
 * Creates or reuses a task fragment through FTaskFragmentFactory. The callback fragment must also
 * supply a View-based progress helper for the result type.
 */
package ru.ixtalia.uitools.progress_taskfragment.f;

import android.view.View;

import ru.ixtalia.uitools.progress_taskfragment.ProgressTaskFragmentCallback;
import ru.ixtalia.uitools.taskfragment.FTaskCallbackFragment;
import ru.ixtalia.uitools.taskfragment.FTaskFragment;
import ru.ixtalia.uitools.taskfragment.FTaskFragmentFactory;

public class IndeterminateProgressFTaskFragmentFactory {

    public static <TTaskFragment extends FTaskFragment<TFragment, TParam, TProgress, TResult>, TFragment extends FTaskCallbackFragment & ProgressTaskFragmentCallback<View, TResult>, TParam, TProgress, TResult>
    TTaskFragment createAndAttachInstance(final TFragment fragment, Class<TTaskFragment> taskFragmentClass, int requestCode) {
        return FTaskFragmentFactory.<TTaskFragment,TFragment,TParam,TProgress,TResult>createAndAttachInstance(fragment, taskFragmentClass, requestCode);
    }

}
