/*
 * Puts the separator only between neighbours, so join("-", "a", "b", "c") gives "a-b-c" and a
 * single part comes back alone.
 */
package com.nordafen.common;

public final class Strings {

    public static String join(String separator, String... parts) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) result.append(separator);
            result.append(parts[i]);
        }
        return result.toString();
    }
}
