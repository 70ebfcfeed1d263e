/*
 * AutoCompleteTextView that applies the cached Roboto Regular typeface after every constructor,
 * replacing any typeface set through XML attributes; all other behavior is inherited unchanged.
 */
package pro.bratedor.gruzer.tools.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import pro.bratedor.gruzer.tools.typeface.RobotoRegularTypeface;

public class RobotoAutocompleteTextView extends AutoCompleteTextView {

    public RobotoAutocompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RobotoAutocompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RobotoAutocompleteTextView(Context context) {
        super(context);
        init();
    }

    private void init() {

        float density = getResources().getDisplayMetrics().density;
        setTypeface(RobotoRegularTypeface.get());
    }
}
