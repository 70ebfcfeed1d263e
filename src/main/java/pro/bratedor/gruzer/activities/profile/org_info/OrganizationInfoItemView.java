/*
 * Draws one labelled field as a vertical pair of text lines, a smaller title above a larger value,
 * built in code rather than inflated from a layout.
 */
package pro.bratedor.gruzer.activities.profile.org_info;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.tools.views.RobotoRegularTextView;

public class OrganizationInfoItemView extends LinearLayout {

    private TextView textTitle;
    private TextView textValue;

    public OrganizationInfoItemView(Context context) {
        super(context, null);
        init();
    }

    public OrganizationInfoItemView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init();
    }

    public OrganizationInfoItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor ends here, so the two text views exist in all three creation paths before
     * setTitle or setValue can be called.
     */
    private void init(){

        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        // Converts 10dp to pixels for all four sides; the int cast truncates, so a density of 1.5
        // gives 15 px and a density of 1.33 gives 13 px.
        setPadding((int)(10*density),(int)(10*density),(int)(10*density),(int)(10*density));

        textTitle = new RobotoRegularTextView(getContext());
        // The title is 14dp in the header color, while the value below is 16dp in the regular
        // color, so the title reads as a label for the value.
        textTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textTitle.setTextColor(getResources().getColor(R.color.gruzer_header_text));
        textTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Added first so the title sits above the value in the vertical layout.
        addView(textTitle);

        textValue = new RobotoRegularTextView(getContext());
        textValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textValue.setTextColor(getResources().getColor(R.color.gruzer_regular_text));
        textValue.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(textValue);

    }



    public void setValue(String value){
        this.textValue.setText(value);
    }

    public void setTitle(String title){
        this.textTitle.setText(title);
    }


}
