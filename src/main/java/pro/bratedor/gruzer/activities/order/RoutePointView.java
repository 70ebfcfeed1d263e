/*
 * A row showing one route point: a PointDrawable icon next to a title, inflated into this
 * horizontal, vertically centred LinearLayout, with set refreshing both the text and the icon.
 */
package pro.bratedor.gruzer.activities.order;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pro.bratedor.gruzer.R;

public class RoutePointView extends LinearLayout {

    TextView textTitle;
    ImageView imageView;

    public RoutePointView(Context context) {
        super(context);
        init();
    }

    public RoutePointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoutePointView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All three constructors run this, so the child views exist whichever constructor inflation
     * uses.
     */
    private void init() {
        float dpiFactor = getContext().getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(getContext(), R.layout.order_route_point_view, this);
        textTitle = (TextView) findViewById(R.id.text_rp_1);
        // Puts 10 dp between the icon and the text, for example 20 px at density 2.
        textTitle.setPadding((int) (10 * dpiFactor), 0, 0, 0);
        imageView = (ImageView) findViewById(R.id.image_rp);
    }

    public void set(CharSequence text, PointType pointType) {
        textTitle.setText(text);
        // Each call creates a new drawable, which sizes itself when the ImageView sets its bounds.
        imageView.setImageDrawable(new PointDrawable(getContext(), pointType));
    }

}
