/*
 * Returns the support-library host activity cast to the declared FragmentActivity subtype. The
 * cast is unchecked, so a wrong host type fails at the caller's use.
 */
package ru.ixtalia.uitools.strict_attached_fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class StrictAttachedSupportFragment<TActivity extends FragmentActivity> extends Fragment {

    @SuppressWarnings("unchecked")
    public TActivity getStrictActivity() {
        return (TActivity) getActivity();
    }

}
