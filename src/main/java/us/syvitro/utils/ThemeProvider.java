package us.syvitro.utils;

import android.content.Context;
import android.graphics.Color;

/**
 * The current theme colours for views that have no context at hand. BaseActivity calls
 * {@link #init(Context)} once; the getters then read the saved settings each time, so a colour
 * changed in the settings is what the next caller gets.
 */
public final class ThemeProvider {

    private static ThemeProvider instance;

    private final AppPreferences prefs;

    private ThemeProvider(Context context) {
        this.prefs = AppPreferences.getInstance(context);
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new ThemeProvider(context);
        }
    }

    public static ThemeProvider getInstance() {
        return instance;
    }

    public static ThemeProvider get() {
        return getInstance();
    }

    public int getPrimaryColor() {
        return prefs.getThemeColor();
    }

    public int getAccentColor() {
        return prefs.getAccentColor();
    }

    /** Primary text colour on the base theme's background: white on dark, near black on light. */
    public int getTextColor() {
        return prefs.isDarkTheme() ? Color.WHITE : 0xDE000000;
    }
}
