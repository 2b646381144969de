/*
 * Lists every directory that directly holds at least one song, with its song count, and opens that
 * directory's songs when tapped. FoldersLoader groups song paths by parent directory on a
 * background thread. RowListFragment passes the result to toRows, which keeps it in folders and
 * builds one row per folder in the same order, so a tapped row's position indexes folders
 * directly.
 */
package us.syvitro.marine.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import us.syvitro.liquidpro.R;
import us.syvitro.marine.activities.BrowseTrackActivity;
import us.syvitro.marine.helpers.ActivityLauncher;
import us.syvitro.model.Song;
import us.syvitro.utils.MediaStoreUtils;

/** The folders that hold songs (from their paths, blacklisted songs left out); a tap opens the folder's songs. */
public class FoldersFragment extends RowListFragment<List<FoldersFragment.Folder>> {
    /**
     * Replaced on each load by toRows. Rows and this list share their order, which onItemClick
     * relies on. The list stays empty until the first load finishes.
     */
    private List<Folder> folders = new ArrayList<>();

    static final class Folder {
        final String path;
        final int songCount;

        Folder(String path, int songCount) {
            this.path = path;
            this.songCount = songCount;
        }
    }

    @Override
    int emptyText() {
        return R.string.no_tracks_found;
    }

    @Override
    List<RowAdapter.Row> toRows(List<Folder> data) {
        folders = data;
        List<RowAdapter.Row> rows = new ArrayList<>(data.size());
        for (Folder folder : data) {
            // The singular string is used only for exactly one song: 1 takes R.string.song, while
            // 0 or 2 take R.string.songs.
            String count = folder.songCount + " " + getString(folder.songCount == 1 ? R.string.song : R.string.songs);
            // The title is the last path segment, so /sd/Music gives Music. The subtitle adds the
            // count and the full path, which tells apart two folders that share a last segment.
            rows.add(new RowAdapter.Row(R.drawable.ic_drawer_library, new File(folder.path).getName(),
                    count + " - " + folder.path, false));
        }
        return rows;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Extras carry the folder's path and its last segment, for BrowseTrackActivity.
        Folder folder = folders.get(position);
        Intent intent = new Intent(getActivity(), BrowseTrackActivity.class)
                .putExtra("folder_path", folder.path)
                .putExtra("folder", new File(folder.path).getName());
        ActivityLauncher.start(getActivity(), intent, R.string.no_app_found);
    }

    @Override
    public Loader<List<Folder>> onCreateLoader(int id, Bundle args) {
        return new FoldersLoader(getActivity());
    }

    static final class FoldersLoader extends QueryLoader<List<Folder>> {
        FoldersLoader(Context context) {
            super(context);
        }

        @Override
        public List<Folder> loadInBackground() {
            // Case-insensitive keys merge /sd/Music and /sd/music into one entry, kept under the
            // spelling seen first, and sort the result alphabetically regardless of case.
            Map<String, Integer> counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Song song : MediaStoreUtils.getSongs(getContext(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null, null, null, true)) {
                // getParent is null for a path with no separator, such as a bare file name, so
                // those songs are not counted, and neither are songs without a path.
                String parent = song.getPath() == null ? null : new File(song.getPath()).getParent();
                if (parent != null) {
                    Integer count = counts.get(parent);
                    // Example: /sd/Music/a.mp3, /sd/Music/b.mp3 and /sd/Pods/c.mp3 end as
                    // {/sd/Music=2, /sd/Pods=1}.
                    counts.put(parent, count == null ? 1 : count + 1);
                }
            }
            List<Folder> result = new ArrayList<>(counts.size());
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                result.add(new Folder(entry.getKey(), entry.getValue()));
            }
            return result;
        }
    }
}
