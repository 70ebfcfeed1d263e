/*
 * Reference-counts show and hide calls so several overlapping tasks can share one progress bar.
 * The bar is shown on the first show and hidden only once every show has been matched by a hide.
 */
package ru.ixtalia.uitools.progress;

import android.view.View;
import android.widget.TextView;

public class MultitaskProgressbarHelper<T extends View> extends ProgressBarHelper<T>{

    int showCount = 0;

    public MultitaskProgressbarHelper(T progressBar) {
        super(progressBar);
    }

    public MultitaskProgressbarHelper(T progressBar, TextView[] thingsToDisableWhileProgressBarWorks, View[] thingsToMakeGoneWhileProgressBarWorks) {
        super(progressBar, thingsToDisableWhileProgressBarWorks, thingsToMakeGoneWhileProgressBarWorks);
    }

    @Override
    public void showProgressBar() {
        if (showCount == 0) {
            super.showProgressBar();
        }
        showCount++;
    }

    @Override
    public void hideProgressBar() {
        // Extra hides are clamped at zero, so the count never goes negative. They still call the
        // base hide.
        if (showCount > 0) {
            showCount--;
        }
        if (showCount == 0) {
            super.hideProgressBar();
        }
    }
}
