package com.weltania.android.utils;

import com.google.gson.Gson;

public final class BRJson {
    /**
     * One Gson is reused for every call; Gson instances can be shared across threads.
     */
    private static final Gson GSON = new Gson();

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }
}
