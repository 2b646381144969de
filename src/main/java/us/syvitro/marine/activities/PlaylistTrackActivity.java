/*
 * Shows the songs of one playlist in a list where rows can be dragged to reorder, swiped or
 * deleted, multi-selected, and played, queued or sorted. A playlist id of -1 or -2 loads all
 * tracks or recent tracks instead. onCreate builds a TrackAdapter, wraps it with the drag-drop and
 * swipe managers, and starts a single loader whose results reach onLoadFinished. Row moves and
 * removals update the adapter first and then the MediaStore playlist member rows. A registered
 * receiver restarts the loader on playlist or refresh broadcasts and highlights the playing song
 * on metadata changes; onDestroy releases the managers and unregisters it.
 */
package us.syvitro.marine.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.NinePatchDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.syvitro.interfaces.TrackItemListener;
import us.syvitro.loaders.AlbumLoader;
import us.syvitro.loaders.AllTracksLoader;
import us.syvitro.loaders.RecentTracksLoader;
import us.syvitro.model.Song;
import us.syvitro.l.ScrollStateListener;
import us.syvitro.liquidpro.R;
import us.syvitro.utils.AppPreferences;
import us.syvitro.utils.DeviceUtils;
import us.syvitro.utils.DialogUtils;
import us.syvitro.utils.MediaStoreUtils;
import us.syvitro.utils.ThemeProvider;
import us.syvitro.utils.ToastUtils;
import us.syvitro.marine.adapters.TrackAdapter;
import us.syvitro.marine.actionmode.ActionModeController;
import us.syvitro.marine.helpers.ActivityLauncher;
import us.syvitro.marine.helpers.PlaybackController;
import us.syvitro.marine.helpers.PlaylistDialogUtils;
import us.syvitro.marine.helpers.ThemeHelper;

@SuppressLint({"ClickableViewAccessibility", "DefaultLocale"})
public class PlaylistTrackActivity extends PlayQueueActivity implements LoaderManager.LoaderCallbacks, View.OnClickListener, TrackItemListener {
	private RecyclerView recyclerView;
	// The TrackAdapter wrapped first by the drag-drop manager and then by the swipe manager. This
	// outer wrapper is what the RecyclerView holds and what onDestroy passes to releaseAll.
	private RecyclerView.Adapter wrappedAdapter;
	private RecyclerViewDragDropManager dragDropManager;
	private RecyclerViewSwipeManager swipeManager;
	private RecyclerViewTouchActionGuardManager touchGuardManager;
	private ActionModeController actionMode;
	// The one loader id used by initLoader, reloadTracks and setSortOrder, so a restart replaces
	// the current load instead of adding a second loader.
	private int loaderId = 0;
    // The inner, unwrapped adapter. onCreate sets it and onDestroy nulls it, which is why most
    // handlers check it for null first.
    TrackAdapter trackAdapter;
    // Null when no id was passed. onCreateLoader reads -1 as all tracks and -2 as recent tracks;
    // other values are used as the playlist id in member queries and deletes.
    Long playlistId;
    // Registered at the end of onCreate and unregistered in onDestroy, so the two calls stay
    // paired.
    private BroadcastReceiver playlistReceiver;

    @Override
    public void onLoadFinished(Loader loader, final Object list) {
   	 int size = 0;
	 if(list!=null){
		   size = ((List<Song>)list).size();
	 }
	 updateTitle(size);
		
		final TextView emptyView = (TextView)findViewById(R.id.empty);
		  AppCompatButton btnDel = (AppCompatButton) findViewById(R.id.btn_delete);
		  AppCompatButton btnAdd = (AppCompatButton) findViewById(R.id.btn_add_tracks);
       if (list != null && !((List<Song>)list).isEmpty()) {
      	 emptyView.setVisibility(View.GONE);
      	 btnDel.setVisibility(View.GONE);
      	 btnAdd.setVisibility(View.GONE);
           // While the adapter made in onCreate exists, the new list is swapped into it, so the
           // drag-drop and swipe wrappers already on the RecyclerView stay in place.
           if (trackAdapter == null) {
               trackAdapter = new TrackAdapter(this, ((List<Song>)list), this);
               wrapAdapter(trackAdapter);
               recyclerView.setAdapter(wrappedAdapter);
           } else {
               trackAdapter.setTracks(((List<Song>)list));
           }
       } else {
           // A null or empty result empties the adapter. It then
           // shows the empty text and the delete-playlist and add-tracks buttons, which the
           // non-empty path hides again.
           trackAdapter.clearTracks();
        	emptyView.setText(getString(R.string.no_tracks_found));
        	emptyView.setTextColor(ThemeProvider.getInstance().getAccentColor());
        	emptyView.setVisibility(View.VISIBLE);
        	
        	// Both buttons are tinted with the theme's accent colour on every empty result,
        	// matching the empty text above.
        	btnDel.setSupportBackgroundTintList(ColorStateList.valueOf(ThemeProvider.getInstance().getAccentColor()));
        	btnAdd.setSupportBackgroundTintList(ColorStateList.valueOf(ThemeProvider.getInstance().getAccentColor()));
        	btnAdd.setVisibility(View.VISIBLE);
         	btnDel.setVisibility(View.VISIBLE);
         	// Both buttons route to onClick, which tells them apart by view id.
         	btnAdd.setOnClickListener(this);
         	btnDel.setOnClickListener(this);
       }
   }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressLint({ "InlinedApi", "NewApi" })
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Layout, toolbar and theme come first. The list setup after them looks views up by id,
        // and the loader and receiver start only once the adapter is attached.
        super.onCreate(savedInstanceState);
        // The layout must be set before setupToolbar and any findViewById call.
        if (isDarkTheme()) {
			setContentView(R.layout.activity_browse_playlist_dark);
		} else {
			setContentView(R.layout.activity_browse_playlist);
		}
		setupToolbar();
        ThemeHelper.applyTheme(this, getSupportActionBar(), findViewById(R.id.background));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        initSlidingPanel();

		this.recyclerView = (RecyclerView) findViewById(R.id.recyclerview_items);
		final RecyclerView rv = this.recyclerView;

		// While an item animation runs, vertical scrolling is intercepted, so a swipe-dismiss
		// animation is not cut short by a scroll.
		this.touchGuardManager = new RecyclerViewTouchActionGuardManager();
		this.touchGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
		this.touchGuardManager.setEnabled(true);

		this.dragDropManager = new RecyclerViewDragDropManager();

		// This nine-patch is drawn as the shadow under a row while it is being dragged.
		NinePatchDrawable drawable = (NinePatchDrawable) ContextCompat.getDrawable(this,
				R.drawable.material_shadow_z3);
		this.dragDropManager.setDraggingItemShadowDrawable(drawable);

		this.swipeManager = new RecyclerViewSwipeManager();

		// The adapter starts empty. onLoadFinished fills it through setTracks once the loader
		// delivers.
		final TrackAdapter myItemAdapter = new TrackAdapter(this, new ArrayList<Song>(), this);
		myItemAdapter.setTrackListener(new TrackAdapter.TrackAdapterListener() {

			@Override
			public final void onItemDeleted(final int position) {
				deleteTrackAt(position);

			}

			@Override
			public final void onItemSwiped(final int position) {
				dismissTrackAt(position);

			}

			@Override
			public final void onItemClicked(View view) {
				onItemClick(view);

			}

			// Called by the drag-drop path. The adapter is reordered first, then the stored
			// playlist. Its positions count every member in play order, whatever order the list
			// shows and whichever songs it leaves out, so the dragged member takes the place of
			// the song it was dropped on, which the move shifted one row toward fromPosition.
			@Override
			public final void onItemMoved(Song item,final int fromPosition,final int toPosition) {
				trackAdapter.moveTrack(item,fromPosition,toPosition);
				// A drop back on the same row changes nothing, so the stored playlist is left
				// alone.
				if (fromPosition != toPosition) {
					// Example: a drag from row 2 to row 5 leaves the song that was at 5 on row 4,
					// so the target is getTrack(4). A drag from 5 to 2 leaves the old row 2 on row
					// 3.
					Song target = trackAdapter.getTrack(toPosition + (fromPosition < toPosition ? -1 : 1));
					MediaStore.Audio.Playlists.Members.moveItem(getContentResolver(), playlistId,
							playOrderPosition(item), playOrderPosition(target));
				}
			}
		});
		this.trackAdapter = myItemAdapter;

		wrapAdapter(myItemAdapter);

		// With change animations off, notifyItemChanged from selecting a row redraws it in place
		// instead of cross-fading.
		final GeneralItemAnimator animator = new SwipeDismissItemAnimator();

		animator.setSupportsChangeAnimations(false);

		rv.setLayoutManager(new LinearLayoutManager(this));
		rv.setAdapter(this.wrappedAdapter);
		rv.setItemAnimator(animator);

		// On devices where isLollipop is false, item shadows come from a nine-patch decoration
		// instead.
		if (!DeviceUtils.isLollipop()) {
			rv.addItemDecoration(new ItemShadowDecorator((NinePatchDrawable) ContextCompat
					.getDrawable(this, R.drawable.material_shadow_z1)));
		}
		rv.addItemDecoration(new SimpleListDividerDecorator(ContextCompat.getDrawable(this,
				R.drawable.list_divider), true));

		// The touch guard is attached first, then swipe, then drag-drop, following the
		// advrecyclerview priority of guard over swipe over drag.
		this.touchGuardManager.attachRecyclerView(rv);
		this.swipeManager.attachRecyclerView(rv);
		this.dragDropManager.attachRecyclerView(rv);
		
		initViews();
		 // Cover loading in the adapter pauses while the list scrolls and resumes when it stops.
		 // The null checks cover scroll events after onDestroy.
		 recyclerView.addOnScrollListener(new ScrollStateListener() {	
		     	
		     	@Override
		     	public final void onScrollStart() {
		     	if(trackAdapter!=null){
		     	trackAdapter.pauseImageLoading();
		     	}
		     
		     }
		     @Override
		     public final void onScrollStop() {
		     if(trackAdapter!=null){
		     trackAdapter.resumeImageLoading();
		     	}
		     
		     }
		   	});

        final Intent intent = getIntent();

        // -3 is returned when the intent has no playlist_id extra, which the next line turns into
        // null.
        final long playlistId = intent.getLongExtra("playlist_id", -3);

        // Ids below -2 mean no playlist was passed
        this.playlistId = playlistId < -2 ? null : playlistId;
        // initLoader hands back an existing loader with this id and its last result, if there is
        // one, instead of loading again.
        getSupportLoaderManager().initLoader(loaderId, null, this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		playlistReceiver = new PlaylistReceiver();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("Main1.UPDATE_PLAYLIST_TRACK");
		iFilter.addAction("MusicService.REFRESH");
		iFilter.addAction("MusicService.META_CHANGED");
		registerReceiver(playlistReceiver, iFilter);
    }

    // Replaces wrappedAdapter each time. Drag-drop wraps first and swipe wraps its result, and the
    // caller must then set the result on the RecyclerView itself.
    private void wrapAdapter(TrackAdapter adapter) {
		this.wrappedAdapter = this.dragDropManager.createWrappedAdapter(adapter);

		this.wrappedAdapter = this.swipeManager.createWrappedAdapter(this.wrappedAdapter);

	}

	// Maps the tapped row view to its adapter position. getChildAdapterPosition gives -1 for a
	// view that is not bound, for example during removal, and such taps are ignored.
	protected final void onItemClick(final View v) {
		if (trackAdapter != null) {
			final int adapterPosition = this.recyclerView.getChildAdapterPosition(v);
			if (adapterPosition >= 0) {
				playOrExpand(adapterPosition, trackAdapter.getTracks(), trackAdapter.getTrackId(adapterPosition));
			}
		}
	}

    // Sets the title only for a non-null playlistId and returns whether it did. For a playlist
    // named "Road Trip" and a size of 3, the title reads "Road Trip - 3 songs"; a size of 1 uses
    // the singular string.
    private boolean updateTitle(final int listSize) {
        if (playlistId != null) {
            final String name = getIntent().getStringExtra("playlist");
            final String songCount = String.format("%d %s", listSize,
            		listSize == 1 ?
                            getString(R.string.song) :
                            getString(R.string.songs));

            getSupportActionBar().setTitle(name + " - " + songCount);
            return true;
        } else {
            return false;
        }
    }

    @Override
	public void onDestroy() {

		// The managers are released and the RecyclerView is detached before releaseAll runs on the
		// wrapper chain. Each field is then nulled so late callbacks see null.
		if (this.dragDropManager != null) {
			this.dragDropManager.release();
			this.dragDropManager = null;
		}

		if (this.swipeManager != null) {
			this.swipeManager.release();
			this.swipeManager = null;
		}

		if (this.touchGuardManager != null) {
			this.touchGuardManager.release();
			this.touchGuardManager = null;
		}

		if (this.recyclerView != null) {
			this.recyclerView.setItemAnimator(null);
			this.recyclerView.setAdapter(null);
			this.recyclerView = null;
		}

		if (this.wrappedAdapter != null) {
			WrapperAdapterUtils.releaseAll(this.wrappedAdapter);
			this.wrappedAdapter = null;
		}
		this.trackAdapter = null;
		// Pairs with registerReceiver in onCreate. It must run before super.onDestroy finishes the
		// teardown.
		unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.add_song, menu);
        inflater.inflate(R.menu.song_sort_by, menu);
        inflater.inflate(R.menu.playlist_fragment_menu2, menu);
        inflater.inflate(R.menu.remove_duplicate, menu);
        menu.findItem(R.id.action_search);
  
        return true;
    }

    @Override
	public void onBackPressed() {

		// Check if we need to handle the BackKey ourselves, i.e. if the
		// sliding-uppanel exists
		// in this view and it is expanded or anchored the back button is to be
		// handled by the
		// panel so collapse it instead of performing the default action

		if (slidingPanel != null
				&& (slidingPanel.isPanelExpanded() || slidingPanel.isPanelAnchored()))
			slidingPanel.collapsePanel();
		else
			super.onBackPressed();
	}

    @Override
    public Loader<List<Song>> onCreateLoader(final int id, final Bundle args) {
        final Loader<List<Song>> loader;
        if (playlistId != null && playlistId == -1) {

            loader = new AllTracksLoader(this);
        } else if (playlistId != null && playlistId == -2) {

            loader = new RecentTracksLoader(this);
        } else {
            loader = new AlbumLoader(this,null, null, playlistId, null, null, null);
        }
        return loader;
    }

    @Override
    public final boolean startSelection(final int position) {
   
		boolean ret = true;

		if (this.trackAdapter == null)

			ret = false;

		else {

			final Song item = this.trackAdapter.getTrack(position);
			item.setSelected(true);
			this.trackAdapter.notifyItemChanged(position);

			if (this.actionMode == null)

				this.actionMode = new ActionModeController(new ActionModeController.Callback() {

					@Override
					public final boolean onActionItemClicked(final MenuItem item) {
						boolean ret = false;
						switch (item.getItemId()) {
						// The menu item ids are the string resource ids of their titles, matching
						// the ids used in showItemMenu.
						case R.string.select_all:

							ret = true;
							PlaylistTrackActivity.this.trackAdapter.selectAll();
							
							if (PlaylistTrackActivity.this.actionMode != null) {
								// After selectAll, the shown count is the adapter's total item
								// count.
								PlaylistTrackActivity.this.actionMode.setSelectedCount(PlaylistTrackActivity.this,
										PlaylistTrackActivity.this.trackAdapter.getItemCount());
							}
							break;

						case R.string.add_to_blacklist:

							ret = true;
							break;

						case R.string.add_to_playlist:

							ret = true;
							addToPlaylist(trackAdapter.getSelectedTracks());
							if (PlaylistTrackActivity.this.actionMode!= null) {
								PlaylistTrackActivity.this.actionMode.finish();
							}
							break;

						case R.string.delete:

							ret = true;
							
							if (PlaylistTrackActivity.this.trackAdapter != null) {
								
								deleteSelected(PlaylistTrackActivity.this.trackAdapter.getSelectedCount(), PlaylistTrackActivity.this.trackAdapter.getTracks());
							}
							
							if (PlaylistTrackActivity.this.actionMode != null) {

								PlaylistTrackActivity.this.actionMode.finish();
							}

							break;

						case R.string.play_next:

							ret = true;
							
							if (PlaylistTrackActivity.this.trackAdapter != null) {
								
								// Uses the same action and position pair as the play-next item in
								// the row popup and the options menu. Add to queue below uses 2, 2
								// in all three places.
								playSongs(PlaylistTrackActivity.this.trackAdapter.getSelectedCount(), PlaylistTrackActivity.this.trackAdapter.getSelectedTracks(), 1, 1);
							}
							if (PlaylistTrackActivity.this.actionMode != null) {
								PlaylistTrackActivity.this.actionMode.finish();

							}
							
							break;

						case R.string.add_to_queue:

							ret = true;

							if (PlaylistTrackActivity.this.trackAdapter != null) {

								playSongs(PlaylistTrackActivity.this.trackAdapter.getSelectedCount(), PlaylistTrackActivity.this.trackAdapter.getSelectedTracks(), 2, 2);
							}
							if (PlaylistTrackActivity.this.actionMode != null) {
								PlaylistTrackActivity.this.actionMode.finish();

							}
							break;

						}

						return ret;
					}

					@Override
					public final void onDestroyActionMode() {

						if (PlaylistTrackActivity.this.trackAdapter != null) {

							PlaylistTrackActivity.this.trackAdapter.clearSelection();
						}
						PlaylistTrackActivity.this.actionMode = null;
					}
				});

			// Runs for every new selection, so the action mode shows the adapter's selected count
			// after this row is added.
			this.actionMode.setSelectedCount(this, this.trackAdapter.getSelectedCount());

		}

		return ret;

    }

    // Passes every loaded track, selected or not, to addToPlaylist. Nothing happens before the
    // adapter exists.
    private void addAllToPlaylist() {
    	if(trackAdapter!=null){
    		addToPlaylist(trackAdapter.getTracks());
    	}
	}

    // Always starts at position 0. Callers pass 0 for the play items and 3 for shuffle_all and the
    // play button.
    private static void playTracks(final List<Song> data,int action) {
        // If getSongIds returns null, nothing is played.
        final long[] songIds = MediaStoreUtils.getSongIds(data);
        if(songIds!=null){
        	PlaybackController.play(songIds, action, 0);
        	
        }
    }

    // Same as playTracks, except that the caller chooses the start position as well as the action.
    private static void enqueueTracks(final List<Song> data, int action,int position) {
    	final long[] songIds = MediaStoreUtils.getSongIds(data);
        if(songIds!=null){
        	PlaybackController.play(songIds, action, position);
        	
        }
    }

    public final void deleteTrackAt(final int position) {
     
    	// The song is read before removeTrack, because removing the row shifts the later
    	// positions.
    	Song song = trackAdapter.getTrack(position);
		trackAdapter.removeTrack(position);
		final Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external",playlistId);
		// The delete matches the row's own member _id, so other entries of this track stay.
		getContentResolver().delete(membersUri, "audio_id=" + song.getId() + " AND _id=?",
				new String[]{String.valueOf(song.getMemberId())});
		// The stored row is deleted first, then the playlists are refreshed. The title count comes
		// from the adapter after removal, so removing one of 4 songs shows 3.
		PlaylistDialogUtils.refreshPlaylists(this);
		updateTitle(trackAdapter.getItemCount());
	}

    // Reached from a swipe instead of the delete callback, and takes the same steps as
    // deleteTrackAt: the adapter row, then the member row, then a refresh and the title.
    public final void dismissTrackAt(final int position) {

    	Song song = trackAdapter.getTrack(position);
		trackAdapter.removeTrack(position);
		final Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external",playlistId);
		getContentResolver().delete(membersUri, "audio_id=" + song.getId() + " AND _id=?",
				new String[]{String.valueOf(song.getMemberId())});
		PlaylistDialogUtils.refreshPlaylists(this);
		updateTitle(trackAdapter.getItemCount());
	}

	/** The member's position among all the stored playlist's members in play order. */
	private int playOrderPosition(Song song) {
		// Walks every member row in DEFAULT_SORT_ORDER and counts rows until the member _id
		// matches. For example, a match on the third row gives 2. If the member is no longer in
		// the playlist, it returns -1.
		Cursor c = getContentResolver().query(
				MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
				new String[]{MediaStore.Audio.Playlists.Members._ID}, null, null,
				MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER);
		try {
			for (int i = 0; c.moveToNext(); i++) {
				if (c.getLong(0) == song.getMemberId()) {
					return i;
				}
			}
		} finally {
			// Closed in finally, so the cursor is released on a match, when the rows run out, or
			// when an exception is thrown.
			c.close();
		}
		return -1;
	}

	@Override
	protected void onResume() {
	
		super.onResume();
		updateNowPlayingInfo();

	}

    public final void reloadTracks() {
        // Discards the current load and runs the loader again, so the list picks up store changes
        // and the saved sort order.
        getSupportLoaderManager().restartLoader(loaderId, null, this);
    }

    @Override
	protected void onPause() {

		// Ends any drag in progress so it does not carry on while the activity is in the
		// background.
		this.dragDropManager.cancelDrag();

		super.onPause();
	}

    @Override
    public final void showItemMenu(View v, final Song song,final int position) {
        final PopupMenu popupMenu = new PopupMenu(this, v);
        Menu menu = popupMenu.getMenu();
        
        // Every item is in group 0 with order 1, so the popup lists them in the order they are
        // added here.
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
				
        	// The click listener is attached only when showPopup returns true. Every handled
        	// item returns false.
        	if(DialogUtils.showPopup(this, popupMenu)){
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
               
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					 switch (item.getItemId()) {

					   case R.string.play:
                                playSong(song);
                            break;

                        case R.string.play_next:
                                enqueueSong(song, 1, 1);
                            break;

                        case R.string.add_to_queue:
                                enqueueSong(song, 2, 2);
                            break;

                        case R.string.add_to_playlist:
                            PlaylistDialogUtils.show(PlaylistTrackActivity.this, song.getId());
                            break;

                        case R.string.share:
                            shareSong(song);
                            break;
                            
                        case R.string.add_to_blacklist:
                        	AppPreferences.getInstance(PlaylistTrackActivity.this);
                    		AppPreferences.addToBlacklist(song, PlaylistTrackActivity.this,"paid".equalsIgnoreCase("pluto"));
                    		trackAdapter.removeTrack(position);
                    		break;
                    		
                        case R.string.delete:
                          deleteSong(song);
                            break;

                        case R.string.details:
                            showDetails(song);
                               break;
                        
                        case R.string.go_album:
                        
                        	goToAlbum(song);
                            break;
                        case R.string.go_artist:
                        	
                        	goToArtist(song);
                        	
                        	break;
                        case R.string.ringtone:
                        	
                        	setAsRingtone(PlaylistTrackActivity.this, song);
                        	
                        	break;
                        	
                        case  R.string.action_search:
                        	searchSong(song);
                        	
                            break;

                        default:
                            break;
                    }
					return false;
				}
                
            });
        	
		}

    }

    @Override
    public final void onItemDismissed(final int position) {

	}

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
    	
        // Before the adapter exists or after onDestroy, every item, home included, is reported as
        // handled without doing anything.
        if (trackAdapter ==null) {
        	return true;
        }
      
        switch (item.getItemId()) {
        	case android.R.id.home:
        		finish();
        		return true;
            case R.id.play:
                playTracks(trackAdapter.getTracks(), 0);
                return true;

            case R.id.play_next:
                enqueueTracks(trackAdapter.getTracks(), 1, 1);
                return true;

            case R.id.add_to_queue:
                enqueueTracks(trackAdapter.getTracks(), 2, 2);
                return true;

            case R.id.add_to_playlist:
                addAllToPlaylist();
                return true;
            case R.id.menu_add_song:
            	openAddTracks();
                return true;
            case R.id.shuffle_all:
                playTracks(trackAdapter.getTracks(), 3);
                return true;
            // Each sort item saves a MediaStore column sort clause through setSortOrder, which
            // also reloads the list.
            case R.id.menu_sort_by_az:
                setSortOrder("title_key");
                return true;
            case R.id.menu_sort_by_za:
                setSortOrder("title_key DESC");
                return true;
            case R.id.menu_sort_by_duration:
                setSortOrder("duration DESC");
                return true;
            case R.id.menu_sort_by_filename:
                setSortOrder("_data");
                return true;
            case R.id.menu_sort_by_year:
                setSortOrder("year DESC");
                return true;
            case R.id.menu_sort_by_artist:
                setSortOrder("artist");
                return true;
                
            case R.id.menu_sort_by_artist_za:
                setSortOrder("artist DESC");
                return true;
             case R.id.menu_sort_by_album:
                    setSortOrder("album");
                    return true;
             case R.id.playall:
                	playAll();
                    return true;         
             case R.id.remove_duplicate:
            	 // Runs the duplicate sweep off the main thread and shows the result in
            	 // onPostExecute. Example: member rows with audio ids 7, 9, 7, 7 keep the first 7
            	 // and the 9, delete two rows, and the toast reports 2.
            	 new AsyncTask<Object, String, Object>() {
        			@SuppressLint("UseSparseArrays")
					@Override
        			protected Object doInBackground(Object... voids) {
        				Integer count = 0;
        				Context context = PlaylistTrackActivity.this;
        				Long playlistId = PlaylistTrackActivity.this.playlistId;
        				String[] mCursorCols = new String[] { "audio_id", "_id" };
        				Uri uri = MediaStore.Audio.Playlists.Members
        						.getContentUri("external", playlistId);
        				ContentResolver resolver = context.getContentResolver();
        				// A null sort order leaves the row order to the provider, so the row kept
        				// for each track is whichever of its rows comes first here.
        				Cursor cursor = resolver.query(uri, mCursorCols, null,
        						null, null);

        				if (cursor == null) {
        					Log.e("count", " " + 0);
        				} else {
        					// Only the keys matter, as a set of audio ids already seen; the stored
        					// value is always 1.
        					Map<Long, Integer> map = new HashMap<Long, Integer>();
        					while (cursor.moveToNext()) {
        						long audioId = cursor.getLong(cursor
        								.getColumnIndex("audio_id"));
        						// Keep the first entry of each track, delete later duplicates
        						if (map.containsKey(audioId)) {
        							// The delete matches one member _id, so only this duplicate
        							// row goes. The count adds up the rows each delete reports.
        							count += resolver
        									.delete(uri,
        											android.provider.MediaStore.Audio.Playlists.Members._ID
        													+ " = ? ",
        											new String[] { Long
        													.toString((cursor
        															.getLong(cursor
        																	.getColumnIndex(android.provider.MediaStore.Audio.Playlists.Members._ID)))) });
        						} else {
        							map.put(audioId, 1);
        						}

        					}
        					cursor.close();
        					Log.e("count", " " + count);
        				}
        				return count;
        			}

        			@Override
        			protected void onPostExecute(final Object result) {
        				super.onPostExecute(result);
        				ToastUtils.show(
        						PlaylistTrackActivity.this,
        						getString(R.string.dup_removed,
        								(Integer) result), Toast.LENGTH_LONG);
        				// This action matches the one PlaylistReceiver handles, so the list
        				// reloads after the sweep.
        				Intent intent = new Intent("Main1.UPDATE_PLAYLIST_TRACK");
        				sendBroadcast(intent);
        				PlaylistDialogUtils.refreshPlaylists(PlaylistTrackActivity.this);
        			}
        		}.execute();
                return true;
            case R.id.menu_sort_by_default:
                // play_order restores the playlist's own stored order, which is the order a
                // drag-drop move changes.
                setSortOrder("play_order");
                return true;
                
            case R.id.menu_sort_by_album_za:
                setSortOrder("album DESC");
                return true;

            default:
            	return super.onOptionsItemSelected(item);
                
        }
    }

    @SuppressLint("DefaultLocale")
	@Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.btn_delete:
    		DialogUtils.showDialog(this, PlaylistDialogUtils
				.createDeleteDialog(this, playlistId.longValue(), getIntent().getStringExtra(
						"playlist"), new PlaylistDialogUtils.OnConfirmListener() {

					@Override
					public final void onConfirm() {
					finish();
					}
				}));
    		break;
    	case R.id.btn_add_tracks:
    		openAddTracks();
    		break; 
        
            default:
                // Any other view id goes to the superclass handler.
                super.onClick(v);
        }

    }
    
    private void openAddTracks() {
    	// The add-tracks screen receives this playlist's id under the same playlist_id key this
    	// activity reads.
    	final Intent intent = new Intent(this,
				AddTracksToPlaylistActivity.class)
				.putExtra("playlist_id", playlistId);
		ActivityLauncher.start(this, intent, R.string.no_app_found);

	}
    
    // Handles the play, option and albumart views. The play view shuffles with action 3, while
    // albumart plays in order with action 0.
    public void onclick(final View v) {
    	switch (v.getId()) {
		case R.id.play:
		
			if (trackAdapter != null) {
					playTracks(trackAdapter.getTracks(), 3);
			}
			
			break;
		case R.id.option:
			
			final PopupMenu popup = new PopupMenu(this, v);
			popup.inflate(R.menu.activity_popup_menu);
			popup.show();
			// The listener is set after show, which still catches item clicks because no click can
			// happen before this method returns.
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(final MenuItem item) {
					switch (item.getItemId()) {
	                    case R.id.play:
	                    	if(trackAdapter!=null){
   	                     playTracks(trackAdapter.getTracks(), 0);
	                    	}
	                        break;

	                    case R.id.play_next:
	                    	if(trackAdapter!=null){
	                        enqueueTracks(trackAdapter.getTracks(), 1, 1);
	                    	}
	                        break;

	                    case R.id.add_to_queue:
	                    	if(trackAdapter!=null){
	                        enqueueTracks(trackAdapter.getTracks(), 2, 2);
	                    	}
	                        break;

	                    case R.id.add_to_playlist:
	                    	if(trackAdapter!=null){
	                        PlaylistDialogUtils.show(PlaylistTrackActivity.this, MediaStoreUtils.getSongIds(trackAdapter.getTracks()));
	                    	}
	                        break;

	                    default:
	                        Log.e("BrowseActivity", "Unknown menu item pressed");
	                        break;
	                }
					// Every item returns false, including the ones handled above.
					return false;
				}
            });
         
			break;
			
		case R.id.albumart:
				if(trackAdapter!=null){
					playTracks(trackAdapter.getTracks(), 0);
					}
                break;
				
		default:
			
			break;
		}
	}

    // Saves the clause under playlist_song_sort_order, then restarts the loader so the list is
    // reloaded.
    private void setSortOrder(final String sortOrder) {
         AppPreferences.getInstance(this).putString("playlist_song_sort_order", sortOrder);
        getSupportLoaderManager().restartLoader(loaderId, null, this);
    }

	// Both playlist update and refresh broadcasts restart the loader. A metadata change only
	// re-marks the playing song, and the command and id extras are read only for the log.
	private final class PlaylistReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final String command = intent.getStringExtra("command");
			final long id = intent.getLongExtra("id", -1);
			Log.d("A", "Received intent for action " + intent.getAction() + " for id: " + id);

			if ("Main1.UPDATE_PLAYLIST_TRACK".equals(action)) {
				reloadTracks();
			} else if ("MusicService.REFRESH".equals(action)) {
				reloadTracks();
			}else if ("MusicService.META_CHANGED".equalsIgnoreCase(action)) {
				// Skipped once onDestroy has nulled the adapter.
				if(trackAdapter!=null)
				trackAdapter.highlightNowPlaying(PlaylistTrackActivity.this, recyclerView);
			}
		}
	}

}
