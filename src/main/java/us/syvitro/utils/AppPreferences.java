package us.syvitro.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

import us.syvitro.model.Song;

/**
 * The app's settings and saved state over the default SharedPreferences. Each getter reads one key
 * (the keys the settings screen writes and PlayQueueActivity.onSharedPreferenceChanged reacts to).
 * Number settings come from list preferences and are stored as strings of digits.
 */
public final class AppPreferences {

    /** Primary colours the settings offer; "theme_color_position" indexes this list. */
    public static final int[] THEME_COLORS = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3, 0xFF03A9F4,
            0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFCDDC39, 0xFFFFC107, 0xFFFF9800,
            0xFFFF5722, 0xFF795548, 0xFF9E9E9E, 0xFF607D8B, 0xFF212121};

    /** Accent colours the settings offer; "accent_color_position" indexes this list. */
    public static final int[] ACCENT_COLORS = {
            0xFFFF5252, 0xFFFF4081, 0xFFE040FB, 0xFF7C4DFF, 0xFF536DFE, 0xFF448AFF, 0xFF40C4FF,
            0xFF18FFFF, 0xFF64FFDA, 0xFF69F0AE, 0xFFB2FF59, 0xFFEEFF41, 0xFFFFD740, 0xFFFFAB40,
            0xFFFF6E40};

    /** Keys of the gesture slots: 0 single tap, 1 double tap, 2-3 vertical swipes, 4-5 queue row swipes. */
    private static final String[] GESTURE_KEYS = {
            "single_tap", "double_tap", "top_to_bottom", "bottom_to_top",
            "queue_swipe_left", "queue_swipe_right"};
    /** Default action of each slot: play/pause, favourite, collapse player, show queue, remove, play next. */
    private static final int[] GESTURE_DEFAULTS = {6, 2, 4, 5, 0, 1};

    private static AppPreferences instance;

    private final SharedPreferences prefs;

    private AppPreferences(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context.getApplicationContext());
        }
        return instance;
    }

    public static AppPreferences from(Context context) {
        return getInstance(context);
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void save(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /** A number setting kept as text; a cleared field counts as the default. */
    private int getStringInt(String key, int def) {
        try {
            return Integer.parseInt(prefs.getString(key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // ---- blacklist: song ids under "blacklist"

    public Set<String> getBlacklist() {
        return new HashSet<>(prefs.getStringSet("blacklist", new HashSet<String>()));
    }

    /**
     * Adds the song to the blacklist, which the loaders leave out. With reloadLists the track lists
     * are told to reload ("refresh_track" broadcast); callers that drop the row themselves pass false.
     */
    public static void addToBlacklist(Song song, Context context, boolean reloadLists) {
        AppPreferences preferences = getInstance(context);
        Set<String> ids = preferences.getBlacklist();
        ids.add(String.valueOf(song.getId()));
        preferences.prefs.edit().putStringSet("blacklist", ids).apply();
        if (reloadLists) {
            context.sendBroadcast(new Intent("refresh_track").setPackage(context.getPackageName()));
        }
    }

    public void removeFromBlacklist(long songId) {
        Set<String> ids = getBlacklist();
        ids.remove(String.valueOf(songId));
        prefs.edit().putStringSet("blacklist", ids).apply();
    }

    // ---- appearance

    /** The pro flag as MainActivity saves it. */
    public boolean isProVersion() {
        return prefs.getBoolean("proversion", false);
    }

    public boolean isDarkTheme() {
        return "1".equals(prefs.getString("base_theme", "0"));
    }

    public int getThemeColorPosition() {
        return prefs.getInt("theme_color_position", 5);
    }

    public int getThemeColor() {
        return THEME_COLORS[getThemeColorPosition()];
    }

    public int getAccentColorPosition() {
        return prefs.getInt("accent_color_position", 1);
    }

    public int getAccentColor() {
        return ACCENT_COLORS[getAccentColorPosition()];
    }

    /**
     * Player background style ("background"): 0 colours from the artwork, 1 artwork with a margin,
     * 2 theme colour, 3 black or white. The callers name their build flavour.
     */
    public int getIntValue(String flavor) {
        return getStringInt("background", 0);
    }

    /** Whether the player artwork sits below the toolbar ("album_art_below_toolbar"). */
    public boolean getBooleanValue(String flavor) {
        return prefs.getBoolean("album_art_below_toolbar", false);
    }

    /** Mini player background ("mini_background"): 0 artwork colours, 1 theme colour, 2 black or white. */
    public int getMiniBackground() {
        return getStringInt("mini_background", 1);
    }

    /** Where album artwork comes from first: 1 the file's embedded picture ("prefer_embedded"), 0 MediaStore. */
    public int getArtworkSource() {
        return prefs.getBoolean("prefer_embedded", false) ? 1 : 0;
    }

    public boolean useArtistImagePlayingView() {
        return prefs.getBoolean("use_artist_image_playing_view", false);
    }

    public boolean isEqualizerShown() {
        return prefs.getBoolean("show_eq", true);
    }

    public boolean isSleepTimerShown() {
        return prefs.getBoolean("show_sleep_timer", true);
    }

    public boolean getLetterPlaceholder() {
        return prefs.getBoolean("letter_placeholder", true);
    }

    public boolean useSystemVolume() {
        return prefs.getBoolean("use_system_volume", true);
    }

    /**
     * Action code of a gesture slot: 0-3 are the artwork taps and swipes (PlayQueueActivity
     * performGestureAction, 0-10), 4-5 the queue row swipes (performQueueAction, 0-3).
     */
    public int getGestureAction(int slot) {
        return getStringInt(GESTURE_KEYS[slot], GESTURE_DEFAULTS[slot]);
    }

    // ---- lock screen, notification, widget

    public boolean enableLockscreen() {
        return prefs.getBoolean("enable_lockscreen", true);
    }

    public boolean lockScreenAlbumArt() {
        return prefs.getBoolean("lock_screen_album_art", true);
    }

    public boolean blurAlbumArtLockScreen() {
        return prefs.getBoolean("blur_album_art_lock_screen", false);
    }

    public boolean useArtistImageLockScreen() {
        return prefs.getBoolean("use_artist_image_lock_screen", false);
    }

    public boolean tintNotification() {
        return prefs.getBoolean("tint_notification", false);
    }

    public boolean invertNotification() {
        return prefs.getBoolean("invert_notification", false);
    }

    public boolean blurAlbumArtWidget() {
        return prefs.getBoolean("blur_album_art_widget", false);
    }

    public boolean useArtistImageWidget() {
        return prefs.getBoolean("use_artist_image_widget", false);
    }

    /** Whether the notification shows the previous-track button. */
    public boolean previousTrackButton() {
        return prefs.getBoolean("previous_track_button", true);
    }

    public boolean showTotalTracks() {
        return prefs.getBoolean("show_total_tracks", false);
    }

    // ---- playback

    public boolean pauseOnDisconnect() {
        return prefs.getBoolean("pause_on_disconnect", true);
    }

    public boolean resumeOnConnect() {
        return prefs.getBoolean("resume_on_connect", false);
    }

    public boolean pauseOnFocusLost() {
        return prefs.getBoolean("pause_on_focus_lost", true);
    }

    public boolean pauseOnPhoneCall() {
        return prefs.getBoolean("pause_on_phone_call", true);
    }

    public boolean resumeAfterPhoneCall() {
        return prefs.getBoolean("resume_after_phone_call", true);
    }

    public boolean ignoreOtherApps() {
        return prefs.getBoolean("ignore_other_apps", false);
    }

    public boolean obeyHeadset() {
        return prefs.getBoolean("obey_headset", true);
    }

    public boolean stopAfterEachSong() {
        return prefs.getBoolean("stop_after_each_song", false);
    }

    /** Gapless playback ("gapless", on by default), only where the player supports it. */
    public boolean gapless(boolean supported) {
        return supported && prefs.getBoolean("gapless", true);
    }

    public boolean crossFade() {
        return prefs.getBoolean("cross_fade", false);
    }

    public boolean crossFadeSongs() {
        return prefs.getBoolean("cross_fade_songs", false);
    }

    /** Milliseconds a cross-fade takes. */
    public int crossFadeDuration() {
        return getStringInt("cross_fade_duration", 1000);
    }

    /** Seconds played after which "previous" restarts the track instead; 0 always goes back. */
    public int previousBehavior() {
        return getStringInt("previous", 3);
    }

    /** Headset button actions: 0 play/pause, 1 next, 2 previous. */
    public int singlePress() {
        return getStringInt("single_press", 0);
    }

    public int doublePress() {
        return getStringInt("double_press", 1);
    }

    public int triplePress() {
        return getStringInt("triple_press", 2);
    }

    /** Volume in percent set when a headset connects; -1 leaves it unchanged. */
    public int headsetConnectVolume() {
        return getStringInt("headset_connect_volume", -1);
    }

    /** Minutes a paused service stays alive. */
    public int serviceTimeout() {
        return getStringInt("service_timeout", 5);
    }

    public boolean flipToPause() {
        return prefs.getBoolean("flip_to_pause", false);
    }

    /** Acceleration in m/s^2 along -z from which the phone counts as face down. */
    public int flipThreshold() {
        return getStringInt("flip_threshold", 8);
    }

    public boolean shakeEnabled() {
        return prefs.getBoolean("shake", false);
    }

    /** Acceleration in m/s^2 above gravity that counts as a shake. */
    public int shakeThreshold() {
        return getStringInt("shake_threshold", 12);
    }

    public boolean supportPlugin() {
        return prefs.getBoolean("support_plugin", false);
    }
}
