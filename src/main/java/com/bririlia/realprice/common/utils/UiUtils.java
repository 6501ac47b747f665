package com.bririlia.realprice.common.utils;

import android.content.Context;

public class UiUtils {

    /**
     * Converts density-independent pixels to pixels with the display density, rounded.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
