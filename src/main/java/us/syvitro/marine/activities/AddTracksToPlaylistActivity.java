/*
 * Shows every song as a multiple-choice row "title - artist", loaded by AllTracksLoader through
 * the loader manager. songs holds the Song objects in the same order as the adapter's strings, so
 * a checked row position indexes straight into it. The add button collects the checked songs,
 * passes their ids to PlaylistDialogUtils.appendToPlaylist for the intent's playlist, toasts the
 * count it returns and closes; with nothing checked it only toasts.
 */
package us.syvitro.marine.activities;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.activities.BaseActivity;
import us.syvitro.liquidpro.R;
import us.syvitro.loaders.AllTracksLoader;
import us.syvitro.marine.helpers.PlaylistDialogUtils;
import us.syvitro.model.Song;
import us.syvitro.utils.MediaStoreUtils;
import us.syvitro.utils.ThemeProvider;
import us.syvitro.utils.ToastUtils;

/** Picks songs from all songs, appends them to the "playlist_id" extra's playlist after its last member, closes. */
public class AddTracksToPlaylistActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<Song>> {
    private final List<Song> songs = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView list;
    private long playlistId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout supplies the list, list_empty and list_action views set up below.
        setContentView(R.layout.activity_excluded);
        // The action bar here is the layout's toolbar, installed by BaseActivity.onContentChanged
        // during setContentView.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.add_tracks);
        // -1 when the extra is absent; the value is passed to appendToPlaylist unchanged.
        playlistId = getIntent().getLongExtra("playlist_id", -1);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice);
        list = (ListView) findViewById(R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(adapter);
        TextView empty = (TextView) findViewById(R.id.list_empty);
        empty.setText(R.string.no_tracks_found);
        empty.setTextColor(ThemeProvider.getInstance().getTextColor());
        list.setEmptyView(empty);
        Button add = (Button) findViewById(R.id.list_action);
        add.setText(R.string.add_tracks);
        add.setVisibility(View.VISIBLE);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCheckedSongs();
            }
        });
        getSupportLoaderManager().initLoader(0, null, this);
    }

    private void addCheckedSongs() {
        SparseBooleanArray checked = list.getCheckedItemPositions();
        List<Song> picked = new ArrayList<>();
        // Walks songs rather than the sparse array, because getCheckedItemPositions can hold
        // unchecked rows with value false. For example, rows 0 and 2 checked gives picked =
        // songs[0], songs[2].
        for (int i = 0; i < songs.size(); i++) {
            if (checked.get(i)) {
                picked.add(songs.get(i));
            }
        }
        if (picked.isEmpty()) {
            ToastUtils.show(this, R.string.select_songs_first, Toast.LENGTH_SHORT);
            return;
        }
        int added = PlaylistDialogUtils.appendToPlaylist(this, playlistId, MediaStoreUtils.getSongIds(picked));
        ToastUtils.show(this, getString(R.string.tracks_added_to_playlist, added), Toast.LENGTH_SHORT);
        finish();
    }

    @Override
    public Loader<List<Song>> onCreateLoader(int id, Bundle args) {
        return new AllTracksLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<Song>> loader, List<Song> data) {
        // Both lists are replaced together so row positions stay aligned with songs.
        songs.clear();
        songs.addAll(data);
        List<String> names = new ArrayList<>(data.size());
        for (Song song : data) {
            names.add(song.getTitle() + " - " + song.getArtist());
        }
        adapter.clear();
        adapter.addAll(names);
    }

    @Override
    public void onLoaderReset(Loader<List<Song>> loader) {
        // The loader's data is being released, so both lists drop their entries.
        songs.clear();
        adapter.clear();
    }
}
