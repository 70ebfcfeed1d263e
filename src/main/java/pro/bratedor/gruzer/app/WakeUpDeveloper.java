/*
 * Static startup hook taking a Context; its body performs no work.
 */
package pro.bratedor.gruzer.app;

import android.content.Context;

public class WakeUpDeveloper {

    public static void wakeup(Context context) {
    }
}
