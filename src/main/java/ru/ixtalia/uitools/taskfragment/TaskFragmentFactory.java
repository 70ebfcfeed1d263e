/*
 * Returns the task fragment of the given class attached to the activity, or creates one and adds
 * it with no view container, tagged with the class's canonical name.
 */
package ru.ixtalia.uitools.taskfragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

public class TaskFragmentFactory {

    public static <TTaskFragment extends TaskFragment<TActivity, TParam, TProgress, TResult>, TActivity extends FragmentActivity & TaskFragmentCallback<TResult>, TParam, TProgress, TResult> TTaskFragment createAndAttachInstance(TActivity owner, Class<TTaskFragment> fragmentClass, int requestCode) {
        try {
            String tag = fragmentClass.getCanonicalName();
            FragmentManager fm = owner.getSupportFragmentManager();
            // An instance already attached under this tag is reused
            TTaskFragment fragment = (TTaskFragment) fm.findFragmentByTag(tag);
            // A reused fragment keeps the request code it was created with, and the requestCode
            // passed now is ignored.
            if (fragment == null) {
                fragment = fragmentClass.newInstance();
                fragment.setArguments(new Bundle());
                fragment.getArguments().putInt(TaskFragment.REQUEST_CODE_ARGUMENT_KEY, requestCode);
                fm.beginTransaction().add(fragment, tag).commit();
            }
            return fragment;
        } catch (Exception e) {
            // Reflection failures, such as a class with no public no-argument constructor, are
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

}
