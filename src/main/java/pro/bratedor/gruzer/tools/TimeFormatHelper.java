/*
 * Formats a minute count with string resources: under 60 uses min_format, otherwise
 * hour_min_format with split values, e.g. 135 becomes 2 hours and 15 minutes.
 */
package pro.bratedor.gruzer.tools;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.app.GApp;

public class TimeFormatHelper {

    public static String formatMinutes(int minutes) {
        String text;
        if(minutes < 60) {
            text = GApp.getApp().getString(R.string.min_format, minutes);
        } else {
            int hours = minutes / 60;
            minutes = minutes % 60;
            text = GApp.getApp().getString(R.string.hour_min_format, hours, minutes);
        }
        return text;
    }

}
