package us.syvitro.marine.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.view.View;

import us.syvitro.utils.ThemeProvider;

/** Paints action bars and backdrop views in the theme colour. */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    /** Colours the action bar and the view (either may be null) with the theme's primary colour. */
    public static void applyTheme(Activity activity, ActionBar actionBar, View view) {
        int color = ThemeProvider.get().getPrimaryColor();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
        if (view != null) {
            applyBackground(activity, view, color);
        }
    }

    public static void applyBackground(Context context, View view, int color) {
        view.setBackground(new ColorDrawable(color));
    }
}
