/*
 * Returns the host Activity cast to the declared type. The cast is unchecked and erased, so a
 * mismatch fails where the caller uses the result.
 */
package ru.ixtalia.uitools.strict_attached_fragment;

import android.app.Activity;
import android.app.Fragment;

public class StrictAttachedFragment<TActivity extends Activity> extends Fragment {

    @SuppressWarnings("unchecked")
    public TActivity getStrictActivity() {
        return (TActivity) getActivity();
    }

}
