package com.valnonor.sdk.util;

import android.util.Log;

public final class Logger {
    static final String TAG = "ValnonorSdk";

    public static void msg(String msg) {
        // String.valueOf turns a null message into "null" before it reaches Log.d.
        Log.d(TAG, String.valueOf(msg));
    }
}
