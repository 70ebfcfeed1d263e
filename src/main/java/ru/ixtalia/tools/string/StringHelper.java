/*
 * Small null-tolerant string checks and a join that places the delimiter only between list items.
 */
package ru.ixtalia.tools.string;

import java.util.List;

public class StringHelper {
    public static boolean isNullOrEmpty(String str) {
        return str == null
                ? true
                : str.isEmpty();
    }

    public static String emptyIfNull(String str) {
        return str == null ? "" : str;
    }

    public static String join(List<String> parts, String delimeter) {
        StringBuilder builder = new StringBuilder();
        final int lastIndex = parts.size() - 1;
        for (int i = 0; i < parts.size(); i++) {
            builder.append(parts.get(i));
            // The delimiter is skipped after the last item: ["a","b"] with "," gives "a,b", and an
            // empty list gives an empty string.
            if (i != lastIndex) {
                builder.append(delimeter);
            }
        }
        return builder.toString();
    }
}
