package app.im.utils;

import android.content.res.Resources;

public class DensityUtils {

    private DensityUtils() {
    }

    /**
     * Converts dp to pixels with the system display density.
     */
    public static int dip2px(float dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
