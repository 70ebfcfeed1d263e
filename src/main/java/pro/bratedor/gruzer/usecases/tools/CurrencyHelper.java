/*
 * Renders a Money amount through the rub_format string resource, inserting the value's
 * toPlainString text as the format argument.
 */
package pro.bratedor.gruzer.usecases.tools;

import android.content.Context;

import pro.bratedor.gruzer.usecases.R;

import ru.ixtalia.tools.money.Money;

public class CurrencyHelper {
    public static String formatPrice(Context context, Money money) {
        return context.getResources().getString(R.string.rub_format, money.getValue().toPlainString());
    }
}
