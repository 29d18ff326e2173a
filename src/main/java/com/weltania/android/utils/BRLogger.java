package com.weltania.android.utils;

import android.util.Log;

public final class BRLogger {
    static final String TAG = "WELTANIA";

    public static void d(String format, Object... args) {
        // String.format uses the default locale, so %.2f may print a comma; a bad format throws
        // here.
        Log.d(TAG, String.format(format, args));
    }

    public static void w(Throwable t) {
        Log.w(TAG, t);
    }
}
