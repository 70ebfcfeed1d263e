/*
 * Static helpers for building, formatting and parsing java.util.Calendar values. toISOFormat and
 * parseISOFormat form a pair for exchanging instants as ISO 8601 text. Parsing honours the offset
 * written in the text and returns a Calendar in the default zone that holds the same instant.
 */
package ru.ixtalia.tools.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarHelper {

    /**
     * yyyy-MM-ddTHH:mm[:ss[.fraction]] with an optional Z, +HH:MM, +HHMM or +HH offset.
     */
    private static final Pattern ISO_PATTERN = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    public static Calendar create(int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        // clear() resets every field, so the result is midnight with zero milliseconds rather than
        // carrying the current time of day.
        c.clear();
        c.set(year, month, dayOfMonth);
        return c;
    }

    public static Calendar createFromUnix(long unixTimestampMsec) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(unixTimestampMsec);
        return c;
    }

    public static long toUnixTimestamp(Calendar c) {
        return c.getTimeInMillis();
    }

    /**
     * Works on a clone, so the argument is unchanged; the result is midnight in the calendar's own
     * time zone.
     */
    public static Calendar createNewWithZeroTime(Calendar c) {
        Calendar result = (Calendar) c.clone();
        result.set(Calendar.HOUR_OF_DAY, 0);
        result.set(Calendar.MINUTE, 0);
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    public static String format(Calendar c, String pattern) {
        // Formats in the calendar's own zone, so the printed fields match what the Calendar holds.
        return format(c, pattern, c.getTimeZone());
    }

    public static String format(Calendar c, String pattern, TimeZone timeZone) {
        // A new formatter is created on each call, so concurrent callers never share one; month
        // and day names use the default locale.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(timeZone);
        return format.format(c.getTime());
    }

    public static String toNiceString(Calendar c) {
        // A null calendar gives the text null instead of throwing.
        return c == null ? "null" : format(c, "yyyy-MM-dd HH:mm:ss.SSS Z");
    }

    /**
     * ISO 8601 with milliseconds and a +HH:MM offset; parseISOFormat reads it back to the same instant.
     */
    public static String toISOFormat(Calendar c) {
        // Uses the offset at this instant, so daylight saving is included: 10800000 ms becomes 180
        // minutes.
        int offsetMinutes = c.getTimeZone().getOffset(c.getTimeInMillis()) / 60000;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(c.getTimeZone());
        // Locale.US keeps the digits ASCII. For -330 minutes the sign is '-', 330/60 = 5 and
        // 330%60 = 30, which gives -05:30.
        return format.format(c.getTime()) + String.format(Locale.US, "%c%02d:%02d",
                offsetMinutes < 0 ? '-' : '+', Math.abs(offsetMinutes) / 60, Math.abs(offsetMinutes) % 60);
    }

    public static Calendar parseISOFormat(String s) throws ParseException {
        // The string is trimmed first, and matches() needs the whole string to fit, so trailing
        // text fails. A null string also reaches the ParseException.
        Matcher m = s == null ? null : ISO_PATTERN.matcher(s.trim());
        if (m == null || !m.matches()) {
            throw new ParseException("Not an ISO 8601 date: " + s, 0);
        }
        String zone = m.group(8);
        TimeZone timeZone = TimeZone.getDefault();
        if (zone != null) {
            // Offsets become GMT ids: Z gives GMT, +03 is padded to GMT+03:00, and +0300 or +03:00
            // are used as they are. Without an offset the default zone is assumed.
            timeZone = TimeZone.getTimeZone("GMT" + (zone.equals("Z") ? "" : zone.length() == 3 ? zone + ":00" : zone));
        }
        Calendar c = Calendar.getInstance(timeZone);
        c.clear();
        // Months in the text are 1-based but Calendar's are 0-based, hence the -1; missing seconds
        // read as 0.
        c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        if (m.group(7) != null) {
            // The fraction is padded and then cut to three digits: .5 gives 500 ms and .123456
            // gives 123 ms, so extra digits are truncated rather than rounded.
            c.set(Calendar.MILLISECOND, Integer.parseInt((m.group(7) + "00").substring(0, 3)));
        }
        // Copies the instant into a default-zone Calendar, so callers get local fields while the
        // moment stays the one in the text.
        return createFromUnix(c.getTimeInMillis());
    }
}
