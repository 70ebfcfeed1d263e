/*
 * A compound view that inflates its layout into itself and shows five figures from a Statistics
 * entity; setStatistics fills all the fields at once.
 */
package pro.bratedor.gruzer.activities.profile.stats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.entities.Statistics;
import pro.bratedor.gruzer.tools.CurrencyHelper;

public class StatisticsView extends LinearLayout{

    private TextView textTotalOrdersCount;
    private TextView textCancelledOrdersCount;
    private TextView textDriversMoney;
    private TextView textWorkshiftHours;
    private TextView textKilometersGone;

    public StatisticsView(Context context) {
        super(context);
        init();
    }

    public StatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StatisticsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        // inflate with this as root adds the layout's children to this view, which is why the
        // findViewById calls below find them; each constructor runs this.
        inflate(getContext(), R.layout.statistics_view, this);
        textTotalOrdersCount = (TextView)findViewById(R.id.text_total_orders_count);
        textCancelledOrdersCount = (TextView)findViewById(R.id.text_cancelled_orders_count);
        textDriversMoney = (TextView)findViewById(R.id.text_drivers_money_label);
        textWorkshiftHours = (TextView)findViewById(R.id.text_workshift_hours_label);
        textKilometersGone = (TextView)findViewById(R.id.text_kilometers_gone);
    }

    /**
     * statistics must not be null, because its getters are called directly; the four counts are
     * shown as plain decimal integers, and CurrencyHelper formats the money into its text view.
     */
    public void setStatistics(final Statistics statistics){
        textTotalOrdersCount.setText(Integer.toString(statistics.getTotalOrdersCount()));
        textCancelledOrdersCount.setText(Integer.toString(statistics.getCancelledOrdersCount()));
        CurrencyHelper.formatPrice(statistics.getDriversMoney(), textDriversMoney);
        textWorkshiftHours.setText(Integer.toString(statistics.getWorkshiftHours()));
        textKilometersGone.setText(Integer.toString(statistics.getKilometersGone()));
    }
}
