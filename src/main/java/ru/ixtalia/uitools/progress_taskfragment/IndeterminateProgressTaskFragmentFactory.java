/*
 * Requires an activity offering View-based progress helpers and otherwise delegates unchanged to
 * TaskFragmentFactory.createAndAttachInstance.
 */
package ru.ixtalia.uitools.progress_taskfragment;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import ru.ixtalia.uitools.taskfragment.TaskFragment;
import ru.ixtalia.uitools.taskfragment.TaskFragmentFactory;

public class IndeterminateProgressTaskFragmentFactory {

    /**
     * The generic bound is the only difference from a direct TaskFragmentFactory call.
     */
    public static <TTaskFragment extends TaskFragment<TActivity, TParam, TProgress, TResult>,
            TActivity extends FragmentActivity & ProgressTaskFragmentCallback<View, TResult>,
            TParam, TProgress, TResult> TTaskFragment createAndAttachInstance(TActivity activity, Class<TTaskFragment> clazz, int requestCode) {
        return TaskFragmentFactory.createAndAttachInstance(activity, clazz, requestCode);
    }

}
