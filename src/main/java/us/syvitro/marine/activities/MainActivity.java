/*
 * Main screen of the player: onCreate builds the themed layout, shows the library fragment, sets
 * up the sliding now-playing panel and the navigation drawer, and registers a local receiver for
 * theme and accent color changes. Drawer taps arrive through onNavigationItemSelected and are
 * dispatched by position in onDrawerItemSelected, which swaps fragments in the container, opens
 * the panel or starts other activities. The color receiver recolors the toolbar, status bar,
 * drawer and whichever fragment sits in the container, and onDestroy unregisters it. Back presses
 * close the panel first, then the drawer, then the screen.
 */
package us.syvitro.marine.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import us.syvitro.FeedbackHelper;
import us.syvitro.activities.BaseActivity;
import us.syvitro.utils.AppPreferences;
import us.syvitro.utils.FragmentHelper;
import us.syvitro.utils.ToastUtils;
import us.syvitro.marine.colors.ColorManager;
import us.syvitro.marine.fragments.LibraryFragment;
import us.syvitro.marine.fragments.TracksFragment;
import us.syvitro.marine.helpers.ActivityLauncher;
import us.syvitro.marine.helpers.PlaybackController;

public class MainActivity extends PlayQueueActivity implements BaseActivity.ActivityCallbacks {
    /**
     * Kept as a field so onDestroy unregisters the same instance that onCreate registered.
     */
    private ColorChangeReceiver colorChangeReceiver;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppPreferences.getInstance(this).save("proversion", Boolean.valueOf(true));
        // The layout must be set before the toolbar, spacer, panel and drawer setup below, since
        // those look up views in it; the dark variant is picked from the current theme.
        if (isDarkTheme()) {
            setContentView(us.syvitro.liquidpro.R.layout.activity_main_dark);
        } else {
            setContentView(us.syvitro.liquidpro.R.layout.activity_main);
        }
        setupToolbar();
        FragmentHelper.show(this, new LibraryFragment());
        setupStatusBarSpacer(findViewById(us.syvitro.liquidpro.R.id.dummy));
        initSlidingPanel();
        // Icons are paired by index with the drawer_array strings, so both lists must keep the
        // same length and order.
        setUpNavigationDrawer(new int[]{us.syvitro.liquidpro.R.drawable.ic_headset_white_24dp, us.syvitro.liquidpro.R.drawable.ic_drawer_library, us.syvitro.liquidpro.R.drawable.ic_audiotrack_white_24dp, us.syvitro.liquidpro.R.drawable.ic_settings_light, us.syvitro.liquidpro.R.drawable.equalizer_light, us.syvitro.liquidpro.R.drawable.ic_timer_white, us.syvitro.liquidpro.R.drawable.ic_share_white, us.syvitro.liquidpro.R.drawable.ic_menu_star, us.syvitro.liquidpro.R.drawable.ic_more_white_24dp, us.syvitro.liquidpro.R.drawable.ic_menu_help}, getResources().getStringArray(us.syvitro.liquidpro.R.array.drawer_array));
        initViews();
        // The hardware volume keys change media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Expands the panel when the launching intent carries notify=true; a missing extra counts
        // as false.
        expandPanelWhenPlaying(getIntent().getBooleanExtra("notify", false));
        new EqualizerPresetTask().execute();
        this.colorChangeReceiver = new ColorChangeReceiver();
        // Both color actions go to one receiver, and because it is registered through
        // LocalBroadcastManager only broadcasts sent inside this app through that manager reach
        // it.
        IntentFilter intentFilter = new IntentFilter("theme_color_changed");
        intentFilter.addAction("accent_color_changed");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.colorChangeReceiver, intentFilter);
    }

    @Override
    public final void onLibraryRefresh() {
        // Asks the music service to reload with a global broadcast, then refreshes the now-playing
        // views without waiting for it.
        sendBroadcast(new Intent("MusicService.REFRESH"));
        updateNowPlayingInfo();
    }

    @Override
    public final void markRefreshPending() {
        // Only sets the flag inherited from the parent class; this class never reads or clears it.
        refreshPending = true;
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the receiver no longer calls into this activity
        // once it is torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.colorChangeReceiver);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        expandPanelWhenPlaying(getIntent().getBooleanExtra("notify", false));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * This screen's drawer rows (1-based) are the cases of onDrawerItemSelected.
     */
    @Override
    public void onNavigationItemSelected(int id) {
        onDrawerItemSelected(id);
    }

    @Override
    public final void onDrawerItemSelected(int position) {
        switch (position) {
            // Row 1 needs a non-empty play queue: a hidden panel is shown and then expanded, and
            // an already expanded panel is left alone. With a queue size of 0 a long toast is
            // shown instead.
            case 1:
                if (PlaybackController.getQueueSize() > 0) {
                    if (this.slidingPanel != null && !this.slidingPanel.isPanelExpanded()) {
                        if (this.slidingPanel.isPanelHidden()) {
                            showPanel();
                        }
                        this.slidingPanel.expandPanel();
                        return;
                    }
                    return;
                }
                ToastUtils.show(this, us.syvitro.liquidpro.R.string.nothing_is_playing_or_queued_play_songs_to_see_this, Toast.LENGTH_LONG);
                return;
            case 2:
                FragmentHelper.show(this, new LibraryFragment());
                return;
            case 3:
                FragmentHelper.show(this, new TracksFragment());
                return;
            case 4:
                ActivityLauncher.start(this, new Intent(this, SettingsActivity.class), us.syvitro.liquidpro.R.string.no_app_found);
                return;
            case 5:
                ActivityLauncher.openEqualizer(this);
                return;
            case 6:
                showSleepTimer();
                return;
            case 7:
                String packageName = getPackageName();
                // The share text is built from the app's label and its package name, which fills
                // both store references; the chooser lets the user pick the target app.
                String format = String.format("Recommend you download this app named %s  from link:https://play.google.com/store/apps/details?id=%s or Google play link:market://details?id=%s", getApplicationInfo().loadLabel(getPackageManager()).toString(), packageName, packageName);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, format);
                startActivity(Intent.createChooser(intent, getResources().getString(us.syvitro.liquidpro.R.string.share_via)));
                return;
            case 8:
                FeedbackHelper.sendFeedback(this, getString(us.syvitro.liquidpro.R.string.dev_email));
                return;
            case 9:
                Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                // Searches the market for the publisher named by the dev_name string resource.
                storeIntent.setData(Uri.parse("market://search?q=pub:" + getString(us.syvitro.liquidpro.R.string.dev_name)));
                ActivityLauncher.start(this, storeIntent, us.syvitro.liquidpro.R.string.no_app_found);
                return;
            case 10:
                Intent blacklistIntent = new Intent(this, ExcludedPathActivity.class);
                blacklistIntent.putExtra("type", 2);
                ActivityLauncher.start(this, blacklistIntent, us.syvitro.liquidpro.R.string.no_app_found);
                return;
            // Any other position, including 0 or one past the last row, does nothing.
            default:
                return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateNowPlayingInfo();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded or anchored panel, then closes an open drawer, and only
        // then finishes the activity; each press performs just one of these steps.
        if (this.slidingPanel != null && (this.slidingPanel.isPanelExpanded() || this.slidingPanel.isPanelAnchored())) {
            this.slidingPanel.collapsePanel();
        } else if (isDrawerOpen()) {
            closeDrawer();
        } else {
            finish();
        }
    }

    /**
     * Inner class so it can call the activity's recolor methods and read its fragment manager.
     */
    private final class ColorChangeReceiver extends BroadcastReceiver {
        private ColorChangeReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            Fragment fragment;
            String action = intent.getAction();
            // Theme change: the preference values are re-read from AppPreferences rather than
            // taken from the broadcast, while the toolbar and status bar take the color extra.
            if ("theme_color_changed".equals(action)) {
                // Red is used when the broadcast carries no color.
                int color = intent.getIntExtra("color", Color.RED);
                applyMiniColors();
                PlaybackController.setPreference("theme_color_new", AppPreferences.getInstance(MainActivity.this).getThemeColor());
                PlaybackController.setPreference("theme_color_position", AppPreferences.getInstance(MainActivity.this).getThemeColorPosition());
                updateToolbarColor(color);
                updateStatusBarColor(color);
                // player.refresh goes out as a global broadcast after the preferences above have
                // been copied into PlaybackController.
                sendBroadcast(new Intent("player.refresh"));
                // Only the fragment currently in the container is recolored, and only if it is a
                // LibraryFragment or TracksFragment; any other fragment is left as is.
                fragment = MainActivity.this.getSupportFragmentManager().findFragmentById(us.syvitro.liquidpro.R.id.container);
                if (fragment != null) {
                    if (fragment instanceof LibraryFragment) {
                        ((LibraryFragment) fragment).refreshThemeColor();
                    } else if (fragment instanceof TracksFragment) {
                        ((TracksFragment) fragment).updateColors();
                    }
                }
            } else if ("accent_color_changed".equals(action)) {
                // Accent change: the activity colors and drawer are refreshed first, then the
                // accent is stored and also pushed into ColorManager from the color extra, which
                // defaults to red as in the theme branch.
                int color = intent.getIntExtra("color", Color.RED);
                updateColors();
                refreshNavigationDrawer();
                PlaybackController.setPreference("accent_color", AppPreferences.getInstance(MainActivity.this).getAccentColor());
                PlaybackController.setPreference("accent_color_position", AppPreferences.getInstance(MainActivity.this).getAccentColorPosition());
                ColorManager.getInstance(MainActivity.this).setAccentColor(color);
                sendBroadcast(new Intent("player.refresh"));
                fragment = MainActivity.this.getSupportFragmentManager().findFragmentById(us.syvitro.liquidpro.R.id.container);
                if (fragment != null) {
                    if (fragment instanceof LibraryFragment) {
                        ((LibraryFragment) fragment).updateAccentColor(color);
                    } else if (fragment instanceof TracksFragment) {
                        ((TracksFragment) fragment).updateColors();
                    }
                }
            }
        }
    }
}
