/*
 * Stand-in for the host's media library: the platform MediaStore content provider (authority
 * "media"), which a Robolectric host does not have. It keeps the library in an in-memory SQLite
 * database and serves the MediaStore.Audio URIs and columns the app queries. Not app code: the
 * launcher and the tests register it with
 * Robolectric.setupContentProvider(StandInMediaProvider.class, "media") and fill it by inserting
 * songs into MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.
 */
package us.syvitro.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The host's MediaStore stand-in. Served URIs (any volume name, normally "external"):
 * <ul>
 * <li>audio/media and audio/media/# (MediaStore.Audio.Media): read, insert, update, delete.
 * Inserting a song takes the AudioColumns title, artist, album, year, track, duration, _data
 * (optional: album_artist, genre, date_added, mime_type, _display_name, size, is_music) and
 * creates or links the artist, album and genre rows; artist_id and album_id are then readable.</li>
 * <li>audio/albums[/#] (numsongs, minyear, maxyear, artist... derived from the songs; album_art may
 * be updated) and audio/artists[/#] (number_of_albums, number_of_tracks): read-only views.</li>
 * <li>audio/genres[/#] and audio/genres/#/members; audio/playlists[/#] and
 * audio/playlists/#/members[/#], including MediaStore.Audio.Playlists.Members.moveItem, which
 * updates members/&lt;from&gt;?move=true with play_order = &lt;to&gt; (both positions).</li>
 * <li>audio/albumart/# opens the file named by the album's album_art column.</li>
 * </ul>
 */
public class StandInMediaProvider extends ContentProvider {

    private static final int MEDIA = 1, MEDIA_ID = 2, ALBUMS = 3, ALBUM_ID = 4, ARTISTS = 5,
            ARTIST_ID = 6, GENRES = 7, GENRE_ID = 8, GENRE_MEMBERS = 9, PLAYLISTS = 10,
            PLAYLIST_ID = 11, PLAYLIST_MEMBERS = 12, PLAYLIST_MEMBER_ID = 13, ALBUM_ART = 14;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String[] paths = {"audio/media", "audio/media/#", "audio/albums", "audio/albums/#",
                "audio/artists", "audio/artists/#", "audio/genres", "audio/genres/#",
                "audio/genres/#/members", "audio/playlists", "audio/playlists/#",
                "audio/playlists/#/members", "audio/playlists/#/members/#", "audio/albumart/#"};
        for (int i = 0; i < paths.length; i++) {
            // The '*' volume segment accepts any volume name and every one of them reaches this
            // single library, whereas the platform MediaStore keeps its internal and external
            // volumes apart.
            MATCHER.addURI(MediaStore.AUTHORITY, "*/" + paths[i], i + 1);
        }
    }

    /** Columns of the audio view after its _id, shared by the member views. */
    private static final String AUDIO_COLUMNS = "_data, _display_name, title, title_key, artist_id,"
            + " album_id, duration, track, year, date_added, date_modified, mime_type, size,"
            + " is_music, artist, artist_key, album, album_key, album_artist";

    private Db db;

    @Override
    public boolean onCreate() {
        db = new Db(getContext());
        return true;
    }

    /** Closes the library's database; the host calls it when a new library replaces this one. */
    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int match = match(uri);
        if (match == ALBUM_ART) {
            throw new IllegalArgumentException("Album art is read with openFile: " + uri);
        }
        Where w = where(match, uri, selection, selectionArgs);
        if (sortOrder == null && (match == PLAYLIST_MEMBERS || match == PLAYLIST_MEMBER_ID)) {
            sortOrder = MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER;
        }
        Cursor c = db.getReadableDatabase().query(view(match), projection, w.selection, w.args,
                null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        SQLiteDatabase d = db.getWritableDatabase();
        ContentValues v = new ContentValues(values);
        long id;
        switch (match) {
            case MEDIA:
                id = insertAudio(d, v);
                break;
            case GENRES:
                id = d.insertOrThrow("genres", null, v);
                break;
            case GENRE_MEMBERS:
                v.put("genre_id", Long.parseLong(uri.getPathSegments().get(3)));
                id = d.insertOrThrow("genres_map", null, v);
                break;
            case PLAYLISTS:
                long now = System.currentTimeMillis() / 1000;
                if (!v.containsKey("date_added")) v.put("date_added", now);
                if (!v.containsKey("date_modified")) v.put("date_modified", now);
                id = d.insertOrThrow("playlists", null, v);
                break;
            case PLAYLIST_MEMBERS:
                String playlistId = uri.getPathSegments().get(3);
                v.put("playlist_id", Long.parseLong(playlistId));
                if (!v.containsKey("play_order")) {
                    v.put("play_order", DatabaseUtils.longForQuery(d, "SELECT IFNULL(MAX(play_order) + 1, 0)"
                            + " FROM playlists_map WHERE playlist_id = ?", new String[]{playlistId}));
                }
                id = d.insertOrThrow("playlists_map", null, v);
                break;
            default:
                throw new UnsupportedOperationException("Insert not supported: " + uri);
        }
        notifyChange(uri, match);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        SQLiteDatabase d = db.getWritableDatabase();
        int count = 0;
        if (match == PLAYLIST_MEMBER_ID && uri.getQueryParameter("move") != null) {
            List<String> seg = uri.getPathSegments();
            count = move(d, seg.get(3), Integer.parseInt(seg.get(5)), values.getAsInteger("play_order"));
        } else {
            long[] ids = ids(match, uri, selection, selectionArgs);
            d.beginTransaction();
            try {
                for (long id : ids) {
                    if (match == MEDIA || match == MEDIA_ID) {
                        count += updateAudio(d, id, new ContentValues(values));
                    } else {
                        ContentValues v = withKeys(values);
                        if (match == PLAYLISTS || match == PLAYLIST_ID) {
                            v.put("date_modified", System.currentTimeMillis() / 1000);
                        }
                        count += writeRows(d, match, uri, id, v);
                    }
                }
                d.setTransactionSuccessful();
            } finally {
                d.endTransaction();
            }
        }
        if (count > 0) notifyChange(uri, match);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        SQLiteDatabase d = db.getWritableDatabase();
        long[] ids = ids(match, uri, selection, selectionArgs);
        int count = 0;
        d.beginTransaction();
        try {
            for (long id : ids) {
                String[] arg = {String.valueOf(id)};
                switch (match) {
                    case MEDIA:
                    case MEDIA_ID:
                        d.delete("genres_map", "audio_id = ?", arg);
                        d.delete("playlists_map", "audio_id = ?", arg);
                        break;
                    case GENRES:
                    case GENRE_ID:
                        d.delete("genres_map", "genre_id = ?", arg);
                        break;
                    case PLAYLISTS:
                    case PLAYLIST_ID:
                        d.delete("playlists_map", "playlist_id = ?", arg);
                        break;
                    default:
                        break;
                }
                count += writeRows(d, match, uri, id, null);
            }
            d.setTransactionSuccessful();
        } finally {
            d.endTransaction();
        }
        if (count > 0) notifyChange(uri, match);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (match(uri) != ALBUM_ART) {
            throw new FileNotFoundException("No file for " + uri);
        }
        String path = DatabaseUtils.stringForQuery(db.getReadableDatabase(),
                "SELECT IFNULL(MAX(album_art), '') FROM albums WHERE _id = ?",
                new String[]{uri.getLastPathSegment()});
        if (path.isEmpty()) {
            throw new FileNotFoundException("No album art for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        switch (match(uri)) {
            case MEDIA:
            case GENRE_MEMBERS:
            case PLAYLIST_MEMBERS:
                return MediaStore.Audio.Media.CONTENT_TYPE;
            case MEDIA_ID:
            case PLAYLIST_MEMBER_ID:
                return MediaStore.Audio.Media.ENTRY_CONTENT_TYPE;
            case ALBUMS:
                return MediaStore.Audio.Albums.CONTENT_TYPE;
            case ALBUM_ID:
                return MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE;
            case ARTISTS:
                return MediaStore.Audio.Artists.CONTENT_TYPE;
            case ARTIST_ID:
                return MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE;
            case GENRES:
                return MediaStore.Audio.Genres.CONTENT_TYPE;
            case GENRE_ID:
                return MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE;
            case PLAYLISTS:
                return MediaStore.Audio.Playlists.CONTENT_TYPE;
            case PLAYLIST_ID:
                return MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE;
            default:
                return "image/*";
        }
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /** The table or view a URI reads from; its _id is the row id the URI's last segment names. */
    private static String view(int match) {
        switch (match) {
            case MEDIA:
            case MEDIA_ID:
                return "audio";
            case ALBUMS:
            case ALBUM_ID:
                return "album_info";
            case ARTISTS:
            case ARTIST_ID:
                return "artist_info";
            case GENRES:
            case GENRE_ID:
                return "genres";
            case GENRE_MEMBERS:
                return "genre_members";
            case PLAYLISTS:
            case PLAYLIST_ID:
                return "playlists";
            default:
                return "playlist_members";
        }
    }

    /** A selection with its arguments. */
    private static final class Where {
        final String selection;
        final String[] args;

        Where(String selection, String[] args) {
            this.selection = selection;
            this.args = args;
        }
    }

    /** The caller's selection joined with the row or parent id the URI names. */
    private static Where where(int match, Uri uri, String selection, String[] selectionArgs) {
        List<String> seg = uri.getPathSegments();
        List<String> args = new ArrayList<>();
        String own;
        switch (match) {
            case MEDIA_ID:
            case ALBUM_ID:
            case ARTIST_ID:
            case GENRE_ID:
            case PLAYLIST_ID:
                own = "_id = ?";
                args.add(seg.get(3));
                break;
            case GENRE_MEMBERS:
                own = "genre_id = ?";
                args.add(seg.get(3));
                break;
            case PLAYLIST_MEMBERS:
                own = "playlist_id = ?";
                args.add(seg.get(3));
                break;
            case PLAYLIST_MEMBER_ID:
                own = "playlist_id = ? AND _id = ?";
                args.add(seg.get(3));
                args.add(seg.get(5));
                break;
            default:
                own = null;
                break;
        }
        if (selectionArgs != null) {
            for (String a : selectionArgs) args.add(a);
        }
        String sel = own == null ? selection
                : selection == null || selection.isEmpty() ? own : own + " AND (" + selection + ")";
        return new Where(sel, args.toArray(new String[0]));
    }

    /** Ids (the view's _id) of the rows a write addresses. */
    private long[] ids(int match, Uri uri, String selection, String[] selectionArgs) {
        Where w = where(match, uri, selection, selectionArgs);
        Cursor c = db.getReadableDatabase().query(view(match), new String[]{"_id"}, w.selection,
                w.args, null, null, null);
        try {
            long[] ids = new long[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) ids[i] = c.getLong(0);
            return ids;
        } finally {
            c.close();
        }
    }

    /** Updates (values set) or deletes (values null) the table row behind one view row. */
    private static int writeRows(SQLiteDatabase d, int match, Uri uri, long id, ContentValues values) {
        String table;
        String where = "_id = ?";
        String[] args = {String.valueOf(id)};
        switch (match) {
            case MEDIA:
            case MEDIA_ID:
                table = "audio_t";
                break;
            case ALBUMS:
            case ALBUM_ID:
            case ARTISTS:
            case ARTIST_ID:
                if (values == null) {
                    throw new UnsupportedOperationException("Delete the songs instead: " + uri);
                }
                table = match <= ALBUM_ID ? "albums" : "artists";
                break;
            case GENRES:
            case GENRE_ID:
                table = "genres";
                break;
            case GENRE_MEMBERS:
                table = "genres_map";
                where = "audio_id = ? AND genre_id = ?";
                args = new String[]{String.valueOf(id), uri.getPathSegments().get(3)};
                break;
            case PLAYLISTS:
            case PLAYLIST_ID:
                table = "playlists";
                break;
            default:
                table = "playlists_map";
                break;
        }
        return values == null ? d.delete(table, where, args) : d.update(table, values, where, args);
    }

    /** Moves the member at position from to position to, keeping the playlist's play_order values. */
    private static int move(SQLiteDatabase d, String playlistId, int from, int to) {
        List<Long> ids = new ArrayList<>();
        List<Long> orders = new ArrayList<>();
        Cursor c = d.query("playlists_map", new String[]{"_id", "play_order"}, "playlist_id = ?",
                new String[]{playlistId}, null, null, "play_order, _id");
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
                orders.add(c.getLong(1));
            }
        } finally {
            c.close();
        }
        if (from == to || from < 0 || to < 0 || from >= ids.size() || to >= ids.size()) {
            return 0;
        }
        ids.add(to, ids.remove(from));
        int count = 0;
        d.beginTransaction();
        try {
            for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
                ContentValues v = new ContentValues();
                v.put("play_order", orders.get(i));
                count += d.update("playlists_map", v, "_id = ?", new String[]{String.valueOf(ids.get(i))});
            }
            d.setTransactionSuccessful();
        } finally {
            d.endTransaction();
        }
        return count;
    }

    /** Inserts one song: names of artist, album and genre become links to their rows. */
    private static long insertAudio(SQLiteDatabase d, ContentValues v) {
        String data = v.getAsString("_data");
        if (data != null && !v.containsKey("_display_name")) {
            v.put("_display_name", new File(data).getName());
        }
        if (!v.containsKey("title")) {
            String name = v.getAsString("_display_name");
            v.put("title", name == null ? MediaStore.UNKNOWN_STRING
                    : name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        }
        long now = System.currentTimeMillis() / 1000;
        if (!v.containsKey("date_added")) v.put("date_added", now);
        if (!v.containsKey("date_modified")) v.put("date_modified", now);
        String artist = take(v, "artist", MediaStore.UNKNOWN_STRING);
        String album = take(v, "album", MediaStore.UNKNOWN_STRING);
        String albumArtist = take(v, "album_artist", artist);
        String genre = take(v, "genre", null);
        v.put("artist_id", rowId(d, "artists", "artist", artist, null));
        v.put("album_id", albumId(d, album, albumArtist));
        long id = d.insertOrThrow("audio_t", null, withKeys(v));
        if (genre != null) linkGenre(d, id, genre);
        return id;
    }

    /** Updates one song; new artist, album, album_artist or genre names are relinked. */
    private static int updateAudio(SQLiteDatabase d, long id, ContentValues v) {
        String[] arg = {String.valueOf(id)};
        if (v.containsKey("artist") || v.containsKey("album") || v.containsKey("album_artist")) {
            Cursor c = d.query("audio", new String[]{"artist", "album", "album_artist"}, "_id = ?", arg,
                    null, null, null);
            String artist, album, albumArtist;
            try {
                c.moveToFirst();
                artist = take(v, "artist", c.getString(0));
                album = take(v, "album", c.getString(1));
                // An album artist that was the song's artist follows a new artist.
                albumArtist = take(v, "album_artist",
                        c.getString(2).equalsIgnoreCase(c.getString(0)) ? artist : c.getString(2));
            } finally {
                c.close();
            }
            v.put("artist_id", rowId(d, "artists", "artist", artist, null));
            v.put("album_id", albumId(d, album, albumArtist));
        }
        if (v.containsKey("genre")) {
            String genre = take(v, "genre", null);
            d.delete("genres_map", "audio_id = ?", arg);
            if (genre != null) linkGenre(d, id, genre);
        }
        return v.size() == 0 ? 1 : d.update("audio_t", withKeys(v), "_id = ?", arg);
    }

    private static void linkGenre(SQLiteDatabase d, long audioId, String genre) {
        ContentValues m = new ContentValues();
        m.put("audio_id", audioId);
        m.put("genre_id", rowId(d, "genres", "name", genre, null));
        d.insertOrThrow("genres_map", null, m);
    }

    private static long albumId(SQLiteDatabase d, String album, String albumArtist) {
        long artistId = rowId(d, "artists", "artist", albumArtist, null);
        return rowId(d, "albums", "album", album, artistId);
    }

    /** Id of the row named name (for albums: of that album artist), inserted when missing. */
    private static long rowId(SQLiteDatabase d, String table, String column, String name, Long artistId) {
        String where = column + " = ?" + (artistId == null ? "" : " AND artist_id = ?");
        String[] args = artistId == null ? new String[]{name} : new String[]{name, artistId.toString()};
        Cursor c = d.query(table, new String[]{"_id"}, where, args, null, null, null);
        try {
            if (c.moveToFirst()) return c.getLong(0);
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put(column, name);
        if (artistId != null) v.put("artist_id", artistId);
        return d.insertOrThrow(table, null, withKeys(v));
    }

    private static String take(ContentValues v, String key, String def) {
        String s = v.containsKey(key) ? v.getAsString(key) : null;
        v.remove(key);
        return s == null ? def : s;
    }

    /** The values plus the sort keys (title_key, artist_key, album_key) of the names they set. */
    private static ContentValues withKeys(ContentValues values) {
        ContentValues v = new ContentValues(values);
        for (String column : new String[]{"title", "artist", "album"}) {
            if (v.containsKey(column)) v.put(column + "_key", key(v.getAsString(column)));
        }
        return v;
    }

    /** Sort key of a name: lower case, without a leading article or punctuation. */
    private static String key(String name) {
        if (name == null) return null;
        String k = name.trim().toLowerCase(Locale.ROOT);
        for (String article : new String[]{"the ", "an ", "a "}) {
            if (k.startsWith(article)) {
                k = k.substring(article.length());
                break;
            }
        }
        return k.replaceFirst("^[^\\p{L}\\p{N}]+", "");
    }

    private void notifyChange(Uri uri, int match) {
        ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(uri.buildUpon().clearQuery().build(), null);
        if (match == MEDIA || match == MEDIA_ID) {
            resolver.notifyChange(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null);
            resolver.notifyChange(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null);
        }
    }

    /** The library's schema: tables written through the URIs and the views they read. */
    private static final class Db extends SQLiteOpenHelper {

        Db(Context context) {
            // A null database name makes SQLiteOpenHelper keep the database in memory, so the
            // library lasts only as long as this provider instance, unlike the platform's library,
            // which is stored on the device.
            super(context, null, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase d) {
            d.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " artist TEXT COLLATE NOCASE, artist_key TEXT)");
            d.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " album TEXT COLLATE NOCASE, album_key TEXT, artist_id INTEGER, album_art TEXT)");
            d.execSQL("CREATE TABLE audio_t (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " _display_name TEXT, title TEXT COLLATE NOCASE, title_key TEXT,"
                    + " artist_id INTEGER, album_id INTEGER, duration INTEGER, track INTEGER DEFAULT 0,"
                    + " year INTEGER DEFAULT 0, date_added INTEGER, date_modified INTEGER,"
                    + " mime_type TEXT, size INTEGER, is_music INTEGER DEFAULT 1)");
            d.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " name TEXT COLLATE NOCASE)");
            d.execSQL("CREATE TABLE genres_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " audio_id INTEGER, genre_id INTEGER, UNIQUE (audio_id, genre_id))");
            d.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " name TEXT COLLATE NOCASE, _data TEXT, date_added INTEGER, date_modified INTEGER)");
            d.execSQL("CREATE TABLE playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
            d.execSQL("CREATE VIEW audio AS SELECT t._id AS _id, _data, _display_name, title,"
                    + " title_key, t.artist_id AS artist_id, album_id, duration, track, year,"
                    + " date_added, date_modified, mime_type, size, is_music, ar.artist AS artist,"
                    + " ar.artist_key AS artist_key, al.album AS album, al.album_key AS album_key,"
                    + " aa.artist AS album_artist FROM audio_t t"
                    + " LEFT JOIN artists ar ON ar._id = t.artist_id"
                    + " LEFT JOIN albums al ON al._id = t.album_id"
                    + " LEFT JOIN artists aa ON aa._id = al.artist_id");
            d.execSQL("CREATE VIEW album_info AS SELECT al._id AS _id, al._id AS album_id,"
                    + " al.album AS album, al.album_key AS album_key, al.album_art AS album_art,"
                    + " al.artist_id AS artist_id, ar.artist AS artist, ar.artist_key AS artist_key,"
                    + " COUNT(t._id) AS numsongs, MIN(NULLIF(t.year, 0)) AS minyear,"
                    + " MAX(NULLIF(t.year, 0)) AS maxyear FROM albums al"
                    + " JOIN audio_t t ON t.album_id = al._id"
                    + " LEFT JOIN artists ar ON ar._id = al.artist_id GROUP BY al._id");
            d.execSQL("CREATE VIEW artist_info AS SELECT ar._id AS _id, ar.artist AS artist,"
                    + " ar.artist_key AS artist_key, COUNT(DISTINCT t.album_id) AS number_of_albums,"
                    + " COUNT(t._id) AS number_of_tracks FROM artists ar"
                    + " JOIN audio_t t ON t.artist_id = ar._id GROUP BY ar._id");
            d.execSQL("CREATE VIEW genre_members AS SELECT a._id AS _id, audio_id, genre_id, "
                    + AUDIO_COLUMNS + " FROM genres_map m JOIN audio a ON a._id = m.audio_id");
            d.execSQL("CREATE VIEW playlist_members AS SELECT m._id AS _id, audio_id, playlist_id,"
                    + " play_order, " + AUDIO_COLUMNS + " FROM playlists_map m"
                    + " JOIN audio a ON a._id = m.audio_id");
        }

        @Override
        public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
        }
    }
}
