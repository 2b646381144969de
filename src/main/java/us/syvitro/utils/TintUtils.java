package us.syvitro.utils;

import android.graphics.drawable.Drawable;
import android.view.View;

/** View background helpers. */
public final class TintUtils {

    private TintUtils() {
    }

    /** Replaces the view's background with the drawable (null removes it). */
    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
