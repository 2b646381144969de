/*
 * Searches the MediaStore in the background for the loader's query and returns one flat, mixed
 * list. Four queries in turn collect matching songs, albums, artists and playlists, all with the
 * same escaped LIKE pattern. When anything matched, a header with the trimmed query and the song
 * count goes in front. The SearchResult also carries the number of songs found.
 */
package us.syvitro.marine.loaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.liquidpro.R;
import us.syvitro.loaders.CachingLoader;
import us.syvitro.marine.data.SearchResult;
import us.syvitro.model.Album;
import us.syvitro.model.ArtistQuery;
import us.syvitro.model.Playlist;
import us.syvitro.model.Song;
import us.syvitro.model.SongHeader;
import us.syvitro.utils.MediaStoreUtils;

/**
 * Searches the library: the songs, albums, artists and playlists whose names contain the query
 * (any case). Nothing for an empty query.
 */
public class SearchLoader extends CachingLoader<SearchResult> {

    /**
     * Kept as given; loadInBackground trims it each time it uses it.
     */
    private final String query;

    public SearchLoader(Context context, String query) {
        super(context);
        this.query = query;
    }

    @Override
    public SearchResult loadInBackground() {
        List<Object> items = new ArrayList<>();
        // A null or blank query returns an empty list with a song count of 0, without touching the
        // content resolver.
        if (query == null || query.trim().isEmpty()) {
            return new SearchResult(items, 0);
        }
        Context context = getContext();
        // Escapes the LIKE wildcards so they match literally. The backslash is replaced first, so
        // the escapes added for % and _ are not doubled. The query 50%_off becomes %50\%\_off%.
        String[] like = {"%" + query.trim().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"};
        // The one-element argument array serves all four queries, each of which has exactly one
        // placeholder.
        List<Song> songs = MediaStoreUtils.getSongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                contains(MediaStore.Audio.AudioColumns.TITLE), like, MediaStore.Audio.Media.DEFAULT_SORT_ORDER, true);
        items.addAll(songs);
        try (Cursor c = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.AlbumColumns.ALBUM,
                        MediaStore.Audio.AlbumColumns.ARTIST, MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS},
                contains(MediaStore.Audio.AlbumColumns.ALBUM), like, MediaStore.Audio.Albums.DEFAULT_SORT_ORDER)) {
            // A null cursor adds nothing for that kind of result.
            while (c != null && c.moveToNext()) {
                // The art URI is built from the album id alone, without checking that art exists.
                items.add(new Album(c.getLong(0), c.getString(1), c.getString(2),
                        MediaStoreUtils.getAlbumArtUri(c.getLong(0)).toString(), c.getInt(3)));
            }
        }
        try (Cursor c = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Artists._ID, MediaStore.Audio.ArtistColumns.ARTIST,
                        MediaStore.Audio.ArtistColumns.NUMBER_OF_TRACKS},
                contains(MediaStore.Audio.ArtistColumns.ARTIST), like, MediaStore.Audio.Artists.DEFAULT_SORT_ORDER)) {
            while (c != null && c.moveToNext()) {
                // The third value is the artist's track count.
                items.add(new ArtistQuery(c.getLong(0), c.getString(1), c.getInt(2)));
            }
        }
        try (Cursor c = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                contains(MediaStore.Audio.Playlists.NAME), like, MediaStore.Audio.Playlists.NAME)) {
            while (c != null && c.moveToNext()) {
                items.add(new Playlist(c.getLong(0), c.getString(1)));
            }
        }
        // The header is added only when something matched. It goes at index 0, followed by songs,
        // albums, artists and playlists in that order.
        if (!items.isEmpty()) {
            SongHeader header = new SongHeader();
            header.setTitle(query.trim());
            // The count shown covers matching songs only, not albums, artists or playlists.
            header.setSongCountText(context.getResources().getQuantityString(R.plurals.data_song_count,
                    songs.size(), songs.size()));
            items.add(0, header);
        }
        return new SearchResult(items, songs.size());
    }

    private static String contains(String column) {
        // Declares backslash as the escape character, to match the escaping applied to the
        // pattern.
        return column + " LIKE ? ESCAPE '\\'";
    }
}
