/*
 * Sets every given view to GONE when the flag is true and to VISIBLE otherwise; passing no views
 * does nothing.
 */
package ru.ixtalia.uitools.view;

import android.view.View;

public class ViewHelper {
    public static void makeGoneOrVisible(boolean conditionForGone, View... views) {
        for (View v : views) {
            if (conditionForGone) {
                v.setVisibility(View.GONE);
            } else {
                v.setVisibility(View.VISIBLE);
            }
        }
    }
}
