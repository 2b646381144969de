/*
 * Builds a pinned shortcut that reopens the calling screen with its original extras. The intent
 * and the shortcut id are prepared on the caller's thread. Icon loading, scaling and the pin
 * request run on AsyncTask's thread pool, so artwork loading stays off the calling thread.
 */
package us.syvitro.marine.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;

import us.syvitro.marine.e.ArtworkLoader;

/** Pins home-screen shortcuts to lists (ShortcutManager on API 26+, else the INSTALL_SHORTCUT broadcast). */
public final class HomeScreenShortcuts {

    private static final int ICON_SIZE = 192;

    private HomeScreenShortcuts() {
    }

    /** Pins a shortcut reopening the activity as it was opened; icon: the art data names, else name's letter. */
    public static void addShortcut(Activity activity, final String name, final String data, long id, String mimeType) {
        final Context context = activity.getApplicationContext();
        // Copies the activity's intent with its extras, then points it at the same activity class.
        // setFlags replaces any flags the original carried.
        final Intent intent = new Intent(activity.getIntent())
                .setClass(context, activity.getClass())
                .setAction(Intent.ACTION_VIEW)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Folders all have id 0: their path tells them apart.
        String folder = intent.getStringExtra("folder_path");
        // Example: id 7 gives mimeType + "/7", and folder /sd/Music gives mimeType + "//sd/Music".
        // The same list always gives the same id.
        final String shortcutId = mimeType + "/" + (folder != null ? folder : String.valueOf(id));
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            Bitmap icon = data == null ? null : ArtworkLoader.with(context).loadBitmap(data);
            if (icon != null) {
                // Art is stretched to 192 by 192, so art that is not square loses its aspect
                // ratio.
                icon = Bitmap.createScaledBitmap(icon, ICON_SIZE, ICON_SIZE, true);
            } else {
                // Without art, the letter drawable for name fills a blank bitmap of the same size.
                icon = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
                Drawable letter = ArtworkLoader.getLetterDrawable(name);
                letter.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
                letter.draw(new Canvas(icon));
            }
            ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, shortcutId)
                    .setShortLabel(name)
                    .setIcon(IconCompat.createWithBitmap(icon))
                    .setIntent(intent)
                    .build();
            // No callback is passed, so the app is not told whether the user accepted the pin.
            ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
        });
    }
}
