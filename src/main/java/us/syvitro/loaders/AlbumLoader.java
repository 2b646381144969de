package us.syvitro.loaders;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.model.Song;
import us.syvitro.utils.AppPreferences;
import us.syvitro.utils.MediaStoreUtils;

/**
 * The songs of whichever filters are set (null means not set; all set filters apply): a playlist
 * (in the saved playlist order, "playlist_song_sort_order"), a genre, an album, a folder (the
 * files directly in it) and an artist (artistId, or artistIdValue when it is not negative). The
 * others are in the saved song order ("album_song_sort_order"). With neither playlist, genre,
 * album nor folder, the songs (of the artist, else all) come album by album in the saved album
 * order ("album_sort_order").
 */
public class AlbumLoader extends CachingLoader<List<Song>> {

    private final Long artistId;
    private final Long albumId;
    private final Long playlistId;
    private final Long genreId;
    private final String folderPath;

    public AlbumLoader(Context context, Long artistId, Long albumId, Long playlistId, Long genreId,
                       Long artistIdValue, String folderPath) {
        super(context);
        this.artistId = artistId != null ? artistId
                : artistIdValue != null && artistIdValue >= 0 ? artistIdValue : null;
        this.albumId = albumId;
        this.playlistId = playlistId;
        this.genreId = genreId;
        this.folderPath = folderPath;
    }

    @Override
    public List<Song> loadInBackground() {
        Context context = getContext();
        if (playlistId == null && genreId == null && albumId == null && folderPath == null) {
            return MediaStoreUtils.getSongsByAlbum(context, artistId);
        }
        AppPreferences prefs = AppPreferences.getInstance(context);
        Uri uri;
        String order;
        if (playlistId != null) {
            uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
            order = prefs.getString("playlist_song_sort_order", MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER);
        } else {
            uri = genreId != null ? MediaStore.Audio.Genres.Members.getContentUri("external", genreId)
                    : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            order = prefs.getString("album_song_sort_order",
                    albumId != null ? "track, title_key" : MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
        }
        List<String> where = new ArrayList<>();
        List<String> args = new ArrayList<>();
        if (artistId != null) {
            where.add(MediaStore.Audio.AudioColumns.ARTIST_ID + " = ?");
            args.add(artistId.toString());
        }
        if (albumId != null) {
            where.add(MediaStore.Audio.AudioColumns.ALBUM_ID + " = ?");
            args.add(albumId.toString());
        }
        if (folderPath != null) {
            String folder = folderPath.endsWith("/") ? folderPath : folderPath + "/";
            String escaped = folder.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
            where.add(MediaStore.Audio.AudioColumns.DATA + " LIKE ? ESCAPE '\\' AND "
                    + MediaStore.Audio.AudioColumns.DATA + " NOT LIKE ? ESCAPE '\\'");
            args.add(escaped + "%");
            args.add(escaped + "%/%");
        }
        return MediaStoreUtils.getSongs(context, uri, where.isEmpty() ? null : TextUtils.join(" AND ", where),
                args.isEmpty() ? null : args.toArray(new String[0]), order, true);
    }
}
