/*
 * A one-line vehicle type label inflated into a frame with a bottom-strip background and 5 dp
 * vertical padding, with setTitle changing the text.
 */
package pro.bratedor.gruzer.activities.order;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.tools.PixelHelper;

public class VehicleTypeView extends FrameLayout {

    TextView textTitle;

    public VehicleTypeView(Context context) {
        super(context);
        init();
    }

    public VehicleTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VehicleTypeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.order_vehicle_type_view, this);
        setBackgroundResource(R.drawable.order_bg_with_bottom_strip);
        // Padding is set after the background, because setting a background can replace the view's
        // padding with the drawable's own padding.
        int padding = (int) PixelHelper.dp2px(5f);
        setPadding(0, padding, 0, padding);
        textTitle = (TextView) findViewById(R.id.text_vt_1);
    }

    public void setTitle(CharSequence text) {
        textTitle.setText(text);
    }

}
