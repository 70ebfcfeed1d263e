package pro.bratedor.gruzer.activities.profile.stats;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Calendar;

import pro.bratedor.gruzer.tools.views.RobotoRegularTextView;

import ru.ixtalia.tools.calendar.CalendarHelper;

/**
 * Text view that shows and holds a single day.
 */
public class DateView extends RobotoRegularTextView {

    private String format = "d MMMM yyyy";
    /**
     * Starts at the current date, so the first request is for today.
     */
    private Calendar date = Calendar.getInstance();

    public DateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        update();
    }

    private void update(){
        setText(CalendarHelper.format(date, format));
    }

    public Calendar getDate(){
        return date;
    }

    public void setDate(Calendar date){
        this.date = date;
        update();
    }

    public void nextDay(){
        date.add(Calendar.DAY_OF_MONTH, 1);
        update();
    }

    public void prevDay(){
        date.add(Calendar.DAY_OF_MONTH, -1);
        update();
    }
}
