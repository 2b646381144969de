package us.syvitro.marine.colors;

import android.content.Context;

import us.syvitro.utils.AppPreferences;

/** Holds the app's accent colour for the running process; starts from the saved one. */
public final class ColorManager {

    private static ColorManager instance;

    private int accentColor;

    private ColorManager(Context context) {
        accentColor = AppPreferences.getInstance(context).getAccentColor();
    }

    public static synchronized ColorManager getInstance(Context context) {
        if (instance == null) {
            instance = new ColorManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Takes a newly chosen accent colour. */
    public void setAccentColor(int color) {
        accentColor = color;
    }
}
