/*
 * Shows a progress view while disabling a set of TextViews and hiding a set of other Views, then
 * puts them back on hide. The enabled flags and visibility values are captured into two maps at
 * show time and replayed at hide time. The progress view's own visibility is the only guard, so a
 * second show while it is visible does not overwrite the saved states with the disabled or GONE
 * ones.
 */
package ru.ixtalia.uitools.progress;

import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ProgressBarHelper<TProgressBar extends View> {

    TProgressBar progressBar;
    /**
     * Keyed by each TextView; the value is the enabled flag to restore on hide.
     */
    Map<TextView, Boolean> thingsToDisableOriginalStates;
    /**
     * Keyed by each View; the value is the visibility constant to restore on hide.
     */
    Map<View, Integer> thingsToMakeGoneOriginalStates;

    public ProgressBarHelper(TProgressBar progressBar) {
        this(progressBar, null, null);
    }

    /**
     * Null arrays mean no extra widgets. A widget listed twice in the same array becomes a single
     * map key, so it is saved and restored once.
     */
    public ProgressBarHelper(TProgressBar progressBar, TextView[] thingsToDisableWhileProgressBarWorks, View[] thingsToMakeGoneWhileProgressBarWorks) {
        this.progressBar = progressBar;
        //Default value - null
        if (thingsToDisableWhileProgressBarWorks == null) {
            thingsToDisableWhileProgressBarWorks = new TextView[0];
        }
        if (thingsToMakeGoneWhileProgressBarWorks == null) {
            thingsToMakeGoneWhileProgressBarWorks = new View[0];
        }
        //Initial widget states, replaced with the real ones when the progress bar is shown
        thingsToDisableOriginalStates = new HashMap<>(thingsToDisableWhileProgressBarWorks.length);
        final int thingsToDisableWhileProgressBarWorksLength = thingsToDisableWhileProgressBarWorks.length;
        for (int i = 0; i < thingsToDisableWhileProgressBarWorksLength; ++i) {
            final TextView item = thingsToDisableWhileProgressBarWorks[i];
            thingsToDisableOriginalStates.put(item, true);
        }
        thingsToMakeGoneOriginalStates = new HashMap<>(thingsToMakeGoneWhileProgressBarWorks.length);
        final int thingsToMakeGoneWhileProgressBarWorksLength = thingsToMakeGoneWhileProgressBarWorks.length;
        for (int i = 0; i < thingsToMakeGoneWhileProgressBarWorksLength; ++i) {
            final View item = thingsToMakeGoneWhileProgressBarWorks[i];
            thingsToMakeGoneOriginalStates.put(item, View.VISIBLE);
        }
    }

    public void showProgressBar() {
        // INVISIBLE also counts as not visible here, so a bar in that state goes through the full
        // save-and-disable path.
        if (progressBar.getVisibility() != View.VISIBLE) {
            final Set<TextView> textViews = thingsToDisableOriginalStates.keySet();
            for (TextView item : textViews) {
                // Replacing the value for a key that already exists is not a structural change to
                // the HashMap, so iterating its keySet while doing this does not throw.
                thingsToDisableOriginalStates.put(item, item.isEnabled());
                item.setEnabled(false);
            }
            final Set<View> views = thingsToMakeGoneOriginalStates.keySet();
            for (View item : views) {
                thingsToMakeGoneOriginalStates.put(item, item.getVisibility());
                item.setVisibility(View.GONE);
            }
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressBar() {
        // The check is against GONE, so a bar that is VISIBLE or INVISIBLE both trigger the
        // restore.
        if (progressBar.getVisibility() != View.GONE) {
            progressBar.setVisibility(View.GONE);
            final Set<TextView> textViews = thingsToDisableOriginalStates.keySet();
            for (TextView item : textViews) {
                // Before the first show these are the defaults true and VISIBLE, so hiding first
                // leaves every listed TextView enabled.
                final boolean originalState = thingsToDisableOriginalStates.get(item);
                item.setEnabled(originalState);
            }
            final Set<View> views = thingsToMakeGoneOriginalStates.keySet();
            for (View item : views) {
                final int originalState = thingsToMakeGoneOriginalStates.get(item);
                item.setVisibility(originalState);
            }
        }
    }

    /**
     * Returns true only for VISIBLE, so an INVISIBLE bar reports not shown.
     */
    public boolean isShown() {
        return progressBar.getVisibility() == View.VISIBLE;
    }

    public TProgressBar getProgressBar() {
        return progressBar;
    }

}
