/*
 * Cupboard field converter that stores Money as its total cents in an INTEGER column and rebuilds
 * it with the Money(long) constructor, so a value of 1050 total cents is written and read back as
 * the number 1050.
 */
package pro.bratedor.gruzer.storage.tools;

import android.content.ContentValues;
import android.database.Cursor;

import nl.qbusict.cupboard.convert.EntityConverter;
import nl.qbusict.cupboard.convert.FieldConverter;

import ru.ixtalia.tools.money.Money;

public class MoneyFieldConverter implements FieldConverter<Money> {

    @Override
    public Money fromCursorValue(Cursor cursor, int columnIndex) {
        long totalCents = cursor.getLong(columnIndex);
        return new Money(totalCents);
    }

    @Override
    public void toContentValue(Money value, String key, ContentValues values) {
        values.put(key, value.getTotalCents());
    }

    @Override
    public EntityConverter.ColumnType getColumnType() {
        return EntityConverter.ColumnType.INTEGER;
    }
}
