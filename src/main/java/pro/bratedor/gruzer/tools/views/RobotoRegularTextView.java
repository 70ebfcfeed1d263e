/*
 * All three constructors funnel into init, which applies the typeface returned by
 * RobotoRegularTypeface.get().
 */
package pro.bratedor.gruzer.tools.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import pro.bratedor.gruzer.tools.typeface.RobotoRegularTypeface;

/**
 * TextView that only swaps in the regular Roboto typeface, keeping all other styling from XML.
 */
public class RobotoRegularTextView extends TextView {

    public RobotoRegularTextView(Context context) {
        super(context);
        init();
    }

    public RobotoRegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RobotoRegularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Skipped in the layout editor's preview, where isInEditMode is true, so the preview keeps
        // the typeface set in XML.
        if (!isInEditMode()) {
            setTypeface(RobotoRegularTypeface.get());
        }
    }
}
