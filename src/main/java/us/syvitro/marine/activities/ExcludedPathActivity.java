/*
 * Lists the blacklisted songs and lets the user take each one back off the blacklist. An
 * AsyncTaskLoader reads the blacklisted ids from AppPreferences and queries the library for those
 * songs, sorted by title key. onLoadFinished puts them into an ArrayAdapter whose rows show the
 * title, the artist and a delete icon. Tapping the icon removes the id from the preferences and
 * drops the row from the adapter directly, without reloading. Blacklisted ids that have no library
 * row are not shown.
 */
package us.syvitro.marine.activities;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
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

/** The blacklisted songs (extra "type" 2), each with a button that takes it off the blacklist. */
public class ExcludedPathActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<Song>> {
    /**
     * Filled only by onLoadFinished and emptied by onLoaderReset.
     */
    private ArrayAdapter<Song> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_excluded);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.blacklist);
        final int textColor = ThemeProvider.getInstance().getTextColor();
        // ArrayAdapter first writes the item's toString into row_title; getView then overwrites
        // that with the title.
        adapter = new ArrayAdapter<Song>(this, R.layout.library_row, R.id.row_title) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Final so the click listener captures this row's song. Rows are recycled, so the
                // listener is set again on every bind.
                final Song song = getItem(position);
                ((TextView) view.findViewById(R.id.row_title)).setText(song.getTitle());
                ((TextView) view.findViewById(R.id.row_title)).setTextColor(textColor);
                ((TextView) view.findViewById(R.id.row_subtitle)).setText(song.getArtist());
                ((TextView) view.findViewById(R.id.row_subtitle)).setTextColor(textColor);
                ImageView remove = (ImageView) view.findViewById(R.id.row_icon);
                remove.setImageResource(android.R.drawable.ic_menu_delete);
                // SRC_IN paints the icon's shape in the accent colour.
                remove.setColorFilter(ThemeProvider.getInstance().getAccentColor(), PorterDuff.Mode.SRC_IN);
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppPreferences.getInstance(getContext()).removeFromBlacklist(song.getId());
                        // Removing the item from the adapter updates the list at once; the loader
                        // is not restarted.
                        remove(song);
                    }
                });
                return view;
            }
        };
        ListView list = (ListView) findViewById(R.id.list);
        TextView empty = (TextView) findViewById(R.id.list_empty);
        empty.setText(R.string.blacklist_empty);
        empty.setTextColor(textColor);
        // The empty text also shows before the first load finishes, because the adapter starts out
        // empty.
        list.setEmptyView(empty);
        list.setAdapter(adapter);
        // initLoader reuses a loader that survived a configuration change instead of starting a
        // new query.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /** The blacklisted songs still in the library, by title. */
    @Override
    public Loader<List<Song>> onCreateLoader(int id, Bundle args) {
        return new BlacklistLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<Song>> loader, List<Song> data) {
        adapter.clear();
        // Replaces the whole content with the new result.
        adapter.addAll(data);
    }

    @Override
    public void onLoaderReset(Loader<List<Song>> loader) {
        adapter.clear();
    }

    private static final class BlacklistLoader extends android.support.v4.content.AsyncTaskLoader<List<Song>> {
        BlacklistLoader(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            // Nothing is cached, so every start of the loader runs the query again.
            forceLoad();
        }

        @Override
        public List<Song> loadInBackground() {
            Set<String> ids = AppPreferences.getInstance(getContext()).getBlacklist();
            // Returning early on an empty set also avoids building "IN ()", which SQLite rejects.
            if (ids.isEmpty()) {
                return new ArrayList<>();
            }
            // One "?" per id, e.g. three ids give "_id IN (?,?,?)", with the ids bound as strings.
            return MediaStoreUtils.getSongs(getContext(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Audio.Media._ID + " IN (" + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")",
                    ids.toArray(new String[0]), MediaStore.Audio.Media.TITLE_KEY, false);
        }
    }
}
