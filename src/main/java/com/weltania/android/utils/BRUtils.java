package com.weltania.android.utils;

public final class BRUtils {
    /** The number in text, or 0 where text is not one. */
    public static int fmtInt(String text) {
        try {
            // " 42 " gives 42, while "4.5", "3000000000" and null give 0, null through the caught
            // NullPointerException.
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
