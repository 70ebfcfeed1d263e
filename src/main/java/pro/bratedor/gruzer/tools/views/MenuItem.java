/*
 * TextView preset for menu rows: the Roboto Regular typeface, 16 dip text in the app's regular
 * text color, vertically centered and left-aligned. Each constructor applies this style after
 * super, so it replaces values from XML attributes for these properties.
 */
package pro.bratedor.gruzer.tools.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.tools.typeface.RobotoRegularTypeface;

public class MenuItem extends TextView {

    public MenuItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MenuItem(Context context) {
        super(context);
        init();
    }

    private void init() {

        float density = getResources().getDisplayMetrics().density;

        setTypeface(RobotoRegularTypeface.get());
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Converts 10 dp of left inset to pixels; for example, at density 1.5 this truncates 15.0
        // to 15 px.
        setPadding((int)(10 * density), 0, 0, 0);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        setTextColor(getResources().getColor(R.color.gruzer_regular_text));
    }
}
