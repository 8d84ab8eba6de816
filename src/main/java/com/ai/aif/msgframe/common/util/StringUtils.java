/*
 * Null-tolerant emptiness checks; isBlank trims first, so "  " is blank but not empty.
 */
package com.ai.aif.msgframe.common.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
