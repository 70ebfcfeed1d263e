/*
 * Stores one timestamped location fix with latitude, longitude and whole-number accuracy. It is
 * built directly or from an Android Location through createAtNow, and toString prints the
 * timestamp formatted by CalendarHelper.
 */
package pro.bratedor.gruzer.entities;

import android.location.Location;

import java.util.Calendar;

import ru.ixtalia.tools.calendar.CalendarHelper;

public class LocationTrack {

    private Long _id;

    private Calendar timestamp;
    private double lat;
    private double lng;
    private int accuracy;

    /**
     * Leaves every field at its default value, including a null timestamp; the four-argument
     * constructor or createAtNow fill them.
     */
    @Deprecated
    public LocationTrack() {
    }

    /**
     * Stamps the fix with the current device time rather than the Location's own time. It also
     * casts the float accuracy to int, dropping the fraction, so 12.9 becomes 12.
     */
    public static LocationTrack createAtNow(Location location) {
        return new LocationTrack(Calendar.getInstance(), location.getLatitude(), location.getLongitude(), (int)location.getAccuracy());
    }

    public LocationTrack(Calendar timestamp, double lat, double lng, int accuracy) {
        this.timestamp = timestamp;
        this.lat = lat;
        this.lng = lng;
        this.accuracy = accuracy;
    }

    public Calendar getTimestamp() {
        return timestamp;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getAccuracy() {
        return accuracy;
    }

    @Override
    public String toString() {
        return "LocationTrack{" +
                "timestamp=" + CalendarHelper.toNiceString(timestamp) +
                ", lat=" + lat +
                ", lng=" + lng +
                ", accuracy=" + accuracy +
                '}';
    }
}
