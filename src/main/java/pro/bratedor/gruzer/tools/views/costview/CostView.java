/*
 * Shows a money amount as text centred inside a frame layout, using one child text view. Every
 * constructor calls init, which creates that child with its size, colour and centring. Callers
 * then pass a Money value to setData, which formats it through CurrencyHelper, and may override
 * the default text size through setTextSize.
 */
package pro.bratedor.gruzer.tools.views.costview;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.tools.CurrencyHelper;
import pro.bratedor.gruzer.tools.views.RobotoRegularTextView;

import ru.ixtalia.tools.money.Money;

public class CostView extends FrameLayout {

    /**
     * Created only in init, which every constructor calls, so setData and setTextSize can use it
     * without a null check.
     */
    private TextView textPrice;

    public CostView(@NonNull Context context) {
        super(context);
        init();
    }

    public CostView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CostView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        textPrice = new RobotoRegularTextView(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        textPrice.setLayoutParams(lp);
        // Default of 18 dip; setTextSize can replace it later with any unit.
        textPrice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        textPrice.setTextColor(getResources().getColor(R.color.gruzer_price_text));
        // Must come after the layout params are set so the child is laid out centred within this
        // frame.
        addView(textPrice);
    }

    public void setData(Money cost) {
        textPrice.setText(CurrencyHelper.formatPrice(cost));
    }

    public void setTextSize(int unit, float size) {
        textPrice.setTextSize(unit, size);
    }
}
