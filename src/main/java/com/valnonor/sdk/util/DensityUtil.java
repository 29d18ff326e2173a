package com.valnonor.sdk.util;

import android.content.Context;

public final class DensityUtil {
    /** Pixels for dp at the display's density, rounded. */
    public static int dp2px(Context context, float dp) {
        // Rounded, unlike SpeedPanel.dpToPx: 12dp at density 2.625 is 31.5, which gives 32.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
