/*
 * A text view that holds a Calendar for the displayed month and shows it as month name and year;
 * every change to the date re-renders the text through update().
 */
package pro.bratedor.gruzer.activities.profile.stats;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Calendar;

import pro.bratedor.gruzer.tools.views.RobotoRegularTextView;

import ru.ixtalia.tools.calendar.CalendarHelper;

public class MonthView extends RobotoRegularTextView {

    private String format = "LLLL yyyy";
    /**
     * Starts at the current moment, so getYear and getMonth give the present month until changed.
     */
    private Calendar date = Calendar.getInstance();

    public MonthView(Context context) {
        super(context);
        init();
    }
    public MonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public MonthView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        update();
    }

    private void update(){
        setText(CalendarHelper.format(date, format));
    }

    public int getYear(){
        return date.get(Calendar.YEAR);
    }

    public int getMonth(){
        return date.get(Calendar.MONTH);
    }

    public void setDate(final int year, final int month){
        date = CalendarHelper.create(year, month, 1);
        update();
    }

    public void nextMonth(){
        date.add(Calendar.MONTH, 1);
        update();
    }

    public void prevMonth(){
        // add rolls the year over and clamps the day: from 31 March, prevMonth lands on the last
        // day of February, and the month fields stay correct.
        date.add(Calendar.MONTH, -1);
        update();
    }
}
