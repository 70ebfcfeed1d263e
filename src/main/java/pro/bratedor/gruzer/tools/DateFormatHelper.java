/*
 * Sets a TextView to an order's arrival date, formatted by CalendarHelper with the pattern "d
 * MMMM, HH:mm".
 */
package pro.bratedor.gruzer.tools;

import android.widget.TextView;

import java.util.Calendar;

import ru.ixtalia.tools.calendar.CalendarHelper;

public class DateFormatHelper {

    public static void formatOrderArrivalDate(TextView tv, Calendar arrivalDate) {
        tv.setText(CalendarHelper.format(arrivalDate, "d MMMM, HH:mm"));
    }

}
