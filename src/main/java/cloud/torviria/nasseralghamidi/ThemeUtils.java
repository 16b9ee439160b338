package cloud.torviria.nasseralghamidi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours from the activity's theme. */
public class ThemeUtils {

    /** The resource that a theme attribute points at, 0 when the theme does not set it. */
    public static int getThemeAttrId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary text colour of a theme (style) resource. */
    public static int getThemeValue(Context context, int themeResId) {
        TypedArray array = context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.textColorPrimary});
        try {
            return array.getColor(0, Color.WHITE);
        } finally {
            array.recycle();
        }
    }

    /** The colour made fully opaque when it gives no alpha. */
    public static int getColorValue(int color) {
        return Color.alpha(color) == 0 ? color | 0xFF000000 : color;
    }
}
