package com.valnonor.sdk.util;

import android.content.Context;

/**
 * Resource ids looked up by name in the context's package; 0 where there is none.
 */
public final class MResource {
    public static int getLayoutId(Context context, String name) {
        return getId(context, name, "layout");
    }

    public static int getViewId(Context context, String name) {
        return getId(context, name, "id");
    }

    private static int getId(Context context, String name, String type) {
        // getIdentifier returns 0 when the context's package has no resource with that name and
        // type.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
