package us.syvitro.marine.helpers;

import android.os.Build;

/**
 * Device facts that decide playback setting defaults.
 */
public final class PlaybackDefaults {

    private PlaybackDefaults() {
    }

    /** Gapless playback needs MediaPlayer.setNextMediaPlayer (API 16). */
    public static boolean isGaplessSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
