package ru.ixtalia.uitools.textview;

import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.widget.TextView;

public class TextViewHelper {

    /**
     * Sets a drawable, vector ones included, to the left of the text, keeping the other three.
     */
    public static void setVectorDrawableLeft(TextView textView, int drawableRes) {
        // AppCompatResources, so vector drawables inflate on API levels below 21 too.
        Drawable left = AppCompatResources.getDrawable(textView.getContext(), drawableRes);
        Drawable[] drawables = textView.getCompoundDrawables();
        // The array is ordered left, top, right, bottom. Each drawable gets its intrinsic size as
        // its bounds.
        textView.setCompoundDrawablesWithIntrinsicBounds(left, drawables[1], drawables[2], drawables[3]);
    }
}
