package us.syvitro.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
 * Base of the app's screens: the light or dark base theme, the toolbar as action bar in the theme
 * colour, status and navigation bar tints, and the library refresh flag of screens implementing
 * {@link ActivityCallbacks} (set while the library changes elsewhere, acted on when they resume).
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** Screens that show the library and take drawer rows by position (1-based). */
    public interface ActivityCallbacks {
        void onDrawerItemSelected(int position);

        void onLibraryRefresh();

        void markRefreshPending();
    }

    /** Set when the library changed while this screen was in the background. */
    protected boolean refreshPending;
    private Toolbar toolbar;
    private BroadcastReceiver libraryReceiver;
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
            // Deleted songs ("refresh_track") and blacklist edits change what the library shows.
            libraryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    callbacks.markRefreshPending();
                }
            };
            registerReceiver(libraryReceiver, new IntentFilter("refresh_track"));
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
        if (libraryReceiver != null) {
            unregisterReceiver(libraryReceiver);
            PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(blacklistListener);
        }
        super.onDestroy();
    }

    /** Every layout's toolbar becomes the action bar as soon as the layout is set. */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        initToolbar();
    }

    public boolean isDarkTheme() {
        return AppPreferences.getInstance(this).isDarkTheme();
    }

    /** Sets the dark window theme when chosen; the manifest's theme is the light one. */
    protected void applyBaseTheme() {
        if (isDarkTheme()) {
            setTheme(R.style.Theme_AppCompat_NoActionBar);
        }
    }

    /**
     * Makes the layout's toolbar (id toolbar) the action bar in the theme colour. Does nothing
     * before a layout is set or when the toolbar is already the action bar.
     */
    public void initToolbar() {
        Toolbar found = (Toolbar) findViewById(R.id.toolbar);
        if (found != null && found != toolbar) {
            toolbar = found;
            setSupportActionBar(found);
            int color = ThemeProvider.getInstance().getPrimaryColor();
            updateToolbarColor(color);
            updateStatusBarColor(color);
        }
    }

    /** Colours the toolbar (action bar) background. */
    public void updateToolbarColor(int color) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    /** Tints the status bar a shade darker than the colour, when "tinted_status_bar" is on. */
    public void updateStatusBarColor(int color) {
        if (AppPreferences.getInstance(this).getBoolean("tinted_status_bar", true)) {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            hsv[2] *= 0.8f;
            getWindow().setStatusBarColor(Color.HSVToColor(hsv));
        } else {
            getWindow().setStatusBarColor(Color.BLACK);
        }
    }

    /**
     * Sizes a spacer view placed where the status bar would cover the content: the status bar's
     * height when the window draws under a translucent status bar, otherwise nothing.
     */
    public void setupStatusBarSpacer(View spacer) {
        boolean translucent = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
        ViewGroup.LayoutParams params = spacer.getLayoutParams();
        params.height = translucent ? DeviceUtils.getStatusBarHeight(this) : 0;
        spacer.setLayoutParams(params);
        spacer.setBackgroundColor(ThemeProvider.getInstance().getPrimaryColor());
    }

    /** Gives the navigation bar the colour when "tinted_navigation_bar" is on. */
    public void tintNavigationBar(int color) {
        if (AppPreferences.getInstance(this).getBoolean("tinted_navigation_bar", false)) {
            getWindow().setNavigationBarColor(color);
        }
    }

    /** Applies "tinted_navigation_bar": the theme colour when on, black when off. */
    public void applyNavigationBarTint() {
        if (AppPreferences.getInstance(this).getBoolean("tinted_navigation_bar", false)) {
            getWindow().setNavigationBarColor(ThemeProvider.getInstance().getPrimaryColor());
        } else {
            getWindow().setNavigationBarColor(Color.BLACK);
        }
    }
}
