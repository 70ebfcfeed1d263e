/*
 * Horizontal counter widget built entirely in code: a minus image button, a centered label and a
 * plus image button, added left to right in that order. The two click listeners step one shared
 * value by one, staying inside [minValue, maxValue]. Every change to the value, the bounds or the
 * format ends in updateTextView, so the label always matches the state. The label shows the bare
 * number, or, once a plurals resource id is set, the quantity string for the value. With no
 * setters called, the value is 0 and the range is 0 to 10.
 */
package pro.bratedor.gruzer.tools.plusminusview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.tools.views.RobotoRegularTextView;

public class PlusMinusView extends LinearLayout {

    private ImageButton buttonPlus;
    private ImageButton buttonMinus;
    private RobotoRegularTextView robotoRegularTextView;

    /**
     * Starts at 0, inside the default range; the click handlers and setters keep it within the
     * bounds, but each bound setter clamps only against the bound it changes.
     */
    private int value = 0;

    private int maxValue = 10;
    private int minValue = 0;

    /**
     * Zero means no plurals resource, so the label shows the plain integer; any other value is
     * used as a plurals resource id.
     */
    private int formatPluralResource = 0;

    public PlusMinusView(Context context) {
        super(context);
        init();
    }

    public PlusMinusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlusMinusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor calls this right after super, so the children exist before any setter can
     * reach updateTextView, which dereferences robotoRegularTextView.
     */
    private void init() {

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        float density = getResources().getDisplayMetrics().density;

        // Prepare minus button
        buttonMinus = new ImageButton(getContext());
        buttonMinus.setPadding(0, 0, 0, 0);
        buttonMinus.setImageDrawable(getResources().getDrawable(R.drawable.button_minus));
        buttonMinus.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A null background drops the default button frame, leaving only the drawable visible and
        // clickable.
        buttonMinus.setBackgroundDrawable(null);
        buttonMinus.setOnClickListener(buttonMinusClicked);

        addView(buttonMinus);

        // Prepare TextView
        robotoRegularTextView = new RobotoRegularTextView(getContext());
        //noinspection ResourceType
        robotoRegularTextView.setGravity(Gravity.CENTER);
        robotoRegularTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Converts 16 dp of side padding to pixels; at density 2.0 this is 32 px on each side.
        robotoRegularTextView.setPadding((int)(16*density), 0, (int)(16*density), 0);
        // The one-argument setTextSize takes sp, so the density-scaled number is read as sp; at
        // density 2.0 this passes 32.
        robotoRegularTextView.setTextSize(16 * density);
        robotoRegularTextView.setTextColor(getResources().getColor(R.color.gruzer_regular_text));

        addView(robotoRegularTextView);

        // Prepare plus button
        buttonPlus = new ImageButton(getContext());
        buttonPlus.setPadding(0, 0, 0, 0);
        buttonPlus.setImageDrawable(getResources().getDrawable(R.drawable.button_plus));
        buttonPlus.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        buttonPlus.setBackgroundDrawable(null);
        buttonPlus.setOnClickListener(buttonPlusClicked);

        addView(buttonPlus);

        // Puts correct text
        updateTextView();
    }

    /**
     * getQuantityString picks the plural form by value and also passes value as the format
     * argument; for example, value 3 with a form like "%d items" gives "3 items".
     */
    private void updateTextView() {

        if (formatPluralResource == 0)
            robotoRegularTextView.setText(Integer.toString(value));
        else
            robotoRegularTextView.setText(getResources().getQuantityString(formatPluralResource, value, value));
    }

    private View.OnClickListener buttonPlusClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // At maxValue the click leaves the value unchanged but still refreshes the label.
            if (value < maxValue)
                value++;

            updateTextView();
        }
    };

    private View.OnClickListener buttonMinusClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // At minValue the click leaves the value unchanged, mirroring the plus handler.
            if (value > minValue)
                value--;

            updateTextView();
        }
    };

    public int getValue() {
        return value;
    }

    /**
     * Rejects out-of-range input with IllegalArgumentException instead of clamping, unlike the
     * clicks and bound setters; on failure the value and label stay as they were.
     */
    public void setValue(int value) {

        if (value > maxValue)
            throw new IllegalArgumentException("value greater than maxvalue");

        if (value < minValue)
            throw new IllegalArgumentException("value less than minvalue");

        this.value = value;

        updateTextView();
    }

    /**
     * Pulls the current value down to the new maximum; for example, value 8 followed by
     * setMaxValue(5) leaves value 5 and the label shows 5.
     */
    public void setMaxValue(int maxValue) {

        this.maxValue = maxValue;

        if (this.value > maxValue)
            this.value = maxValue;

        updateTextView();
    }

    /**
     * Raises the current value to the new minimum if it lies below it; the maximum is not
     * consulted.
     */
    public void setMinValue(int minValue) {

        this.minValue = minValue;

        if (this.value < minValue)
            this.value = minValue;

        updateTextView();
    }

    /**
     * Passing 0 switches the label back to the plain number.
     */
    public void setFormatResource(int pluralResource) {

        formatPluralResource = pluralResource;

        updateTextView();
    }
}
