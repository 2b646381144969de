package us.syvitro.utils;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Builds the artwork keys that ArtworkLoader resolves: an album's MediaStore art
 * ("content://media/external/audio/albumart/&lt;albumId&gt;"), a file's embedded picture
 * ("file://&lt;path&gt;") and an artist's image, which is the art of one of the artist's albums
 * ("content://media/external/audio/artists/&lt;artistId&gt;/albums").
 */
public final class ArtworkKeys {

    private static final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");

    private ArtworkKeys() {
    }

    /** Key of the artist's image. The name is not part of the key: artists are told apart by id. */
    public static String forArtist(long artistId, String artistName) {
        return MediaStore.Audio.Artists.Albums.getContentUri("external", artistId).toString();
    }

    /**
     * Key of a track's album art. source 1 (AppPreferences.getArtworkSource, "prefer_embedded")
     * takes the picture embedded in the file at path when the path is known; otherwise the
     * album's MediaStore art. The names and the track uri are not part of the key.
     */
    public static String forAlbum(int source, long albumId, String artist, String album, String path,
                                  String trackUri) {
        if (source == 1 && path != null) {
            return Uri.fromFile(new File(path)).toString();
        }
        return ContentUris.withAppendedId(ALBUM_ART, albumId).toString();
    }
}
