/*
 * Builds the add-to-playlist and delete-playlist dialogs on the MediaStore playlist tables, and
 * writes the member rows. show reads every playlist into parallel arrays and puts a new-playlist
 * entry first. A tap on a playlist goes straight to append; a tap on the new entry goes through a
 * name prompt to create, which inserts the playlist row and then appends. appendToPlaylist places
 * the songs after the highest existing play order and, like the delete dialog, sends the playlist
 * refresh broadcast so open screens reload.
 */
package us.syvitro.marine.helpers;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.Playlists;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

import us.syvitro.liquidpro.R;
import us.syvitro.utils.MediaStoreUtils;

/** Dialogs that add songs to a MediaStore playlist (existing or new) or delete a playlist. */
public final class PlaylistDialogUtils {

    /**
     * Called after the delete dialog has removed the playlist and sent the refresh broadcast.
     */
    public interface OnConfirmListener {
        void onConfirm();
    }

    private PlaylistDialogUtils() {
    }

    /**
     * Wraps one song id in an array, so the same dialog serves a single track or many.
     */
    public static void show(Context context, long songId) {
        show(context, new long[]{songId});
    }

    /** Lets the user pick a playlist or name a new one, then appends the songs to it. */
    public static void show(final Context context, final long[] songIds) {
        // The two arrays run in parallel, offset by one: names[0] is the new-playlist row, so
        // names[i + 1] belongs to playlistIds[i]. With three playlists, names has four entries.
        final long[] playlistIds;
        final String[] names;
        try (Cursor c = context.getContentResolver().query(Playlists.EXTERNAL_CONTENT_URI,
                new String[]{Playlists._ID, Playlists.NAME}, null, null, Playlists.NAME)) {
            // A null cursor counts as no playlists, so the dialog still shows the new-playlist
            // entry on its own.
            int count = c == null ? 0 : c.getCount();
            playlistIds = new long[count];
            names = new String[count + 1];
            names[0] = context.getString(R.string.playlist_new_entry);
            for (int i = 0; i < count; i++) {
                // Rows come sorted by name, so the dialog lists playlists alphabetically after the
                // new entry.
                c.moveToPosition(i);
                playlistIds[i] = c.getLong(0);
                names[i + 1] = c.getString(1);
            }
        }
        // which is the tapped row's index in names. 0 opens the name prompt; any other value maps
        // back by subtracting one, so which = 2 means playlistIds[1].
        new AlertDialog.Builder(context).setTitle(R.string.add_to_playlist).setItems(names, (dialog, which) -> {
            if (which > 0) {
                append(context, playlistIds[which - 1], names[which], songIds);
                return;
            }
            // The field is built inside the click handler, so each prompt gets a fresh one. Its
            // trimmed text goes to create, which ignores an empty name.
            EditText nameField = new EditText(context);
            nameField.setHint(R.string.playlist_name_hint);
            nameField.setSingleLine(true);
            new AlertDialog.Builder(context).setTitle(R.string.playlist_new_entry).setView(nameField)
                    .setPositiveButton(R.string.playlist_create, (d, w) -> create(context, nameField.getText().toString().trim(), songIds))
                    .setNegativeButton(android.R.string.cancel, null).show();
        }).show();
    }

    public static void addAlbumToPlaylist(Context context, long albumId) {
        long[] ids = MediaStoreUtils.getSongsForAlbum(context, albumId);
        // A null song list opens no dialog at all.
        if (ids != null) {
            show(context, ids);
        }
    }

    public static void addArtistToPlaylist(Context context, long artistId) {
        long[] ids = MediaStoreUtils.getSongsForArtist(context, artistId);
        if (ids != null) {
            show(context, ids);
        }
    }

    /** Tells the playlist screens to reload. */
    public static void refreshPlaylists(Context context) {
        // setPackage limits delivery to receivers in this app.
        context.sendBroadcast(new Intent("Main1.UPDATE_PLAYLIST_TRACK").setPackage(context.getPackageName()));
    }

    /** A dialog asking to delete the playlist; yes deletes it and tells the listener. */
    public static Dialog createDeleteDialog(final Context context, final long playlistId, String name,
                                            final OnConfirmListener listener) {
        // The dialog is only created; the caller shows it. On yes, the row is deleted by id, the
        // refresh goes out, and then the listener runs.
        return new AlertDialog.Builder(context).setTitle(R.string.delete)
                .setMessage(context.getString(R.string.playlist_delete_message, name))
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    context.getContentResolver().delete(Playlists.EXTERNAL_CONTENT_URI, Playlists._ID + "=?",
                            new String[]{String.valueOf(playlistId)});
                    refreshPlaylists(context);
                    listener.onConfirm();
                })
                .setNegativeButton(android.R.string.cancel, null).create();
    }

    /** Creates the named playlist (nothing for an empty name) and appends the songs. */
    private static void create(Context context, String name, long[] songIds) {
        if (name.isEmpty()) {
            return;
        }
        // The MediaStore date columns take seconds since the epoch, hence the division of the
        // millisecond clock.
        long now = System.currentTimeMillis() / 1000;
        ContentValues values = new ContentValues();
        values.put(Playlists.NAME, name);
        values.put(Playlists.DATE_ADDED, now);
        values.put(Playlists.DATE_MODIFIED, now);
        Uri uri = context.getContentResolver().insert(Playlists.EXTERNAL_CONTENT_URI, values);
        // A null URI means the insert failed; then no songs are appended and no toast appears.
        if (uri != null) {
            // parseId reads the new playlist's row id from the end of the returned URI.
            append(context, ContentUris.parseId(uri), name, songIds);
        }
    }

    /** Appends the songs to the playlist and says so. */
    private static void append(Context context, long playlistId, String name, long[] songIds) {
        // The toast reports the count that bulkInsert returned, not the number of ids requested.
        int added = appendToPlaylist(context, playlistId, songIds);
        Toast.makeText(context, context.getString(R.string.playlist_songs_added, added, name), Toast.LENGTH_SHORT).show();
    }

    /** Appends the songs after the playlist's last entry and sends the update; returns how many were added. */
    public static int appendToPlaylist(Context context, long playlistId, long[] songIds) {
        ContentResolver resolver = context.getContentResolver();
        // The members table of this one playlist on external storage.
        Uri members = Playlists.Members.getContentUri("external", playlistId);
        // An empty playlist leaves last at 0, so the new entries start at play order 1.
        int last = 0;
        try (Cursor c = resolver.query(members, new String[]{Playlists.Members.PLAY_ORDER}, null, null, null)) {
            // Scans every member's play order for the maximum, whatever order the rows come in.
            while (c != null && c.moveToNext()) {
                last = Math.max(last, c.getInt(0));
            }
        }
        ContentValues[] rows = new ContentValues[songIds.length];
        for (int i = 0; i < songIds.length; i++) {
            rows[i] = new ContentValues();
            rows[i].put(Playlists.Members.AUDIO_ID, songIds[i]);
            // Orders continue after the maximum in songIds order: with last = 7 and three songs,
            // they get 8, 9 and 10.
            rows[i].put(Playlists.Members.PLAY_ORDER, last + i + 1);
        }
        // One bulk insert for all rows. Its result is the added count that callers and the toast
        // see.
        int added = resolver.bulkInsert(members, rows);
        refreshPlaylists(context);
        return added;
    }
}
