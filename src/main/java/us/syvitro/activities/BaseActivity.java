package us.syvitro.activities;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import us.syvitro.liquidpro.R;
import us.syvitro.utils.AppPreferences;
import us.syvitro.utils.DeviceUtils;
import us.syvitro.utils.ThemeProvider;

/**
 * Base of the app's screens: light/dark theme, the toolbar as action bar, bar tints, and the
 * library refresh of {@link ActivityCallbacks} screens (flagged on blacklist edits, run on resume).
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** Screens that show the library and take drawer rows by 1-based position. */
    public interface ActivityCallbacks {
        void onDrawerItemSelected(int position);

        void onLibraryRefresh();

        void markRefreshPending();
    }

    protected boolean refreshPending;
    private Toolbar toolbar;
    private SharedPreferences.OnSharedPreferenceChangeListener blacklistListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeProvider.init(this);
        // Writes the settings' defaults once, before any screen listens for preference changes.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        applyBaseTheme();
        super.onCreate(savedInstanceState);
        if (this instanceof ActivityCallbacks) {
            final ActivityCallbacks callbacks = (ActivityCallbacks) this;
            blacklistListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    if ("blacklist".equals(key)) {
                        callbacks.markRefreshPending();
                    }
                }
            };
            PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(blacklistListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (refreshPending && this instanceof ActivityCallbacks) {
            refreshPending = false;
            ((ActivityCallbacks) this).onLibraryRefresh();
        }
    }

    @Override
    protected void onDestroy() {
        if (blacklistListener != null) {
            PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(blacklistListener);
        }
        super.onDestroy();
    }

    /** A layout's toolbar becomes the action bar as soon as the layout is set. */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        setupToolbar();
    }

    /** The action bar's up arrow closes the screen. */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public boolean isDarkTheme() {
        return AppPreferences.getInstance(this).isDarkTheme();
    }

    /** The manifest's theme is the light one; the dark one is set here when chosen. */
    protected void applyBaseTheme() {
        if (isDarkTheme()) {
            setTheme(R.style.Theme_AppCompat_NoActionBar);
        }
    }

    /** Makes the layout's toolbar the action bar in the theme colour; no-op without one or when done. */
    public void setupToolbar() {
        Toolbar found = (Toolbar) findViewById(R.id.toolbar);
        if (found != null && found != toolbar) {
            toolbar = found;
            setSupportActionBar(found);
            int color = ThemeProvider.getInstance().getPrimaryColor();
            updateToolbarColor(color);
            updateStatusBarColor(color);
        }
    }

    public void updateToolbarColor(int color) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    /** A darker shade of the colour when "tinted_status_bar" is on, else black. */
    public void updateStatusBarColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        getWindow().setStatusBarColor(AppPreferences.getInstance(this).getBoolean("tinted_status_bar", true)
                ? Color.HSVToColor(hsv) : Color.BLACK);
    }

    /** Gives the spacer the status bar's height when the window draws under a translucent status bar, else 0. */
    public void setupStatusBarSpacer(View spacer) {
        boolean translucent = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
        ViewGroup.LayoutParams params = spacer.getLayoutParams();
        params.height = translucent ? DeviceUtils.getStatusBarHeight(this) : 0;
        spacer.setLayoutParams(params);
        spacer.setBackgroundColor(ThemeProvider.getInstance().getPrimaryColor());
    }

    public void tintNavigationBar(int color) {
        if (AppPreferences.getInstance(this).getBoolean("tinted_navigation_bar", false)) {
            getWindow().setNavigationBarColor(color);
        }
    }

    /** Theme colour on the navigation bar when "tinted_navigation_bar" is on, else black. */
    public void applyNavigationBarTint() {
        getWindow().setNavigationBarColor(AppPreferences.getInstance(this).getBoolean("tinted_navigation_bar", false)
                ? ThemeProvider.getInstance().getPrimaryColor() : Color.BLACK);
    }
}
