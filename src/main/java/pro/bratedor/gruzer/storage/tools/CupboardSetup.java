/*
 * Replaces the global Cupboard with a copy of the current one that also registers the Money and
 * Calendar converters, so fields of those types go through them only after initCupboard has run.
 */
package pro.bratedor.gruzer.storage.tools;

import java.util.Calendar;

import nl.qbusict.cupboard.CupboardBuilder;
import nl.qbusict.cupboard.CupboardFactory;

import ru.ixtalia.tools.money.Money;

public class CupboardSetup {

    public static void initCupboard() {
        CupboardFactory.setCupboard(new CupboardBuilder(CupboardFactory.cupboard())
                .registerFieldConverter(Money.class, new MoneyFieldConverter())
                .registerFieldConverter(Calendar.class, new CalendarFieldConverter())
                .build());
    }

}
