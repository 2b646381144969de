/*
 * Library search screen: the query comes from the launching intent or the toolbar SearchView, and
 * each change restarts one loader whose SearchResult fills a SearchAdapter list or shows the empty
 * text. Tapping a row opens a playlist, album or artist, or plays the song results starting at the
 * tapped one; the option button opens a popup handled by SearchMenuListener. onCreateLoader reads
 * query, so query must be updated before each restartLoader call. trackCount from the last result
 * bounds how many rows are read when a play queue is built.
 */
package us.syvitro.marine.activities;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.crash.reporting.CrashReporter;

import java.util.List;

import us.syvitro.model.Album;
import us.syvitro.model.ArtistQuery;
import us.syvitro.model.Playlist;
import us.syvitro.model.Song;
import us.syvitro.liquidpro.R;
import us.syvitro.recycler.RecyclerAdapter;
import us.syvitro.utils.DialogUtils;
import us.syvitro.utils.ThemeProvider;
import us.syvitro.marine.adapters.SearchAdapter;
import us.syvitro.marine.loaders.SearchLoader;
import us.syvitro.marine.data.SearchResult;
import us.syvitro.marine.helpers.ActivityLauncher;
import us.syvitro.marine.helpers.PlaybackController;
import us.syvitro.marine.helpers.ThemeHelper;

public class SearchActivity extends BaseMusicServiceActivity implements LoaderManager.LoaderCallbacks,
        SearchView.OnQueryTextListener, View.OnTouchListener, RecyclerAdapter.OnItemClickListener {
    private InputMethodManager inputMethodManager;
    /**
     * Created on the first non-empty result and reused afterwards; it is null until then, so every
     * use checks it.
     */
    private SearchAdapter adapter;
    private TextView emptyView;
    private RecyclerView recyclerView;
    private SearchView searchView;
    /**
     * Current search text, never null: empty or missing extras become an empty string, and
     * onCreateLoader builds the loader from it.
     */
    private String query;
    /**
     * Cap taken from the last non-empty result, used to bound the position and the number of song
     * ids when a song row is tapped; a null result resets it to 0.
     */
    private int trackCount = 0;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        SearchResult result = (SearchResult) data;
        if (result != null) {
            // An empty result clears any existing adapter and shows the empty text, but leaves
            // trackCount from the previous result.
            if (result.items == null || result.items.size() == 0) {
                if (this.adapter != null) {
                    this.adapter.clear();
                }
                this.emptyView.setVisibility(View.VISIBLE);
            } else {
                this.emptyView.setVisibility(View.GONE);
                if (this.adapter == null) {
                    this.adapter = new SearchAdapter(this, result.items, this);
                    // The query is handed to the adapter together with the items, whether the
                    // adapter is new or reused.
                    this.adapter.setQuery(this.query);
                    this.recyclerView.setAdapter(this.adapter);
                } else {
                    this.adapter.setQuery(this.query);
                    this.adapter.setItems(result.items);
                }
                this.trackCount = result.trackCount;
            }
        } else {
            // A null result leaves the current list on screen and only zeroes trackCount.
            this.trackCount = 0;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_search);
        initBaseViews();
        this.inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        this.emptyView = (TextView) findViewById(R.id.empty);
        this.emptyView.setText(getString(R.string.empty_search));
        this.emptyView.setTextColor(ThemeProvider.getInstance().getTextColor());
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setOnTouchListener(this);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (SearchActivity.this.adapter != null) {
                    // Any dragging or settling state marks the adapter as scrolling.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        SearchActivity.this.adapter.setScrolling(false);
                    } else {
                        SearchActivity.this.adapter.setScrolling(true);
                    }
                }
            }
        });
        setupToolbar();
        setupStatusBar();
        ThemeHelper.applyTheme(this, getSupportActionBar(), findViewById(R.id.grid_base_container));
        String queryExtra = getIntent().getStringExtra("query");
        this.query = TextUtils.isEmpty(queryExtra) ? "" : queryExtra;
        setupMiniPlayer();
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(R.string.action_search);
        }
        // Every restartLoader call reuses loader id 154, so each restart replaces this loader
        // rather than adding another; this.query must already be set because onCreateLoader reads
        // it.
        getSupportLoaderManager().initLoader(154, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.global, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        this.searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        this.searchView.setQueryHint(getString(R.string.search_library));
        // Collapsing the search field closes the screen
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public final boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public final boolean onMenuItemActionCollapse(MenuItem item) {
                SearchActivity.this.finish();
                // Returning false refuses the collapse; the screen finishes instead.
                return false;
            }
        });
        SearchableInfo searchableInfo = ((SearchManager) getSystemService(Context.SEARCH_SERVICE)).getSearchableInfo(getComponentName());
        this.searchView.setSearchableInfo(searchableInfo);
        // The search item is expanded and given the current query before the listener is attached,
        // so filling in the initial text does not call onQueryTextChange and restart the loader.
        searchItem.expandActionView();
        this.searchView.setQuery(this.query, false);
        this.searchView.setOnQueryTextListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Home finishes the screen; all other items go to the base class, whose answer is
        // returned.
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
                break;
        }
        return handled;
    }

    @Override
    public boolean onQueryTextSubmit(String text) {
        // Submit runs the same change check, so resubmitting unchanged text does not reload, and
        // then hides the keyboard.
        onQueryTextChange(text);
        hideKeyboard();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Only a changed text restarts the loader, so repeated callbacks with the same text cause
        // no extra loads.
        if (!newText.equals(this.query)) {
            this.query = newText;
            getSupportLoaderManager().restartLoader(154, null, this);
        }
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Any touch on the list hides the keyboard; returning false lets the RecyclerView still
        // scroll and handle taps.
        hideKeyboard();
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateNowPlaying();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String queryExtra = intent.getStringExtra("query");
        this.query = TextUtils.isEmpty(queryExtra) ? "" : queryExtra;
        // The intent's query replaces the current one and the loader is restarted even when the
        // text is the same.
        getSupportLoaderManager().restartLoader(154, null, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void hideKeyboard() {
        // Before the options menu is created searchView is null and this does nothing; otherwise
        // it hides the soft keyboard and drops the field's focus.
        if (this.searchView != null) {
            if (this.inputMethodManager != null) {
                this.inputMethodManager.hideSoftInputFromWindow(this.searchView.getWindowToken(), 0);
            }
            this.searchView.clearFocus();
        }
    }

    @Override
    public Loader<SearchResult> onCreateLoader(int i, Bundle bundle) {
        // Each call builds a fresh loader for whatever query is stored at that moment.
        return new SearchLoader(this, this.query);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    public static void playSong(long songId) {
        // Plays a one-song queue; the two 0 arguments match what SearchMenuListener passes for
        // play on albums and artists.
        PlaybackController.play(new long[]{songId}, 0, 0);
    }

    /**
     * queueSong passes its second argument as play's third and its third as play's second.
     * The callers in SearchMenuListener pass equal pairs (1, 1 and 2, 2), so the swap has no
     * effect there.
     */
    public static void queueSong(long songId, int position, int action) {
        PlaybackController.play(new long[]{songId}, action, position);
    }

    @Override
    public final void onItemOptionClick(View view, int i) {
        switch (view.getId()) {
            // Only the row's option button opens a menu; other views are ignored.
            case us.syvitro.liquidpro.R.id.optionbutton:
                if (this.adapter != null) {
                    Object item = this.adapter.getItem(i);
                    PopupMenu popupMenu = new PopupMenu(this, view);
                    Menu menu = popupMenu.getMenu();
                    // Each item's id is its title string resource, which is what
                    // SearchMenuListener switches on.
                    menu.add(0, R.string.play, 1, R.string.play);
                    menu.add(0, R.string.play_next, 1, R.string.play_next);
                    menu.add(0, R.string.add_to_queue, 1, R.string.add_to_queue);
                    menu.add(0, R.string.add_to_playlist, 1, R.string.add_to_playlist);
                    // Shuffle all is added only for albums and artists; other item types get only
                    // the four basic entries.
                    if ((item instanceof Album) || (item instanceof ArtistQuery)) {
                        menu.add(0, R.string.shuffle_all, 1, R.string.shuffle_all);
                    }
                    if (DialogUtils.showPopup(this, popupMenu)) {
                        popupMenu.setOnMenuItemClickListener(new SearchMenuListener(this, item));
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public final void onItemClick(int i) {
        if (this.adapter != null) {
            // View type 1 rows are handled only when they hold a Playlist, and type 2 rows only
            // when they hold a Song, Album or ArtistQuery; any other combination is ignored.
            int itemViewType = this.adapter.getItemViewType(i);
            final Object item = this.adapter.getItem(i);
            Intent intent;
            switch (itemViewType) {
                case 1:
                    if (item instanceof Playlist) {
                        Playlist playlist = (Playlist) item;
                        long playlistId = playlist.getId();
                        String playlistName = playlist.getName();
                        intent = new Intent(this, BrowseTrackActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("playlist", playlistName).putExtra("playlist_id", playlistId);
                        ActivityLauncher.start(this, intent, R.string.no_app_found);
                        return;
                    }
                    return;
                case 2:
                    if (item instanceof Song) {
                        try {
                            // Plays all songs of the results, starting at the tapped one
                            new AsyncTask<Void, Void, long[]>() {
                                // position is set on the worker thread in loadTrackIds and read
                                // afterwards in onPostExecute on the main thread.
                                int position = 0;

                                @Override
                                protected final long[] doInBackground(Void... params) {
                                    return loadTrackIds();
                                }

                                private long[] loadTrackIds() {
                                    // Adapter position i maps to queue position i-1 because list
                                    // entry 0 is never read into ids below. It is clamped to
                                    // trackCount-1: with i = 6 and trackCount = 4, position
                                    // becomes 5 and then 3.
                                    this.position = i - 1;
                                    if (this.position >= SearchActivity.this.trackCount) {
                                        this.position = SearchActivity.this.trackCount - 1;
                                    }
                                    try {
                                        List list = SearchActivity.this.adapter.items;
                                        if (list == null) {
                                            return null;
                                        }
                                        int size = list.size();
                                        // At most trackCount ids are built, even when the adapter
                                        // holds more rows: 10 items and trackCount 4 give an array
                                        // of 4.
                                        if (SearchActivity.this.trackCount < size) {
                                            size = SearchActivity.this.trackCount;
                                        }
                                        long[] ids = new long[size];
                                        // Entries 1 to size fill ids[0] to ids[size-1]; a non-Song
                                        // entry in that range leaves its slot at 0.
                                        for (int index = 1; index < size + 1; index++) {
                                            Object entry = list.get(index);
                                            if (entry instanceof Song) {
                                                ids[index - 1] = ((Song) entry).getId();
                                            }
                                        }
                                        return ids;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        return null;
                                    }
                                }

                                @Override
                                protected final void onPostExecute(long[] ids) {
                                    super.onPostExecute(ids);
                                    // Without an id array the queue falls back to just the tapped
                                    // song at position 0.
                                    if (ids == null) {
                                        ids = new long[]{((Song) item).getId()};
                                        this.position = 0;
                                    }
                                    PlaybackController.play(ids, 0, this.position);
                                    // The search screen closes once playback has been requested.
                                    SearchActivity.this.finish();
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            return;
                        } catch (Exception e) {
                            CrashReporter.logException(e);
                            return;
                        }
                    } else if (item instanceof Album) {
                        Album album = (Album) item;
                        // Albums open with name, artwork URI and id; artists below open with name
                        // and id.
                        ActivityLauncher.openAlbum(this, album.getName(), album.getArtworkUri(), album.getId());
                        return;
                    } else if (item instanceof ArtistQuery) {
                        ArtistQuery artistQuery = (ArtistQuery) item;
                        ActivityLauncher.openArtist(this, artistQuery.getName(), artistQuery.getId());
                        return;
                    } else {
                        return;
                    }
                default:
                    return;
            }
        }
    }
}
