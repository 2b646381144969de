/*
 * Shows each song from AllTracksLoader with its artist and starts playback when a song is tapped.
 * toRows keeps the loaded list so a tap can pass every song's id along with the tapped position.
 */
package us.syvitro.marine.fragments;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.liquidpro.R;
import us.syvitro.loaders.AllTracksLoader;
import us.syvitro.marine.helpers.PlaybackController;
import us.syvitro.model.Song;
import us.syvitro.utils.MediaStoreUtils;
import us.syvitro.utils.ThemeProvider;

/** All songs of the library; a tap plays the list from that song. */
public class TracksFragment extends RowListFragment<List<Song>> {
    private List<Song> songs = new ArrayList<>();

    @Override
    int emptyText() {
        return R.string.no_tracks_found;
    }

    @Override
    List<RowAdapter.Row> toRows(List<Song> data) {
        songs = data;
        List<RowAdapter.Row> rows = new ArrayList<>(data.size());
        for (Song song : data) {
            // Song rows take the second icon tint, with the artist as subtitle.
            rows.add(new RowAdapter.Row(R.drawable.ic_audiotrack_white_24dp, song.getTitle(), song.getArtist(), true));
        }
        return rows;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Plays the whole loaded list, starting at the tapped song. Positions match because the
        // rows follow the list's order.
        PlaybackController.play(MediaStoreUtils.getSongIds(songs), 0, position);
    }

    /**
     * Re-applies the text and primary colours with the theme's current accent as the second tint.
     */
    public void updateColors() {
        applyColors(ThemeProvider.getInstance().getAccentColor());
    }

    @Override
    public Loader<List<Song>> onCreateLoader(int id, Bundle args) {
        return new AllTracksLoader(getActivity());
    }
}
