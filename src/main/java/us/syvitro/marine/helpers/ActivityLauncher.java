/*
 * Collects the app's ways of starting screens. start wraps startActivity so that a missing handler
 * shows a toast instead of throwing. openAlbum, openArtist and openEqualizer build explicit
 * intents and pass them through start with the same message.
 */
package us.syvitro.marine.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.Toast;

import us.syvitro.marine.activities.BrowseAlbumActivity;
import us.syvitro.marine.activities.BrowseTrackActivity;
import us.syvitro.marine.activities.EqualizerActivity;

/** Starts activities: the app's album, artist and equalizer screens, and any intent safely. */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    /** Starts the intent; toasts messageId when no activity handles it. */
    public static void start(Context context, Intent intent, int messageId) {
        try {
            // Only ActivityNotFoundException is caught. Any other failure from startActivity
            // reaches the caller.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
        }
    }

    /** Opens the album's songs; its artist (the header's subtitle) comes from MediaStore. artworkUri is not shown there. */
    public static void openAlbum(Context context, String albumName, String artworkUri, long albumId) {
        Intent intent = new Intent(context, BrowseTrackActivity.class)
                .putExtra("album_id", albumId)
                .putExtra("album", albumName);
        // Looks up the artist of this album id, for example selection _id=? with argument "42".
        // try-with-resources closes the cursor, and a null cursor is not closed.
        try (Cursor c = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.AlbumColumns.ARTIST}, MediaStore.Audio.Albums._ID + "=?",
                new String[]{String.valueOf(albumId)}, null)) {
            // With a null cursor or no matching row, the intent goes out without an artist extra.
            if (c != null && c.moveToFirst()) {
                intent.putExtra("artist", c.getString(0));
            }
        }
        start(context, intent, us.syvitro.liquidpro.R.string.no_app_found);
    }

    public static void openArtist(Context context, String artistName, long artistId) {
        // Opens the artist's albums in BrowseAlbumActivity, keyed by the artist id, with the name
        // for display.
        Intent intent = new Intent(context, BrowseAlbumActivity.class)
                .putExtra("artist_id", artistId)
                .putExtra("artist", artistName);
        start(context, intent, us.syvitro.liquidpro.R.string.no_app_found);
    }

    public static void openEqualizer(Context context) {
        start(context, new Intent(context, EqualizerActivity.class),
                us.syvitro.liquidpro.R.string.no_app_found);
    }
}
