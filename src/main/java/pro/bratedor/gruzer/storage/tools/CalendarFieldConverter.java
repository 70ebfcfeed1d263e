/*
 * Cupboard field converter that stores Calendar fields in an INTEGER column as the long timestamp
 * from CalendarHelper, and rebuilds a Calendar from that long when reading.
 */
package pro.bratedor.gruzer.storage.tools;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Calendar;

import nl.qbusict.cupboard.convert.EntityConverter;
import nl.qbusict.cupboard.convert.FieldConverter;

import ru.ixtalia.tools.calendar.CalendarHelper;

public class CalendarFieldConverter implements FieldConverter<Calendar> {

    @Override
    public Calendar fromCursorValue(Cursor cursor, int columnIndex) {
        long unixTimestampMsec = cursor.getLong(columnIndex);
        return CalendarHelper.createFromUnix(unixTimestampMsec);
    }

    @Override
    public void toContentValue(Calendar value, String key, ContentValues values) {
        long unixTimestampMsec = CalendarHelper.toUnixTimestamp(value);
        values.put(key, unixTimestampMsec);
    }

    @Override
    public EntityConverter.ColumnType getColumnType() {
        return EntityConverter.ColumnType.INTEGER;
    }

    /**
     * Returns the same long that toContentValue writes, so a value given here can be compared
     * directly with stored column values.
     */
    public static long convertValue(Calendar calendar) {
        return CalendarHelper.toUnixTimestamp(calendar);
    }

}
