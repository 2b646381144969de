/*
 * Builds the library list as five fixed rows followed by the loaded entries: user playlists, then
 * genres that contain songs. PlaylistsLoader reads both from MediaStore off the main thread.
 * toRows stores the loaded list in playlists and puts the fixed rows in front of it. onItemClick
 * maps a position either to a fixed id or, after subtracting the fixed count, to a stored entry.
 * The Genre subclass marks genre entries so both methods can send them to the genre screen instead
 * of the playlist screen.
 */
package us.syvitro.marine.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.liquidpro.R;
import us.syvitro.marine.activities.BrowseTrackActivity;
import us.syvitro.marine.activities.PlaylistTrackActivity;
import us.syvitro.marine.helpers.ActivityLauncher;
import us.syvitro.model.Playlist;
import us.syvitro.utils.MediaStoreUtils;
import us.syvitro.utils.ThemeProvider;

/**
 * The library: the built-in lists (BrowseTrackActivity playlist ids -1 to -5), the user's playlists,
 * then the genres that have songs the genre screen shows.
 */
public class LibraryFragment extends RowListFragment<List<Playlist>> {
    /**
     * The three BUILT_IN arrays are parallel: index i of each describes the same fixed row, so
     * they must keep equal length and order.
     */
    private static final long[] BUILT_IN_IDS = {-1, -2, -3, -4, -5};
    private static final int[] BUILT_IN_NAMES = {R.string.all_songs, R.string.recently_added, R.string.artists,
            R.string.genres, R.string.playlists};
    private static final int[] BUILT_IN_ICONS = {R.drawable.ic_audiotrack_white_24dp, R.drawable.ic_timer_white,
            R.drawable.ic_headset_white_24dp, R.drawable.ic_drawer_library, R.drawable.btn_playlist};

    /**
     * Holds only the loaded entries, without the fixed rows, so list position p maps to index p
     * minus BUILT_IN_IDS.length.
     */
    private List<Playlist> playlists = new ArrayList<>();

    @Override
    String[] reloadActions() {
        // RowListFragment.onCreate adds this action to its receiver, so this broadcast reruns the
        // loader after playlists change, as well as the library refresh.
        return new String[]{"Main1.UPDATE_PLAYLIST_TRACK"};
    }

    @Override
    List<RowAdapter.Row> toRows(List<Playlist> data) {
        playlists = data;
        List<RowAdapter.Row> rows = new ArrayList<>();
        for (int i = 0; i < BUILT_IN_IDS.length; i++) {
            // Fixed rows use the first icon tint and have no subtitle. Every loaded row below uses
            // the second tint.
            rows.add(new RowAdapter.Row(BUILT_IN_ICONS[i], getString(BUILT_IN_NAMES[i]), null, false));
        }
        for (Playlist playlist : data) {
            rows.add(new RowAdapter.Row(playlist instanceof Genre ? R.drawable.ic_drawer_library
                    : R.drawable.btn_playlist, playlist.getName(), null, true));
        }
        return rows;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent;
        if (position < BUILT_IN_IDS.length) {
            // Fixed rows pass their negative id and their displayed name. Index 0 sends -1 with
            // the all-songs name.
            intent = new Intent(getActivity(), BrowseTrackActivity.class)
                    .putExtra("playlist_id", BUILT_IN_IDS[position])
                    .putExtra("playlist", getString(BUILT_IN_NAMES[position]));
        } else {
            // Example: with five fixed rows, position 6 selects playlists.get(1).
            Playlist playlist = playlists.get(position - BUILT_IN_IDS.length);
            // Genres open BrowseTrackActivity with genre extras. Plain playlists open
            // PlaylistTrackActivity with playlist extras.
            intent = playlist instanceof Genre ? new Intent(getActivity(), BrowseTrackActivity.class)
                    .putExtra("genre_id", playlist.getId())
                    .putExtra("genre", playlist.getName())
                    : new Intent(getActivity(), PlaylistTrackActivity.class)
                    .putExtra("playlist_id", playlist.getId())
                    .putExtra("playlist", playlist.getName());
        }
        ActivityLauncher.start(getActivity(), intent, R.string.no_app_found);
    }

    /**
     * Both colour methods keep the text and primary colours from the theme and change only the
     * second icon tint. This one takes the theme's current accent, and updateAccentColor takes a
     * given colour.
     */
    public void refreshThemeColor() {
        applyColors(ThemeProvider.getInstance().getAccentColor());
    }

    public void updateAccentColor(int color) {
        applyColors(color);
    }

    @Override
    public Loader<List<Playlist>> onCreateLoader(int id, Bundle args) {
        return new PlaylistsLoader(getActivity());
    }

    static final class PlaylistsLoader extends QueryLoader<List<Playlist>> {
        PlaylistsLoader(Context context) {
            super(context);
        }

        @Override
        public List<Playlist> loadInBackground() {
            List<Playlist> result = new ArrayList<>();
            ContentResolver resolver = getContext().getContentResolver();
            // Playlists come first, sorted by name, and genres are added after them, so the two
            // groups never mix.
            Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                    null, null, MediaStore.Audio.Playlists.NAME);
            // A null cursor skips that group and leaves the rest of the result intact. finally
            // closes the cursor even if reading a row throws.
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        result.add(new Playlist(cursor.getLong(0), cursor.getString(1)));
                    }
                } finally {
                    cursor.close();
                }
            }
            cursor = resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME},
                    null, null, MediaStore.Audio.Genres.NAME);
            if (cursor != null) {
                try {
                    // Each genre runs its own song query through MediaStoreUtils.getSongs, so
                    // loading time grows with the number of genres.
                    while (cursor.moveToNext()) {
                        // the songs the genre's screen shows: music, blacklisted ones left out
                        if (!MediaStoreUtils.getSongs(getContext(), MediaStore.Audio.Genres.Members.getContentUri(
                                "external", cursor.getLong(0)), null, null, null, true).isEmpty()) {
                            result.add(new Genre(cursor.getLong(0), cursor.getString(1)));
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            return result;
        }
    }

    /** A genre row, opened in BrowseTrackActivity. */
    static final class Genre extends Playlist {
        Genre(long id, String name) {
            super(id, name);
        }
    }
}
