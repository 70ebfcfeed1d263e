/*
 * Tracks whether this fragment currently has a view, so that task fragments deliver callbacks only
 * between onCreateView and onDestroyView. It also checks that subclasses call the base view
 * methods. onResume throws if the base onCreateView did not run, and onDestroy throws if the base
 * onDestroyView did not run.
 */
package ru.ixtalia.uitools.taskfragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FTaskCallbackFragment extends Fragment {

    /**
     * True only between the base onCreateView and the base onDestroyView. FTaskFragment skips
     * every callback while this is false.
     */
    private boolean callable = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        callable = true;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        // A subclass that overrides onCreateView without calling super leaves this false, so
        // resuming fails fast.
        if (!callable) {
            throw new RuntimeException("Base onCreateView was not called");
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        callable = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Still true here means an override of onDestroyView skipped super.
        if (callable) {
            throw new RuntimeException("Base onDestroyView was not called");
        }
        super.onDestroy();
    }

    public boolean isCallable() {
        return callable;
    }

}
