package us.syvitro.utils;

import android.content.Context;
import android.util.TypedValue;

/** Unit conversions for the screen's density. */
public final class DisplayUtils {

    private static final DisplayUtils INSTANCE = new DisplayUtils();

    private DisplayUtils() {
    }

    public static DisplayUtils getInstance() {
        return INSTANCE;
    }

    /** Converts density-independent pixels to pixels on this screen. */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
