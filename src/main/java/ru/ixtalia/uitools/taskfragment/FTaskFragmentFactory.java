/*
 * Finds or creates a task fragment keyed by its class name. A new instance gets the request code
 * in its arguments and the caller as target fragment before being added to the caller's
 * FragmentManager.
 */
package ru.ixtalia.uitools.taskfragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

public class FTaskFragmentFactory {

    public static <TTaskFragment extends FTaskFragment<TFragment, TParam, TProgress, TResult>, TFragment extends FTaskCallbackFragment & TaskFragmentCallback<TResult>, TParam, TProgress, TResult>
    TTaskFragment createAndAttachInstance(final TFragment fragment, Class<TTaskFragment> taskFragmentClass, int requestCode) {
        try {
            // Keying by class name allows one task fragment per class per FragmentManager. A later
            // call with another request code returns the existing fragment, which keeps its
            // original code.
            String taskFragmentTag = taskFragmentClass.getCanonicalName();
            FragmentManager fragmentManager = fragment.getFragmentManager();
            // After a configuration change the retained instance is found here and reused, keeping
            // its target and task.
            TTaskFragment taskFragment = (TTaskFragment) fragmentManager.findFragmentByTag(taskFragmentTag);
            if (taskFragment == null) {
                // Requires a public no-argument constructor. Reflection failures reach the catch
                // and are rethrown unchecked.
                taskFragment = taskFragmentClass.newInstance();
                taskFragment.setArguments(new Bundle());
                taskFragment.getArguments().putInt(TaskFragment.REQUEST_CODE_ARGUMENT_KEY, requestCode);
                // The target is what FTaskFragment.getCallbackFragment reads when delivering
                // callbacks.
                taskFragment.setTargetFragment(fragment, 0);
                // commit only schedules the transaction. onCreate, which reads the request code,
                // may not have run when this method returns, and executeInPost can be used to
                // defer execute.
                fragmentManager.beginTransaction().add(taskFragment, taskFragmentTag).commit();
            }
            return taskFragment;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
