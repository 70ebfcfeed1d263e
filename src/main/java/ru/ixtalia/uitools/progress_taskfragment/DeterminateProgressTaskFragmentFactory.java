/*
 * Narrows the generic bounds so that only an activity offering ProgressBar helpers is accepted,
 * then delegates creation and attaching to TaskFragmentFactory unchanged.
 */
package ru.ixtalia.uitools.progress_taskfragment;

import android.support.v4.app.FragmentActivity;
import android.widget.ProgressBar;

import ru.ixtalia.uitools.taskfragment.TaskFragment;
import ru.ixtalia.uitools.taskfragment.TaskFragmentFactory;

public class DeterminateProgressTaskFragmentFactory {

    /**
     * The extra bound on TActivity is the only difference from a direct TaskFragmentFactory call.
     */
    public static <TTaskFragment extends TaskFragment<TActivity, TParam, TProgress, TResult>,
            TActivity extends FragmentActivity & ProgressTaskFragmentCallback<ProgressBar, TResult>,
            TParam, TProgress, TResult> TTaskFragment createAndAttachInstance(TActivity activity, Class<TTaskFragment> clazz, int requestCode) {
        return TaskFragmentFactory.createAndAttachInstance(activity, clazz, requestCode);
    }

}
