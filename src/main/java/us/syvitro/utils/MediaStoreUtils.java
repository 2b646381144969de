package us.syvitro.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.os.ConfigurationCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import us.syvitro.model.Song;

/**
 * Reads songs from the MediaStore audio tables for the loaders and the screens: cursor rows to
 * {@link Song}s (blacklisted songs left out), the song ids of an album, an artist or a list, and
 * small MediaStore-related formats.
 */
public final class MediaStoreUtils {

    /** Only music, not ringtones or recordings. */
    public static final String MUSIC = MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0";

    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    private static final String[] SONG_COLUMNS = {MediaStore.Audio.Media._ID,
            MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.ARTIST,
            MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.ARTIST_ID,
            MediaStore.Audio.AudioColumns.ALBUM_ID, MediaStore.Audio.AudioColumns.DURATION,
            MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns.TRACK,
            MediaStore.Audio.AudioColumns.YEAR};

    private static final String[] MEMBER_COLUMNS = withAudioId(SONG_COLUMNS);

    private MediaStoreUtils() {
    }

    /**
     * The songs a MediaStore audio uri (media, genre or playlist members) returns for the
     * selection, in the given order; the selection is limited to music. With leaveOutBlacklisted
     * the songs of the blacklist (AppPreferences.getBlacklist) are left out.
     */
    public static List<Song> getSongs(Context context, Uri uri, String selection, String[] args,
                                      String sortOrder, boolean leaveOutBlacklisted) {
        boolean members = uri.getPathSegments().contains("members");
        String where = selection == null ? MUSIC : MUSIC + " AND (" + selection + ")";
        Set<String> blacklist = leaveOutBlacklisted
                ? AppPreferences.getInstance(context).getBlacklist() : new HashSet<String>();
        List<Song> songs = new ArrayList<>();
        Cursor c = context.getContentResolver().query(uri, members ? MEMBER_COLUMNS : SONG_COLUMNS,
                where, args, sortOrder);
        if (c == null) {
            return songs;
        }
        try {
            int idColumn = members ? SONG_COLUMNS.length : 0;
            while (c.moveToNext()) {
                if (!blacklist.contains(c.getString(idColumn))) {
                    Song song = new Song(c.getLong(idColumn), c.getString(1), c.getString(2), c.getString(3),
                            c.getLong(4), c.getLong(5), c.getLong(6), c.getString(7), c.getInt(8),
                            c.getInt(9));
                    if (members) {
                        song.setMemberId(c.getLong(0));
                    }
                    songs.add(song);
                }
            }
        } finally {
            c.close();
        }
        return songs;
    }

    /**
     * The songs of an artist (all songs when artistId is null) album by album, the albums in the
     * saved album order ("album_sort_order") and each album's songs in the saved song order
     * ("album_song_sort_order").
     */
    public static List<Song> getSongsByAlbum(Context context, Long artistId) {
        AppPreferences prefs = AppPreferences.getInstance(context);
        String selection = artistId == null ? null : MediaStore.Audio.AudioColumns.ARTIST_ID + " = ?";
        String[] args = artistId == null ? null : new String[]{artistId.toString()};
        List<Song> songs = getSongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection, args,
                prefs.getString("album_song_sort_order", "track, title_key"), true);
        Map<Long, List<Song>> byAlbum = new LinkedHashMap<>();
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums._ID}, null, null,
                prefs.getString("album_sort_order", MediaStore.Audio.Albums.DEFAULT_SORT_ORDER));
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    byAlbum.put(c.getLong(0), new ArrayList<Song>());
                }
            } finally {
                c.close();
            }
        }
        List<Song> rest = new ArrayList<>();
        for (Song s : songs) {
            List<Song> album = byAlbum.get(s.getAlbumId());
            (album != null ? album : rest).add(s);
        }
        List<Song> ordered = new ArrayList<>(songs.size());
        for (List<Song> album : byAlbum.values()) {
            ordered.addAll(album);
        }
        ordered.addAll(rest);
        return ordered;
    }

    /**
     * The songs of each group (genre or playlist: groupsUri is Genres or Playlists, each group's
     * songs are at groupsUri/&lt;id&gt;/members) group after group, each song once (in its first
     * group); with andTheRest the songs in no group follow, in the saved song order. groupId 0
     * takes every group, another value only that one.
     */
    public static List<Song> getSongsByGroup(Context context, Uri groupsUri, long groupId, String groupOrder,
                                             String songOrder, boolean andTheRest) {
        List<Long> groups = new ArrayList<>();
        Cursor c = context.getContentResolver().query(groupsUri, new String[]{"_id"},
                groupId == 0 ? null : "_id = ?", groupId == 0 ? null : new String[]{String.valueOf(groupId)},
                groupOrder);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    groups.add(c.getLong(0));
                }
            } finally {
                c.close();
            }
        }
        Set<Long> seen = new HashSet<>();
        List<Song> songs = new ArrayList<>();
        for (long group : groups) {
            for (Song s : getSongs(context, ContentUris.withAppendedId(groupsUri, group).buildUpon()
                    .appendPath("members").build(), null, null, songOrder, true)) {
                if (seen.add(s.getId())) songs.add(s);
            }
        }
        if (andTheRest) {
            for (Song s : getSongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null,
                    AppPreferences.getInstance(context).getString("album_song_sort_order",
                            MediaStore.Audio.Media.DEFAULT_SORT_ORDER), true)) {
                if (seen.add(s.getId())) songs.add(s);
            }
        }
        return songs;
    }

    /** Ids of the album's songs in the saved song order, or null when it has none. */
    public static long[] getSongsForAlbum(Context context, long albumId) {
        long[] ids = getSongIds(getSongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.AudioColumns.ALBUM_ID + " = ?", new String[]{String.valueOf(albumId)},
                AppPreferences.getInstance(context).getString("album_song_sort_order", "track, title_key"), true));
        return ids.length == 0 ? null : ids;
    }

    /** Ids of the artist's songs album by album (as the artist's album screen lists them), or null when none. */
    public static long[] getSongsForArtist(Context context, long artistId) {
        long[] ids = getSongIds(getSongsByAlbum(context, artistId));
        return ids.length == 0 ? null : ids;
    }

    /** Ids of all songs in the saved song order. */
    public static long[] getAllSongIds(Context context) {
        return getSongIds(getSongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null,
                AppPreferences.getInstance(context).getString("album_song_sort_order",
                        MediaStore.Audio.Media.DEFAULT_SORT_ORDER), true));
    }

    /** Ids of the songs of a list, in list order. */
    public static long[] getSongIds(List<Song> songs) {
        long[] ids = new long[songs.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = songs.get(i).getId();
        }
        return ids;
    }

    /** MediaStore's album art uri of an album. */
    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
    }

    /** A time in seconds as m:ss, or h:mm:ss from an hour on, with the digits of the app's locale. */
    public static String formatTime(Context context, long seconds) {
        Locale locale = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
        return seconds >= 3600
                ? String.format(locale, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(locale, "%d:%02d", seconds / 60, seconds % 60);
    }

    private static String[] withAudioId(String[] columns) {
        String[] all = new String[columns.length + 1];
        System.arraycopy(columns, 0, all, 0, columns.length);
        all[columns.length] = MediaStore.Audio.Playlists.Members.AUDIO_ID;
        return all;
    }
}
