/*
 * Picks one of three string resources by count and formats the count into it.
 */
package ru.ixtalia.uitools.resources;

import android.content.Context;

public class ResourceHelper {

    public static String getNumeralString(Context context, String resourceIdentifier, int itemsNumber) {
        int select;
        // The suffix is chosen by count. 1 gives "_1", 2 to 4 give "_2", and anything else gives
        // "_5". For example, 3 gives "_2", while 0, 11 and 21 all give "_5".
        if (itemsNumber == 1) {
            select = context.getResources().getIdentifier(resourceIdentifier + "_1", "string", context.getPackageName());
        } else if (2 <= itemsNumber && itemsNumber <= 4) {
            select = context.getResources().getIdentifier(resourceIdentifier + "_2", "string", context.getPackageName());
        } else {
            select = context.getResources().getIdentifier(resourceIdentifier + "_5", "string", context.getPackageName());
        }

        // The count is passed as the format argument, so the chosen string can embed it with a
        // placeholder.
        return context.getString(select, itemsNumber);
    }

}
