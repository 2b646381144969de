package us.syvitro.marine.activities;

import android.content.Context;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import us.syvitro.activities.BaseActivity;
import us.syvitro.liquidpro.R;
import us.syvitro.model.Song;
import us.syvitro.utils.AppPreferences;
import us.syvitro.utils.MediaStoreUtils;
import us.syvitro.utils.ThemeProvider;

/**
 * The blacklisted songs (drawer row "type" 2): the songs the library leaves out, each with a
 * button that takes it off the blacklist.
 */
public class ExcludedPathActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<Song>> {
    private SongAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_excluded);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.blacklist);
        adapter = new SongAdapter(this);
        ListView list = (ListView) findViewById(R.id.list);
        TextView empty = (TextView) findViewById(R.id.list_empty);
        empty.setText(R.string.blacklist_empty);
        empty.setTextColor(ThemeProvider.getInstance().getTextColor());
        list.setEmptyView(empty);
        list.setAdapter(adapter);
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<List<Song>> onCreateLoader(int id, Bundle args) {
        return new BlacklistLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<Song>> loader, List<Song> data) {
        adapter.clear();
        adapter.addAll(data);
    }

    @Override
    public void onLoaderReset(Loader<List<Song>> loader) {
        adapter.clear();
    }

    /** Rows of title and artist with the remove button. */
    private static final class SongAdapter extends ArrayAdapter<Song> {
        SongAdapter(Context context) {
            super(context, R.layout.excluded_row, R.id.row_title);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            final Song song = getItem(position);
            int textColor = ThemeProvider.getInstance().getTextColor();
            TextView title = (TextView) view.findViewById(R.id.row_title);
            title.setText(song.getTitle());
            title.setTextColor(textColor);
            TextView artist = (TextView) view.findViewById(R.id.row_subtitle);
            artist.setText(song.getArtist());
            artist.setTextColor(textColor);
            view.findViewById(R.id.row_remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppPreferences.getInstance(getContext()).removeFromBlacklist(song.getId());
                    remove(song);
                }
            });
            return view;
        }
    }

    /** The blacklisted songs that are still in the library, by title. */
    private static final class BlacklistLoader extends AsyncTaskLoader<List<Song>> {
        BlacklistLoader(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            forceLoad();
        }

        @Override
        public List<Song> loadInBackground() {
            Set<String> ids = AppPreferences.getInstance(getContext()).getBlacklist();
            if (ids.isEmpty()) {
                return new ArrayList<>();
            }
            String selection = MediaStore.Audio.Media._ID + " IN ("
                    + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")";
            return MediaStoreUtils.getSongs(getContext(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection,
                    ids.toArray(new String[0]), MediaStore.Audio.Media.TITLE_KEY, false);
        }
    }
}
