/*
 * Thin switch over the debug logger: short-level calls always log because ShortLog equals Current,
 * while full-level calls are empty.
 */
package pro.bratedor.gruzer.network.tools;

import ru.ixtalia.tools.log.ALog;

public class NLog {
    private static final int None = 0;
    private static final int Current = 1;
    private static final int ShortLog = Current;
    private static final int FullLog = 2;


    public static void logShortLevel(String x) {
        if (ShortLog >= Current) {
            ALog.debug(x);
        }
    }

    public static void logShortLevel(String x, Object ... args) {
        if (ShortLog >= Current) {
            ALog.debug(x, args);
        }
    }


    // Full-level logging is disabled.
    public static void logFullLevel(String x) {
    }

    public static void logFullLevel(String x, Object ... args) {
    }
}
