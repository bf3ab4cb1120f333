/*
 * Converts a dp length to whole pixels by screen density, rounding positive values half up.
 */
package app.common.util;

import android.content.Context;

/**
 * Density-independent pixels to screen pixels.
 */
public final class DensityUtil {

    private DensityUtil() {
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
