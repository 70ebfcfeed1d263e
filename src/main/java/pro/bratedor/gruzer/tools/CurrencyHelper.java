/*
 * Thin wrappers that format a Money price through the use-case layer's CurrencyHelper with the
 * application context, either returning the string or setting it on a TextView.
 */
package pro.bratedor.gruzer.tools;

import android.widget.TextView;

import pro.bratedor.gruzer.app.GApp;

import ru.ixtalia.tools.money.Money;

public class CurrencyHelper {

    public static void formatPrice(Money price, TextView tv) {
        tv.setText(pro.bratedor.gruzer.usecases.tools.CurrencyHelper.formatPrice(GApp.getApp(), price));
    }

    public static String formatPrice(Money price) {
        return pro.bratedor.gruzer.usecases.tools.CurrencyHelper.formatPrice(GApp.getApp(), price);
    }

}
