/*
 * Raised button built as a CardView holding one centered TextView, with compat padding, 3 dp
 * elevation and a green card background. The label is bold, all caps, white and 14 dip. Its text
 * comes from android:text in the inflating attributes, or later from either setText overload, both
 * of which just forward to the inner TextView.
 */
package pro.bratedor.gruzer.tools.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.tools.typeface.RobotoMediumTypeface;

public class GreenRaisedButton extends CardView {

    private TextView textView;

    public GreenRaisedButton(Context context) {
        super(context);
        init(null);
    }

    public GreenRaisedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public GreenRaisedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * The no-attribute constructor passes null here, so the only text then is whatever a later
     * setText call supplies.
     */
    private void init(AttributeSet attrs) {

        float density = getResources().getDisplayMetrics().density;

        textView = new TextView(getContext());

        int[] set = {
                android.R.attr.text
        };

        // Reads only android:text; index 0 in getText refers to the single entry of set, and when
        // the attribute is absent the label starts empty.
        TypedArray a = this.getContext().obtainStyledAttributes(attrs, set);
        textView.setText(a.getText(0));
        // TypedArray instances are pooled, so it must be recycled once the text has been read.
        a.recycle();

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;

        textView.setLayoutParams(lp);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(RobotoMediumTypeface.get(), Typeface.BOLD);
        textView.setAllCaps(true);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        addView(textView);

        setForegroundGravity(Gravity.CENTER);
        // Compat padding reserves space for the shadow inside the card's bounds, so the button
        // lays out the same on every platform level.
        setUseCompatPadding(true);
        // Elevation is given in pixels; 3 dp at density 3.0 is 9 px.
        setCardElevation(3 * density);
        setCardBackgroundColor(getResources().getColor(R.color.gruzer_green_base));
    }

    public void setText(int textResourceId) {
        textView.setText(textResourceId);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }
}
