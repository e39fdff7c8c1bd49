/*
 * String helpers; isEqual compares by content, so two nulls match but a null never matches a
 * string.
 */
package com.nordafen.common;

public final class StringCodec {

    /**
     * Hands the string back as it is given: hidden strings stay hidden.
     */
    public static String decode(String value) {
        return value;
    }

    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
