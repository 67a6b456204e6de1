/*
 * Visibility setters that do nothing for a null view, and a dp-to-pixel conversion based on screen
 * density.
 */
package display;

import android.content.Context;
import android.view.View;

/**
 * View visibility and size helpers.
 */
public class DisplayUtils {

    public static void visible(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void gone(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Adds 0.5 before truncating so the result rounds to the nearest pixel: 10 dp at density 2.75
     * gives 27.5 + 0.5 = 28 px.
     */
    public static int dp2px(float dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
