/*
 * Shows the albums of one artist, or of no particular artist when none is passed in, as a
 * scrolling list with a header. onCreate reads the artist from the launching intent, builds the
 * adapter and starts loader 6, whose results arrive in onLoadFinished and replace the adapter's
 * items. The same loader is restarted when a sort option is picked or when a playlist update or
 * refresh broadcast arrives. Clicks, long clicks and popup menus turn album, song or artist
 * selections into track id arrays that are handed to PlaybackController, playlist dialogs or other
 * screens.
 */
package us.syvitro.marine.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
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

import us.syvitro.loaders.AlbumLoader;
import us.syvitro.model.Album;
import us.syvitro.model.ArtistQuery;
import us.syvitro.model.Song;
import us.syvitro.interfaces.ItemChangeListener;
import us.syvitro.interfaces.ItemClickListener;
import us.syvitro.interfaces.ItemSelectionListener;
import us.syvitro.liquidpro.R;
import us.syvitro.utils.AppPreferences;
import us.syvitro.utils.DialogUtils;
import us.syvitro.utils.MediaStoreUtils;
import us.syvitro.marine.adapters.AlbumAdapter;
import us.syvitro.marine.adapters.ItemAdapter;
import us.syvitro.marine.adapters.SpacingItemDecoration;
import us.syvitro.marine.actionmode.ActionModeController;
import us.syvitro.marine.helpers.ActivityLauncher;
import us.syvitro.marine.helpers.DeviceUtils;
import us.syvitro.marine.helpers.HomeScreenShortcuts;
import us.syvitro.marine.helpers.PlaybackController;
import us.syvitro.marine.helpers.PlaylistDialogUtils;
import us.syvitro.marine.helpers.ThemeHelper;

/**
 * Serves as the loader callback, the item click and selection listener and the change listener for
 * its own adapter, so every list event comes back to this class.
 */
public class BrowseAlbumActivity extends BaseBrowseActivity
						implements LoaderManager.LoaderCallbacks, ItemClickListener, 
												   ItemSelectionListener, ItemChangeListener{

	private RecyclerView recyclerView;
	private AlbumAdapter adapter;
	private ActionBar actionBar;
	private ActionModeController actionMode;
	private BroadcastReceiver receiver;
	/**
	 * Only read from the intent when an artist id is present, so it stays null otherwise.
	 */
	private String artistName;
	/**
	 * Holds the size of the last non-empty load for an artist and is copied into each ArtistQuery;
	 * it is still 0 when onCreate builds the first query.
	 */
	private int itemCount = 0;
	/**
	 * Null means no artist filter; any negative or missing "artist_id" extra maps to null.
	 */
	Long artistId;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The content view must be set before initViews and the findViewById calls below, which
		// look up views in this layout.
		if (isDarkTheme())
			setContentView(R.layout.activity_browse_dark);
		else
			setContentView(R.layout.activity_browse);
		initViews(); 
		ThemeHelper.applyTheme(this, null,
				findViewById(R.id.background));
		setupActionBar();
		// A missing extra yields -1, which the next line turns into null.
		long id = getIntent().getLongExtra("artist_id", -1);
		artistId = id < 0 ? null : Long.valueOf(id);
		if (artistId != null) {
			artistName = getIntent().getStringExtra("artist");
		}
		recyclerView = (RecyclerView) findViewById(R.id.recyclerview_items);
		recyclerView.setHasFixedSize(true);
		// ArtistQuery takes a primitive id, so 0 is used when no artist is set.
		ArtistQuery query = new ArtistQuery(artistId != null ? artistId : 0);
		query.setArtistName(artistName);
		query.setCount(itemCount);
		adapter = new AlbumAdapter(this, new ArrayList<>(0), query,
				this); 
		adapter.setItemClickListener(this);
		adapter.setItemSelectionListener(this); 
		adapter.setOnClickListener(this);
		// The adapter starts at the "position" extra, or 0 when none is given.
		adapter.setStartPosition(getIntent().getIntExtra("position", 0));
		adapter.setHasHeader(true);
		// No layout manager is set here; onLoadFinished attaches one on the first load.
		recyclerView.setAdapter(adapter); 
		recyclerView.addItemDecoration(new SpacingItemDecoration(getResources()
				.getDimensionPixelSize(R.dimen.space)));
		// Uses loader id 6, the same id that reloadAlbums and setSortOrder restart, so those calls
		// replace this loader rather than add another.
		getSupportLoaderManager().initLoader(6, null, this);
		styleActionBar(actionBar);
		initSlidingPanel();
		initDrawer();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Registered here and unregistered in onDestroy, so broadcasts are also handled while the
		// activity is paused or stopped.
		receiver = new PlaybackReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("Main1.UPDATE_PLAYLIST_TRACK");
		filter.addAction("MusicService.REFRESH");
		filter.addAction("MusicService.META_CHANGED");
		registerReceiver(receiver, filter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Refreshes the now-playing display each time the activity comes back to the front.
		updateNowPlayingInfo();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(receiver);
	}

	protected final void setupActionBar() {
		// When the theme has no action bar this stays null and the up arrow is not shown.
		actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
	}

    public final void reloadAlbums()
    {
        // Restarting discards the current loader's result and calls onCreateLoader again, so the
        // list is rebuilt from a fresh AlbumLoader.
        getSupportLoaderManager().restartLoader(6, null, this);
    }

    /**
     * Reacts to the three actions registered in onCreate: both playlist and refresh broadcasts
     * reload the whole album list, while a metadata change only updates the now-playing state in
     * the adapter.
     */
    private final class PlaybackReceiver extends BroadcastReceiver
    {

        @Override
        public final void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            long id = intent.getLongExtra("id", -1L);
            Log.d("A", (new StringBuilder()).append("Received intent for action ").append(intent.getAction()).append(" for id: ").append(id).toString());
            if ("Main1.UPDATE_PLAYLIST_TRACK".equals(action))
            {
                reloadAlbums();
            } else
            if ("MusicService.REFRESH".equals(action))
            {
                reloadAlbums();
            } else
            if ("MusicService.META_CHANGED".equalsIgnoreCase(action))
            {
                if (adapter != null)
                {
                    adapter.updateNowPlaying(BrowseAlbumActivity.this);
                    return;
                }
            }
        }
    }

	@Override
	public void onClick(View v) {
		// Views without a case here fall through to the base activity's click handling.
		switch (v.getId()) {
		case R.id.play:
			// The play button does nothing unless an artist was passed in.
			if (artistId != null) {
				playArtistTracks(artistId, 3);
			}
			break;
		case R.id.option:
			PopupMenu popup = new PopupMenu(this, v);
			popup.inflate(R.menu.activity_popup_menu);
			popup.show();
			// The listener always returns false after acting on the chosen item.
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

				public boolean onMenuItemClick(MenuItem item) {
					// Like the play button, the popup does nothing when no artist is set.
					if (artistId == null) {
						return false;
					}
					switch (item.getItemId()) {
					case R.id.play:
						playArtistTracks(artistId, 0);
						break;
					case R.id.play_next:
						// Queries the media store for every track id of the artist; a null result
						// means nothing is sent to the player.
						long[] trackIds = MediaStoreUtils
								.getSongsForArtist(BrowseAlbumActivity.this,
										artistId);
						if (trackIds != null) {
							PlaybackController.play(trackIds,
									1, 1);
						}
						break;
					case R.id.add_to_queue:
						long[] trackIdsToQueue = MediaStoreUtils
								.getSongsForArtist(BrowseAlbumActivity.this,
										artistId);
						if (trackIdsToQueue != null) {
							PlaybackController.play(trackIdsToQueue,
									2, 0);
						}
						break;
					case R.id.add_to_playlist:
						addArtistToPlaylist();
						break;
					default:
						Log.e("BrowseActivity", "Unknown menu item pressed");
						break;
					}
					return false;
				}

			});
			break;
		case R.id.albumart:
			// Opens the track list, scoped to the same artist when one is set; without an artist
			// the intent carries no extras.
			Intent intent = new Intent(this, BrowseTrackActivity.class);
			if (artistId != null) {
				intent.putExtra("artist_id", artistId);
				intent.putExtra("artist", getIntent()
						.getStringExtra("artist"));
			}
			ActivityLauncher.start(this, intent,
					R.string.no_app_found);
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * Without an artist this does nothing.
	 */
	protected final void addArtistToPlaylist() {
		if (artistId != null) {
			PlaylistDialogUtils.addArtistToPlaylist(this, artistId);
		}
	}

	/**
	 * The action code is passed through unchanged to PlaybackController with 0 as the last
	 * argument, so the onClick button and the popup play item can start playback in different
	 * ways.
	 */
	private void playArtistTracks(long artistId, int action) {
		final long[] artistTracks = MediaStoreUtils
				.getSongsForArtist(this, artistId);
		if (artistTracks != null) {
			PlaybackController.play(artistTracks, action, 0);
		}
	}

	@Override
	public Loader<List<Song>> onCreateLoader(int arg0, Bundle arg1) {
		return new AlbumLoader(this, artistId, null, null, null,
				null, null);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Empties the adapter so it keeps no items from the loader being released.
		if (adapter != null)
			adapter.clear();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		final List<Song> albums = (List<Song>) data;
		// A null or empty result clears the list and records a count of 0 through updateTitle.
		if (albums == null || albums.isEmpty()) {
			updateTitle(0);
			if (adapter != null)
				adapter.clear();
		} else {
			updateTitle(albums.size());
			ItemAdapter itemAdapter = adapter;
			if (albums == null) {
				throw new IllegalArgumentException("You can't use a null List<Item> instance.");
			}
			// The adapter's list is replaced outright and fully redrawn rather than merged.
			itemAdapter.items = albums;
			itemAdapter.notifyDataSetChanged();
		}

		// Built after updateTitle so the new item count is included, for example a load of 12
		// albums gives a query with count 12.
		ArtistQuery query = new ArtistQuery(artistId != null ? artistId : 0);
		query.setArtistName(artistName);
		query.setCount(itemCount);
		adapter.setQuery(query);

		// Only the first load sets the list up, so a reload keeps the scroll position.
		if (recyclerView.getLayoutManager() == null) {
			LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
			recyclerView.setLayoutManager(layoutManager);
			adapter.setItemSelectionListener(this);
			recyclerView.addOnScrollListener(scrollListener);
		}
	}

	/**
	 * Drives two things from scrolling: image loading in the adapter and the action bar's
	 * transparency.
	 */
	private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
			// Loading pauses only while a finger drags the list and resumes on both the idle and
			// settling states.
			if (adapter != null) {
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					adapter.pauseLoading();
				} else {
					adapter.resumeLoading();
				}
			}
		}
		@Override
		public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
			// Without a header the fade distance is the action bar height; with one it is the
			// first child's height minus the action bar height, made positive below.
			int headerHeight = 0;
			if (adapter.getHeader() == null) {
				headerHeight = actionBar.getHeight();
			} else {
				final View firstView = recyclerView.getChildAt(0);
				if (firstView == null)
					return;
				headerHeight = firstView.getHeight() - actionBar.getHeight();
			}
			headerHeight = headerHeight < 0 ? -headerHeight : headerHeight;
			Log.e("called",dx+" " +dy+ " "+ headerHeight + " ");
			// Fade the action bar in as the list scrolls past the header
			long currentScrollY = Math.min(Math.max(recyclerView.computeVerticalScrollOffset(), 0), headerHeight);
			float fraction = (float) currentScrollY / headerHeight;
			int alpha = (int) (fraction * 255);
			setActionBarAlpha(alpha);
		}
	};

	/**
	 * The title is always the artist name whatever the size; with no artist neither the title nor
	 * itemCount changes.
	 */
	private void updateTitle(int size) {
		if (artistId != null) {
			itemCount = size;
			actionBar.setTitle(artistName);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.album_sort_by1, menu);
		// The home screen shortcut item is only offered on devices that support shortcuts.
		if (DeviceUtils.supportsShortcuts(this)) {
			inflater.inflate(R.menu.add_to_homescreen, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every case handled here returns true; only unknown items go to the base class.
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			supportFinishAfterTransition();
			break;
		case R.id.playall:
			playAll();
			break;
		case R.id.menu_sort_by_az:
			// Each sort choice stores a sort string for MediaStore album columns, with " DESC"
			// appended for reverse orders.
			setSortOrder(MediaStore.Audio.Albums.DEFAULT_SORT_ORDER);
			break;
		case R.id.menu_sort_by_za:
			setSortOrder(MediaStore.Audio.Albums.DEFAULT_SORT_ORDER
					+ " DESC");
			break;
		case R.id.menu_sort_by_artist:
			setSortOrder(MediaStore.Audio.AlbumColumns.ARTIST);
			break;
		case R.id.menu_sort_by_artist_za:
			setSortOrder(MediaStore.Audio.AlbumColumns.ARTIST + " DESC");
			break;
		case R.id.menu_sort_by_year:
			setSortOrder(MediaStore.Audio.AlbumColumns.FIRST_YEAR + " DESC");
			break;
		case R.id.menu_sort_by_number_of_songs:
			setSortOrder(MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS + " DESC");
			break;
		case R.id.menu_add_to_homescreen:
			// The artist name is used for both name arguments; artistId may be null when no artist
			// was passed in.
			HomeScreenShortcuts.addShortcut(this, artistName,
					artistName, artistId,
					MediaStore.Audio.Artists.CONTENT_TYPE);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Saves the order under "album_sort_order" before restarting loader 6, so the preference is
	 * already written when the new loader is created.
	 */
	private void setSortOrder(String sortOrder) {
		AppPreferences.getInstance(this)
				.putString("album_sort_order", sortOrder);
		getSupportLoaderManager().restartLoader(6, null, this);
	}

	@Override
	public final void onItemClick(int position) {
		if (adapter != null) {
			if (actionMode != null) {
				final Song song = adapter.getItem(position);
				song.setSelected(!song.isSelected());
				adapter.notifyItemChanged(position);
				actionMode.setSelectedCount(this,
						adapter.getSelectedCount());
			} else {
				long id = adapter.getItemId(position);
				// The adapter position is shifted down by one before it is passed, together with
				// the adapter's full song list, to playOrExpand.
				playOrExpand(position - 1, adapter
						.getSongs(), id);
			}
		}
	}

	@Override
	public final boolean onItemLongClick(int position) {
		if (adapter == null) {
			return false;
		} else {
			adapter.getItem(position).setSelected(true);
			adapter.notifyItemChanged(position);
			if (actionMode == null) {
				actionMode = new ActionModeController(new ActionModeController.Callback() {
					@Override
					public void onDestroyActionMode() {
						if (adapter != null) {
							for (Song song : adapter.items) {
								song.setSelected(false);
							}
							adapter.notifyDataSetChanged();
						}
						actionMode = null;
					}
					@Override
					public boolean onActionItemClicked(MenuItem item) {
						switch (item.getItemId()) {
						// Select all keeps the action mode open and only updates the shown count;
						// the other handled actions finish the mode after acting.
						case R.string.select_all:
							for (Song song : adapter.items) {
								song.setSelected(true);
							}
							adapter.notifyDataSetChanged();
							if (actionMode != null) {
								actionMode.setSelectedCount(BrowseAlbumActivity.this,
										adapter.getSelectedCount());
							}
							return true;
						case R.string.add_to_playlist:
							if (adapter != null) {
								addToPlaylist(adapter.getSelectedSongs());
							}
							if (actionMode != null) {
								actionMode.finish();

							}
							return true;
						case R.string.play_next:
							if (adapter != null) {
								// Passes the selected count and the selected songs with action
								// codes 1 and 1, while add to queue below uses 2 and 2.
								playSongs(adapter.getSelectedCount(),
										adapter.getSelectedSongs(),
										1, 1);
							}
							if (actionMode != null) {
								actionMode.finish();
							}
							return true;
						case R.string.add_to_queue:
							if (adapter != null) {
								playSongs(adapter.getSelectedCount(),
										adapter.getSelectedSongs(),
										2, 2);
							}
							if (actionMode != null) {
								actionMode.finish();
							}
							return true;
						case R.string.delete:
							if (adapter != null) {
								deleteSelected(adapter.getSelectedCount(), adapter.getSongs());
							}
							if (actionMode != null) {
								actionMode.finish();
							}
							return true;
						case R.string.add_to_blacklist:
							return true;
						}
						return false;
					}
				});
			}
			// Runs on every long click, so the shown count includes the item just selected.
			actionMode.setSelectedCount(this,
					adapter.getSelectedCount());
			return true;
		}
	}

	@Override
	public final void showTrackMenu(View v, final Song song, final int position) {
		PopupMenu popupMenu = new PopupMenu(this, v);
		Menu menu = popupMenu.getMenu();
		// Each item uses its string resource as the item id, which is why the listener switches on
		// R.string values.
		menu.add(0, R.string.play, 1, R.string.play);
		menu.add(0, R.string.play_next, 1, R.string.play_next);
		menu.add(0, R.string.add_to_queue, 1, R.string.add_to_queue);
		menu.add(0, R.string.add_to_playlist, 1,
				R.string.add_to_playlist);
		menu.add(0, R.string.add_to_blacklist, 1,
				R.string.add_to_blacklist);
		menu.add(0, R.string.share, 1, R.string.share);
		menu.add(0, R.string.delete, 1, R.string.delete);
		menu.add(0, R.string.details, 1, R.string.details);
		menu.add(0, R.string.go_album, 1, R.string.go_album);
		menu.add(0, R.string.go_artist, 1, R.string.go_artist);
		menu.add(0, R.string.ringtone, 1, R.string.ringtone);
		menu.add(0, R.string.action_search, 1,
				R.string.action_search);
		// If the popup is not shown, no listener is attached.
		if (!DialogUtils.showPopup(this,
				popupMenu)) {
			return;
		}
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.string.play:
					playSong(song);
					break;
				case R.string.play_next:
					enqueueSong(song,
							1, 1);
					break;
				case R.string.add_to_queue:
					enqueueSong(song,
							2, 2);
					break;
				case R.string.details:
					showDetails(song);
					break;
				case R.string.share:
					shareSong(song);
					break;
				case R.string.add_to_blacklist:
					// The blacklisted song is also removed from the list at the position the menu
					// was opened for.
					AppPreferences.getInstance(BrowseAlbumActivity.this);
					AppPreferences.addToBlacklist(song,
							BrowseAlbumActivity.this,
							"paid".equalsIgnoreCase("pluto"));
					adapter.removeItem(position);
					break;
				case R.string.add_to_playlist:
					PlaylistDialogUtils.show(
							BrowseAlbumActivity.this,
							song.getId());
					break;
				case R.string.ringtone:
					setAsRingtone(BrowseAlbumActivity.this,
							song);
					break;
				case R.string.delete:
					deleteSong(song);
					break;
				case R.string.go_album:
					goToAlbum(song);
					break;
				case R.string.go_artist:
					goToArtist(song);
					break;
				case R.string.action_search:
					searchSong(song);
					break;
				}
				// The listener returns false for every item, handled or not.
				return false;
			}
		});
	}

	@Override
	public final void showAlbumMenu(View v, final Album album) {
		PopupMenu popupMenu = new PopupMenu(this, v);
		popupMenu.inflate(R.menu.album_fragment_menu);
		if (!DialogUtils.showPopup(this,
				popupMenu)) {
			return;
		}
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			public boolean onMenuItemClick(MenuItem item) {
				// Returns true for every listed item, including those that take no action, and
				// false only for unknown ids.
				switch (item.getItemId()) {
				case R.id.play:
					long[] albumTracks = MediaStoreUtils.getSongsForAlbum(
							BrowseAlbumActivity.this, album.getId());
					if (albumTracks != null) {
						PlaybackController.play(albumTracks,
								0, 0);
					}
					break;
				case R.id.play_next:
					long[] albumTracksNext = MediaStoreUtils.getSongsForAlbum(
							BrowseAlbumActivity.this, album.getId());
					if (albumTracksNext != null) {
						PlaybackController.play(albumTracksNext,
								1, 1);
					}
					break;
				case R.id.add_to_queue:
					long[] albumTracksToQueue = MediaStoreUtils.getSongsForAlbum(
							BrowseAlbumActivity.this, album.getId());
					if (albumTracksToQueue != null) {
						PlaybackController.play(albumTracksToQueue,
								2, 0);
					}
					break;
				case R.id.add_to_playlist:
					PlaylistDialogUtils.addAlbumToPlaylist(BrowseAlbumActivity.this,
							album.getId());
					break;
				case R.id.go_artist:
					// Opens another instance of this activity for the album's artist, with the id
					// found by looking up the artist name.
					Intent intent = new Intent(BrowseAlbumActivity.this,
							BrowseAlbumActivity.class);
					intent.putExtra("artist_id",
							lookupArtistId(
									BrowseAlbumActivity.this, album.getArtistName()));
					intent.putExtra("artist", album.getArtistName());
					ActivityLauncher.start(BrowseAlbumActivity.this, intent,
							R.string.no_app_found);
					break;
				case R.string.delete:
					break;
				case R.string.share:
					break;
				case R.string.action_search:
					break;
				default:
					Log.e("BrowseActivity", "Unknown menu item pressed");
					return false;
				}
				return true;
			}
		});
	}

    @Override
    public final void onItemPositionChanged(int position)
    {
    }
}
