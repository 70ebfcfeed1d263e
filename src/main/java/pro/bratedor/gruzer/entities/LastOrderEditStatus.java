/*
 * The outcome of the last order edit, with static helpers that convert it to and from its constant
 * name and pass null through in both directions.
 */
package pro.bratedor.gruzer.entities;

public enum  LastOrderEditStatus {
    DECLINED, CONFIRMED;

    /**
     * Static and takes the value as a parameter, unlike Object.toString, so it can return null for
     * null input.
     */
    public static String toString(LastOrderEditStatus value) {
        String result;
        if (value == null) result = null;
        else if (value == CONFIRMED) result = "CONFIRMED";
        else if (value == DECLINED) result = "DECLINED";
        else throw new RuntimeException("Invalid LastOrderEditStatus");

        return result;
    }

    /**
     * Exact match only: unknown text such as "confirmed" throws RuntimeException, while null maps
     * to null.
     */
    public static LastOrderEditStatus fromString(String value) {
        LastOrderEditStatus result;
        if (value == null) result = null;
        else if ("CONFIRMED".equals(value)) result = CONFIRMED;
        else if ("DECLINED".equals(value)) result = DECLINED;
        else throw new RuntimeException("Invalid LastOrderEditStatus");

        return result;
    }
}
