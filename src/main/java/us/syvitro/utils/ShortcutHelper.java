package us.syvitro.utils;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Builds the data string of a home-screen shortcut to a browse screen (HomeScreenShortcuts reads
 * it): the item's MediaStore content URI, with the names the screen's header shows as the query
 * parameters "artist" and "album".
 */
public final class ShortcutHelper {

    private ShortcutHelper() {
    }

    public static String forArtist(long artistId, String artist) {
        return ContentUris.withAppendedId(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, artistId)
                .buildUpon().appendQueryParameter("artist", artist).build().toString();
    }

    /** The album's art URI (also the shortcut's icon) with the album title and, when known, the artist. */
    public static String forAlbum(Uri albumArtUri, String album, String artist) {
        Uri.Builder builder = albumArtUri.buildUpon().appendQueryParameter("album", album);
        if (artist != null) {
            builder.appendQueryParameter("artist", artist);
        }
        return builder.build().toString();
    }

    public static String forPlaylist(long playlistId) {
        return ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistId)
                .toString();
    }

    public static String forGenre(long genreId) {
        return ContentUris.withAppendedId(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, genreId)
                .toString();
    }
}
