package us.syvitro.marine.helpers;

import android.content.Context;
import android.support.v4.content.pm.ShortcutManagerCompat;

/** What the device's launcher offers the app. */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /** Whether the launcher accepts pinned home-screen shortcuts from the app. */
    public static boolean supportsShortcuts(Context context) {
        return ShortcutManagerCompat.isRequestPinShortcutSupported(context);
    }
}
