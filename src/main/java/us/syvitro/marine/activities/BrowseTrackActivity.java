/*
 * Lists the songs of one album, artist, genre, playlist or folder, or of a special list, chosen by
 * intent extras, and lets the user play, queue, sort, share, blacklist or delete them. onCreate
 * turns the extras into nullable ids and starts one loader. onCreateLoader picks the loader type
 * from those ids, and onLoadFinished installs a new adapter with a header built from the same
 * extras. The selection for the action mode lives in each Song's selected flag, which long clicks
 * set and item clicks toggle while the mode is open. A broadcast receiver registered in onCreate
 * and removed in onDestroy restarts the loader or refreshes the now-playing row, and scrolling
 * fades the action bar as the header leaves view.
 */
package us.syvitro.marine.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.interfaces.ItemChangeListener;
import us.syvitro.liquidpro.R;
import us.syvitro.loaders.AlbumLoader;
import us.syvitro.loaders.AllTracksLoader;
import us.syvitro.loaders.ArtistLoader;
import us.syvitro.loaders.GenreLoader;
import us.syvitro.loaders.PlaylistLoader;
import us.syvitro.loaders.RecentTracksLoader;
import us.syvitro.model.SongHeader;
import us.syvitro.model.Song;
import us.syvitro.utils.AppPreferences;
import us.syvitro.utils.DialogUtils;
import us.syvitro.utils.MediaStoreUtils;
import us.syvitro.utils.ShortcutHelper;
import us.syvitro.marine.adapters.TrackAdapter2;
import us.syvitro.marine.actionmode.ActionModeController;
import us.syvitro.marine.helpers.DeviceUtils;
import us.syvitro.marine.helpers.HomeScreenShortcuts;
import us.syvitro.marine.helpers.PlaylistDialogUtils;
import us.syvitro.marine.helpers.ThemeHelper;

/**
 * Shows the songs of an album, artist, genre, playlist or folder given in the
 * intent extras.
 */
public class BrowseTrackActivity extends BaseBrowseActivity implements
        LoaderManager.LoaderCallbacks<List<Song>>,

        ItemChangeListener {

    /**
     * Replaced by a new instance each time loading finishes and null until the first load
     * completes, so handlers that can run earlier check it for null.
     */
    TrackAdapter2 adapter;

    private RecyclerView recyclerView;
    /**
     * The only loader id; initLoader, reloadTracks and sortBy all use it, so a restart replaces
     * the same query rather than adding another.
     */
    private int loaderId = 0;


    /**
     * The four ids are null when their extra is absent; which of them is non-null decides the
     * header, the loader, the adapter id and the home screen shortcut.
     */
    private Long albumId;
    private Long artistId;
    /**
     * Unlike the other ids, values from -9 to -1 are kept, and -1 to -5 select the special loaders
     * in onCreateLoader.
     */
    private Long playlistId;
    private Long genreId;
    private String folderPath;
    /**
     * Read from the same artist_id extra as artistId, but kept as -1 rather than null when absent,
     * and passed to AlbumLoader unchanged.
     */
    private Long artistIdValue;
    protected ActionBar actionBar;

    /**
     * Non-null only while a multi-select session is open; onItemClick uses that to choose between
     * toggling a row and playing it.
     */
    private ActionModeController actionMode;
    private BroadcastReceiver receiver;

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onLoadFinished(Loader<List<Song>> arg0, List<Song> data) {
        // Both branches install a fresh adapter with a header row; a null or empty result gets an
        // empty list and id -1, so the header still shows a count of 0.
        if ((data != null) && data.isEmpty() != true) {
            SongHeader header = createHeader(data.size());

            // The ids are checked in the same order as in createHeader (album, then artist, genre,
            // playlist); a folder-only view keeps 0.
            long id = 0;
            if (albumId != null) {
                id = albumId;
            } else if (artistId != null) {
                id = artistId;
            } else if (genreId != null) {
                id = genreId;
            } else if (playlistId != null) {
                id = playlistId;
            }

            adapter = new TrackAdapter2(this, data, header, id, this);

            adapter.setOnClickListener(this);
            adapter.setHasHeader(true);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            SongHeader header = createHeader(0);

            adapter = new TrackAdapter2(this, new ArrayList<Song>(), header,
                    -1, this);

            adapter.setHasHeader(true);
            adapter.setOnClickListener(this);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({ "InlinedApi", "NewApi" })
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The layout must be set before setupToolbar and the findViewById calls below, which look
        // up views inside it.
        if (isDarkTheme()) {
            setContentView(R.layout.activity_browse_dark);
        } else {
            setContentView(R.layout.activity_browse);
        }
        setupToolbar();
        ThemeHelper.applyTheme(this, null, findViewById(R.id.background));
        actionBar = getSupportActionBar();
        styleActionBar(actionBar);

        initViews();
        initSlidingPanel();
        initDrawer();

        recyclerView= (RecyclerView) this
                .findViewById(R.id.recyclerview_items);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        initRecyclerView();
        recyclerView.addOnScrollListener(scrollListener);

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Extras bundle contains the album to display
        long albumId = getIntent().getLongExtra("album_id", -1L);
        // Negative values, including the -1 default for a missing extra, become null, so later
        // code can use plain null tests.
        this.albumId = albumId < 0 ? null : albumId;

        long artistId = getIntent().getLongExtra("artist_id", -1L);
        this.artistId = artistId < 0 ? null : artistId;

        // The -10 default lets the special negative ids through: a missing extra gives -10, which
        // is below -9 and becomes null, while -1 stays -1 and loads all tracks.
        long playlistId = getIntent().getLongExtra("playlist_id", -10L);
        this.playlistId = playlistId < -9 ? null : playlistId;

        long genreId = getIntent().getLongExtra("genre_id", -1L);
        this.genreId = genreId < 0 ? null : genreId;

        folderPath = getIntent().getStringExtra("folder_path");
        artistIdValue = getIntent().getLongExtra("artist_id", -1);

        // Started only after every id is read, because onCreateLoader and createHeader depend on
        // them.
        getSupportLoaderManager().initLoader(loaderId, null, this);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        receiver = new TrackReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Main1.UPDATE_PLAYLIST_TRACK");
        filter.addAction("MusicService.REFRESH");
        filter.addAction("MusicService.META_CHANGED");
        // Must be unregistered in onDestroy; the receiver restarts the loader or refreshes the
        // now-playing row.
        registerReceiver(receiver, filter);
    }

    @Override
    public final boolean onItemLongClick(int position) {
        boolean ret;
        if (adapter == null) {
            ret = false;
        } else {
            // The selection is kept as a flag on each Song, and the row is redrawn so that its
            // selected state shows.
            adapter.getItem(position).setSelected(true);
            adapter.notifyItemChanged(position);

            // The controller is created once per selection session; onDestroyActionMode resets it to null
            // so the next long click builds a new one.
            if (actionMode == null) {
                actionMode = new ActionModeController(
                        new ActionModeController.Callback() {

                            @Override
                            public boolean onActionItemClicked(MenuItem item) {
                                boolean ret = true;
                                switch (item.getItemId()) {
                                    // Cases match string resource ids used as item ids; every
                                    // handled action except blacklist acts on the current
                                    // selection and then finishes the action mode.
                                    case (R.string.play_next): {
                                        if (adapter != null) {
                                            BrowseTrackActivity.this.playSongs(
                                                    adapter.getSelectedCount(), adapter.getSelectedSongs(),
                                                    1, 1);
                                        }
                                        if (actionMode != null) {
                                            actionMode.finish();
                                        }
                                        break;
                                    }
                                    case (R.string.add_to_queue): {
                                        if (adapter != null) {
                                            BrowseTrackActivity.this.playSongs(
                                                    adapter.getSelectedCount(), adapter.getSelectedSongs(),
                                                    2, 2);
                                        }
                                        if (actionMode != null) {
                                            actionMode.finish();
                                        }
                                        break;
                                    }
                                    case (R.string.add_to_playlist): {
                                        if (adapter != null) {
                                            BrowseTrackActivity.this.addToPlaylist(
                                                    adapter.getSelectedSongs());
                                        }
                                        if (actionMode != null) {
                                            actionMode.finish();
                                        }
                                        break;
                                    }
                                    case (R.string.add_to_blacklist): {
                                        break;
                                    }
                                    case (R.string.delete): {
                                        if (adapter != null) {
                                            // Passes the full song list together with the selected
                                            // count, whereas the other actions pass only the
                                            // selected songs.
                                            BrowseTrackActivity.this.deleteSelected(
                                                    adapter.getSelectedCount(), adapter.getSongs());
                                        }
                                        if (actionMode != null) {
                                            actionMode.finish();
                                        }
                                        break;
                                    }
                                    case (R.string.select_all): {
                                        // Shadows the field with a local copy; every song is
                                        // flagged, and the count shown is the selected songs'
                                        // count.
                                        TrackAdapter2 adapter = BrowseTrackActivity.this.adapter;
                                        for (Song s : adapter.items) {
                                            s.setSelected(true);
                                        }
                                        adapter.notifyDataSetChanged();
                                        if (actionMode != null) {
                                            actionMode
                                                    .setSelectedCount(
                                                            BrowseTrackActivity.this,
                                                            BrowseTrackActivity.this.adapter
                                                                    .getSelectedCount());
                                        }
                                        break;
                                    }
                                    default: {
                                        // Returning false reports the item as not handled.
                                        ret = false;
                                        break;
                                    }
                                }
                                return ret;
                            }

                            @Override
                            public void onDestroyActionMode() {
                                if (adapter != null) {
                                    // Clears every flag, so the next session starts with nothing
                                    // selected.
                                    TrackAdapter2 adapter = BrowseTrackActivity.this.adapter;
                                    for (Song s : adapter.items) {
                                        s.setSelected(false);
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                                actionMode = null;
                            }
                        });
            }
            // This runs on every long click, including when a session is already open, so the
            // count shown includes the row just selected.
            actionMode.setSelectedCount(this, adapter.getSelectedCount());
            ret = true;
        }
        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateNowPlayingInfo();
    }

    /**
     * Reloads the track list.
     */
    public final void reloadTracks() {
        // Restarting, unlike initLoader, throws away the cached result and runs the query again,
        // so playlist, media and sort-order changes appear.
        getSupportLoaderManager().restartLoader(loaderId, null, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(final RecyclerView view, int scrollState) {
            if (adapter != null) {
                // Loading is paused only while a finger drags the list, and resumed when the list
                // flings or settles.
                if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    adapter.pauseLoading();
                } else {
                    adapter.resumeLoading();
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView listView, final int dx, final int dy) {
            final View topChild = listView.getChildAt(0);

            if (topChild != null) {
                // The fade covers the top child's height minus the action bar's height; while the
                // header is visible, the top child is the header.
                int totalScrolled = topChild.getHeight() - ((actionBar != null) ? actionBar.getHeight() : 0);
                View currentChild = listView.getChildAt(1);

                // Fade the action bar in as the header scrolls away
                int scrolled;
                // When only one child is laid out, scrolled equals the whole distance, which gives
                // an alpha of 0.
                if (currentChild==null) {
                    scrolled = totalScrolled;
                } else {
                    // While the header is the first visible row, the second row's top shrinks as
                    // the header leaves, so alpha rises; once the header is gone, a non-negative
                    // top is negated and then clamped to 0, which gives full opacity.
                    if (((LinearLayoutManager) listView.getLayoutManager()).findFirstVisibleItemPosition()==0) {
                        scrolled = currentChild.getTop();
                    } else {
                        scrolled = -currentChild.getTop();
                    }
                }

                scrolled = Math.max(scrolled, 0);
                scrolled = Math.min(scrolled, totalScrolled);

                // Example: with totalScrolled 400 and the second row's top at 100, this is 1 -
                // 100/400 = 0.75, so alpha is 191; a top of 0 gives 255. If totalScrolled is 0,
                // the float ratio is NaN and the cast gives alpha 0.
                final float percentageScrolled = 1F - (float) scrolled / totalScrolled;
                final int newAlpha = (int) (255F * percentageScrolled);

                setActionBarAlpha(newAlpha);
            }
        }
    };

    @Override
    public final void showTrackMenu(View view, final Song song, final int position) {
        // Each string resource id serves as both the item id and its title, so the click switch
        // below matches on R.string values.
        PopupMenu popupMenu = new PopupMenu(this, view);
        Menu menu = popupMenu.getMenu();
        menu.add(0, R.string.play, 1, R.string.play);
        menu.add(0, R.string.play_next, 1, R.string.play_next);
        menu.add(0, R.string.add_to_queue, 1, R.string.add_to_queue);
        menu.add(0, R.string.add_to_playlist, 1, R.string.add_to_playlist);
        menu.add(0, R.string.add_to_blacklist, 1, R.string.add_to_blacklist);
        menu.add(0, R.string.share, 1, R.string.share);
        menu.add(0, R.string.delete, 1, R.string.delete);
        menu.add(0, R.string.details, 1, R.string.details);
        menu.add(0, R.string.go_album, 1, R.string.go_album);
        menu.add(0, R.string.go_artist, 1, R.string.go_artist);
        menu.add(0, R.string.ringtone, 1, R.string.ringtone);
        menu.add(0, R.string.action_search, 1, R.string.action_search);
        // The click listener is attached only when DialogUtils.showPopup returns true.
        if (DialogUtils.showPopup(this, popupMenu)) {
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case (R.string.play): {
                            playSong(song);
                            break;
                        }
                        case (R.string.play_next): {
                            enqueueSong(song, 1, 1);
                            break;
                        }
                        case (R.string.add_to_queue): {
                            enqueueSong(song, 2, 2);
                            break;
                        }
                        case (R.string.add_to_playlist): {
                            PlaylistDialogUtils.show(BrowseTrackActivity.this, song.getId());
                            break;
                        }
                        case (R.string.add_to_blacklist): {
                            // The instance is fetched before the static addToBlacklist call; the
                            // last argument compares two different literals and is therefore
                            // always false.
                            AppPreferences.getInstance(BrowseTrackActivity.this);
                            AppPreferences.addToBlacklist(song,
                                    BrowseTrackActivity.this, "paid".equalsIgnoreCase("pluto"));
                            // Removes the row at the position the menu was opened for, so the song
                            // leaves the list without a reload.
                            adapter.removeItem(position);
                            break;
                        }
                        case (R.string.share): {
                            shareSong(song);
                            break;
                        }
                        case (R.string.delete): {
                            deleteSong(song);
                            break;
                        }
                        case (R.string.action_search): {
                            searchSong(song);
                            break;
                        }
                        case (R.string.details): {
                            showDetails(song);
                            break;
                        }
                        case (R.string.ringtone): {
                            setAsRingtone(BrowseTrackActivity.this, song);
                            break;
                        }
                        case (R.string.go_album): {
                            goToAlbum(song);
                            break;
                        }
                        case (R.string.go_artist): {
                            goToArtist(song);
                        }
                    }

                    // Always returns false, including for items that were handled.
                    return false;
                }
            });
        }
    }

    /**
     * Adds all songs to a playlist.
     */
    protected final void addAllToPlaylist() {
        // Does nothing before the first load; otherwise the ids of every song in the list go to
        // the playlist dialog.
        if (adapter != null) {
            PlaylistDialogUtils.show(this,
                    MediaStoreUtils.getSongIds(adapter.getSongs()));
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the option, album art and play views; any other id goes to the base class.
        switch (v.getId()) {
            case (R.id.option): {
                PopupMenu popup = new PopupMenu(this, v);
                popup.inflate(R.menu.activity_popup_menu);
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The list may not have loaded yet, and without it there is nothing to
                        // play or add.
                        if (adapter == null) {
                            return false;
                        }
                        switch (item.getItemId()) {
                            case (R.id.play): {
                                BrowseTrackActivity.playList(adapter.getSongs(), 0);
                                break;
                            }
                            case (R.id.play_next): {
                                BrowseTrackActivity.playFrom(1, adapter.getSongs(), 1);
                                break;
                            }
                            case (R.id.add_to_queue): {
                                BrowseTrackActivity.playFrom(2, adapter.getSongs(), 2);
                                break;
                            }
                            case (R.id.add_to_playlist): {
                                addAllToPlaylist();
                                break;
                            }
                            default: {
                                Log.e("BrowseActivity", "Unknown menu item pressed");
                                break;
                            }
                        }
                        return false;
                    }
                });
                break;
            }
            case (R.id.albumart): {
                if (adapter != null) {
                    BrowseTrackActivity.playList(adapter.getSongs(), 0);
                }
                break;
            }
            case (R.id.play): {
                if (adapter != null) {
                    // Plays the same full list as a tap on the album art, but with 3 instead of 0
                    // as the second argument.
                    BrowseTrackActivity.playList(adapter.getSongs(), 3);
                }
                break;
            }
            default: {
                super.onClick(v);
                break;
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private SongHeader createHeader(int songCount) {
        SongHeader header = new SongHeader();
        if (albumId != null) {
            String name = getIntent().getStringExtra("album");
            header.setTitle(name);
            header.setSubtitle(getIntent().getStringExtra("artist"));
            // Type codes 2 to 6 mark album, artist, genre, playlist and folder headers in that
            // order.
            header.setType(2);
            actionBar.setTitle(name);

        } else if (artistId != null) {
            String name = getIntent().getStringExtra("artist");
            header.setTitle(name);
            header.setSubtitle(getResources().getString(R.string.all_songs_of) + " "
                    + name);
            header.setType(3);
            actionBar.setTitle(name);

        } else if (genreId != null) {
            String name = getIntent().getStringExtra("genre");

            header.setTitle(name);
            header.setSubtitle(getResources().getString(R.string.all_songs_of) + " "
                    + name);
            header.setType(4);
            actionBar.setTitle(name);

        } else if (playlistId != null) {
            String name = getIntent().getStringExtra("playlist");
            header.setTitle(name);
            header.setSubtitle(getResources().getString(R.string.all_songs_of) + " "
                    + name);
            header.setType(5);
            actionBar.setTitle(name);

        } else if (folderPath != null) {
            String name = getIntent().getStringExtra("folder");
            header.setTitle(name);
            header.setSubtitle(folderPath);
            header.setType(6);
            actionBar.setTitle(name);

        }
        // The plural string is used only above 1, so counts of 0 and 1 both take the singular; 12
        // songs gives "12" followed by a space and the plural string, formatted in the default
        // locale.
        header.setSongCountText(String.format("%d %s", songCount, songCount > 1 ? getString(R.string.songs) : getString(R.string.song)));
        return header;
    }

    @Override
    public void onDestroy() {
        // Pairs with registerReceiver in onCreate; without this call Android reports the receiver
        // as leaked when the activity is destroyed.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public final void onItemClick(int position) {
        if (adapter != null) {
            if (actionMode != null) {
                Song song = adapter.getItem(position);
                // During a session a tap flips the row's flag, and the count in the action mode is
                // refreshed.
                song.setSelected(!song.isSelected());

                adapter.notifyItemChanged(position);
                actionMode.setSelectedCount(this, adapter.getSelectedCount());
            } else {
                // The header occupies adapter position 0, so a tap at position 3 plays song index
                // 2.
                int songIndex = position - 1;
                BrowseTrackActivity.this.playOrExpand(songIndex, adapter.getSongs(),
                        adapter.getItemId(position));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.album_song_sort_by, menu);
        // The home screen shortcut item is added only on devices that support shortcuts.
        if (DeviceUtils.supportsShortcuts(this)) {
            inflater.inflate(R.menu.add_to_homescreen, menu);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded or anchored player panel; the activity closes only when
        // the panel is already collapsed.
        if (slidingPanel != null
                && (slidingPanel.isPanelExpanded() || slidingPanel
                .isPanelAnchored())) {
            slidingPanel.collapsePanel();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public Loader<List<Song>> onCreateLoader(int arg0, Bundle arg1) {
        // Playlist ids -1 to -5 select dedicated loaders; -6 to -9 and every other case fall
        // through to AlbumLoader, which receives every filter, with null for the absent ones.
        if (playlistId != null && playlistId == -1L) {
            return new AllTracksLoader(this);
        } else if (playlistId != null && playlistId == -2L) {
            return new RecentTracksLoader(this);
        } else if (playlistId != null && playlistId == -3L) {
            return new ArtistLoader(this, 0);
        } else if (playlistId != null && playlistId == -4L) {
            return new GenreLoader(this, 0);
        } else if (playlistId != null
                && playlistId == -5L) {
            return new PlaylistLoader(this);
        }

        return new AlbumLoader(this, artistId, albumId,
                playlistId, genreId, artistIdValue,
                folderPath);
    }

    @Override
    public void onLoaderReset(Loader<List<Song>> arg0) {
        // The loader's data is going away, so the adapter drops its items.
        if (adapter != null) {
            adapter.clear();
        }
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
            case R.id.playall: {
                playAll();
                ret = true;
                break;
            }
            // Sort strings are MediaStore audio column names in ORDER BY form; the track-list
            // order breaks ties by title key.
            case R.id.menu_sort_by_az: {
                this.sortBy("title_key");
                ret = true;
                break;
            }
            case R.id.menu_sort_by_za: {
                this.sortBy("title_key DESC");
                ret = true;
                break;
            }
            case R.id.menu_sort_by_track_list: {
                this.sortBy("track, title_key");
                ret = true;
                break;
            }
            case R.id.menu_sort_by_filename: {
                this.sortBy("_data");
                ret = true;
                break;
            }
            case R.id.menu_sort_by_duration: {
                this.sortBy("duration DESC");
                ret = true;
                break;
            }
            case android.R.id.home: {
                // Returns at once, bypassing ret.
                this.finish();
                return true;
            }
            case R.id.menu_add_to_homescreen: {
                // The action bar title was set by createHeader, so the shortcut is named after the
                // album, artist, genre, playlist or folder.
                String name = actionBar.getTitle().toString();

                String data;
                // Artist is checked before album, the reverse of the header's order, so a view
                // opened with both ids makes an artist shortcut; a folder view gets null data.
                if (artistId != null) {
                    data = ShortcutHelper.forArtist(artistId,
                            actionBar.getTitle().toString());
                } else if (albumId != null) {
                    data = ShortcutHelper.forAlbum(
                            MediaStoreUtils.getAlbumArtUri(albumId),
                            actionBar.getTitle().toString(),
                            getIntent().getStringExtra("artist"));
                } else if (playlistId != null) {
                    data = ShortcutHelper.forPlaylist(playlistId);
                } else if (genreId != null) {
                    data = ShortcutHelper.forGenre(genreId);
                } else {
                    data = null;
                }

                // Uses the same order as data and falls back to 0, which is autoboxed to Long.
                Long id = artistId != null ? artistId : albumId != null ? albumId
                        : playlistId != null ? playlistId
                        : genreId != null ? genreId : 0;

                // When no id is set, the generic audio media type is used.
                String mimeType = artistId != null ? MediaStore.Audio.Artists.CONTENT_TYPE
                        : albumId != null ? MediaStore.Audio.Albums.CONTENT_TYPE
                        : playlistId != null ? MediaStore.Audio.Playlists.CONTENT_TYPE
                        : genreId != null ? MediaStore.Audio.Genres.CONTENT_TYPE
                        : MediaStore.Audio.Media.CONTENT_TYPE;

                HomeScreenShortcuts.addShortcut(BrowseTrackActivity.this,
                        name, data, id, mimeType);
                ret = true;
                break;
            }
            default: {
                ret = super.onOptionsItemSelected(item);
                break;
            }
        }
        return ret;
    }

    private void sortBy(String sortOrder) {
        // Stores the order under the keys the list's loader reads (playlists the playlist order,
        // -1 to -4 the song order, -5 both: its songs in no playlist follow the song order) before
        // restarting it, so the new query reads it.
        AppPreferences ap = AppPreferences.getInstance(this);
        if (playlistId != null && (playlistId < -4 || playlistId >= 0)) {
            ap.putString("playlist_song_sort_order", sortOrder);
        }
        // && binds tighter than ||, so this test reads as null, or between -5 and -1; for example,
        // null writes only the song order, 7 and -7 write only the playlist order, and -5 writes
        // both.
        if (playlistId == null || playlistId < 0 && playlistId >= -5) {
            ap.putString("album_song_sort_order", sortOrder);
        }
        getSupportLoaderManager().restartLoader(loaderId, null, this);
    }

    /**
     * Handles the three actions registered in onCreate; a receiver registered this way runs on the
     * main thread, so it can use the loader manager and the adapter directly.
     */
    private final class TrackReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context,
                                    Intent intent) {

            String action = intent.getAction();
            String command = intent.getStringExtra("command");
            // The id defaults to -1 and is used only in the log line.
            long id = intent.getLongExtra("id", -1);
            Log.d("A", "Received intent for action " + intent.getAction()
                    + " for id: " + id);

            // Playlist updates and service refreshes both rerun the query.
            if ("Main1.UPDATE_PLAYLIST_TRACK".equals(action)) {
                reloadTracks();
            } else if ("MusicService.REFRESH".equals(action)) {
                reloadTracks();
            }
            else if ("MusicService.META_CHANGED".equalsIgnoreCase(action)) {
                // A metadata change only refreshes the now-playing marker without reloading; this
                // action is compared ignoring case.
                if (adapter != null) {
                    adapter.updateNowPlaying(context);
                }
            }
        }
    }
}
