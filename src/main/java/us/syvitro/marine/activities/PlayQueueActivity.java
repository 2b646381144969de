/*
 * Drives the music player screen: a sliding panel whose collapsed part is a mini player and whose
 * expanded part holds an album art pager, transport buttons, progress and volume bars, lyrics, a
 * rating bar and a reorderable, swipeable play queue list. onCreate binds to the playback service,
 * and onServiceConnected fills the views and starts a progress refresh loop that reschedules
 * itself through UiHandler. After that, broadcasts handled by MusicReceiver and shared preference
 * changes keep the views current. Queue data comes from a loader and is pushed into both the list
 * adapter and the pager adapter. Moves and removals are applied to the service queue, the list and
 * the pager at the same index, so all three stay aligned. Many handlers return early while the
 * service field is null.
 */
package us.syvitro.marine.activities;

import compat.PackageCompat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crash.reporting.CrashReporter;
import com.gc.materialdesign.views.Slider;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import us.apps.Views.RepeatingImageButton;
import us.syvitro.AppRater;
import us.syvitro.interfaces.ItemChangeListener;
import us.syvitro.model.Song;
import us.syvitro.l.GestureAdapter;
import us.syvitro.liquidpro.R;
import us.syvitro.utils.AppPreferences;
import us.syvitro.utils.ArtworkKeys;
import us.syvitro.utils.DeviceUtils;
import us.syvitro.utils.DialogUtils;
import us.syvitro.utils.DisplayUtils;
import us.syvitro.utils.FormatUtils;
import us.syvitro.utils.FragmentHelper;
import us.syvitro.utils.MediaStoreUtils;
import us.syvitro.utils.ThemeProvider;
import us.syvitro.utils.TintUtils;
import us.syvitro.utils.ToastUtils;
import us.syvitro.marine.adapters.AlbumPagerAdapter;
import us.syvitro.marine.adapters.TrackAdapter;
import us.syvitro.marine.dialogs.SleepTimerDialog;
import us.syvitro.marine.d.EqualizerDatabase;
import us.syvitro.marine.e.ArtworkLoader;
import us.syvitro.marine.f.AlbumArtLoader;
import us.syvitro.marine.f.LyricsLoader;
import us.syvitro.marine.f.RatingLoader;
import us.syvitro.marine.f.SongsLoader;
import us.syvitro.marine.fragments.FoldersFragment;
import us.syvitro.marine.fragments.LibraryFragment;
import us.syvitro.marine.fragments.NavigationDrawerFragment;
import us.syvitro.marine.g.AlbumArtResult;
import us.syvitro.marine.g.SongsResult;
import us.syvitro.marine.helpers.ActivityLauncher;
import us.syvitro.marine.helpers.PlaybackController;
import us.syvitro.marine.helpers.PlaybackDefaults;
import us.syvitro.marine.helpers.PlaylistDialogUtils;
import us.syvitro.marine.helpers.ThemeHelper;
import us.syvitro.marine.service.MusicServiceStubs;

/**
 * The activity is the single listener for its pager, buttons, rating bar, seek bars, progress
 * slider, pager adapter and navigation drawer, so handlers such as onClick and onProgressChanged
 * branch on the view id to tell sources apart. Colors are driven by backgroundMode for the
 * expanded view and by miniBackgroundMode for the bottom bar. In both, mode 0 takes colors from
 * the palette of the current artwork.
 */
@SuppressLint("InlinedApi")
public class PlayQueueActivity extends BaseMusicServiceActivity implements ServiceConnection,
        SharedPreferences.OnSharedPreferenceChangeListener,
        ViewPager.OnPageChangeListener,
        View.OnClickListener,
        RatingBar.OnRatingBarChangeListener,
        SeekBar.OnSeekBarChangeListener,
        Slider.d,
        AlbumPagerAdapter.Listener,
        NavigationDrawerFragment.Callbacks {

    /**
     * The unwrapped TrackAdapter. A row's adapter position is used directly as the index into the
     * service queue, so the list must stay in the same order as that queue. It is set to null in
     * onDestroy, which is why callers check it first.
     */
    TrackAdapter queueAdapter;
    private Drawable defaultArtwork;
    /**
     * The adapter actually set on the recycler view: the track adapter wrapped first for drag and
     * drop and then for swipe. onDestroy releases the whole wrapper chain through
     * WrapperAdapterUtils.
     */
    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerViewDragDropManager dragDropManager;
    private RecyclerViewSwipeManager swipeManager;
    private RecyclerViewTouchActionGuardManager touchGuardManager;
    /**
     * Created in onCreate before the service connects. Message 1 on it drives the progress refresh
     * loop, and onDestroy removes that message so the loop stops.
     */
    private UiHandler uiHandler;
    // navigation drawer
    protected NavigationDrawerFragment navigationFragment;
    /**
     * Registered in onCreate for the service and volume actions and unregistered in onDestroy. It
     * must not be registered twice or left registered after the activity ends.
     */
    protected BroadcastReceiver musicReceiver;
    protected SlidingUpPanelLayout slidingPanel;
    /**
     * Set to null in onDestroy after its adapter and animator are detached.
     */
    protected RecyclerView queueRecyclerView;
    /**
     * Holds the delta of the last seek sent by a held seek button. A new seek goes out once the
     * delta has grown by more than 250 ms beyond it.
     */
    private long lastSeekDelta;
    /**
     * Besides showing the elapsed time, this view blinks while playback is paused because
     * updateProgress toggles its visibility on every tick.
     */
    TextView currentDurationView;
    private TextView songTitleView;
    private TextView totalDurationView;
    private TextView songCountView;
    private TextView extraInfoView;
    private TextView lyricsView;
    private TextView miniSongTitleView;
    private TextView miniDragTitleView;
    private TextView miniArtistView;
    private ScrollView lyricsScrollView;
    private View queueNotEmptyView;
    private View backgroundView;
    private View headerBackgroundView;
    private View drag1View;
    private View dragView;
    private View ratingContainerView;
    private View headerView;
    private ImageButton repeatButton;
    private ImageButton shuffleButton;
    private ImageButton playButton;
    private ImageButton playlistButton;
    private ImageButton miniPlayButton;
    private TextView currArtistView;
    private ImageView miniArtView;
    private ImageView blurImageView;
    /**
     * True while a finger is on the progress slider or the volume bar. While it is set,
     * updateProgress still updates the text and slider but skips the paused blink and returns the
     * fixed 500 ms delay.
     */
    private boolean userSeeking;
    /**
     * Base position for a seek while a button is held. It is captured when the repeat starts
     * (repcnt 0), and each later seek is computed as this base plus or minus the growing delta. It
     * is shifted by a track's duration whenever the seek crosses into the previous or next track.
     */
    private long seekPosition;
    /**
     * When true, the header keeps its own background and the art pager is laid out below it. When
     * false, the header is transparent and the art can sit behind it.
     */
    private boolean albumArtBelowToolbar;
    private boolean useArtistImage;
    private boolean showSleepTimerItem;
    private boolean showEqItem;
    /**
     * The previous ViewPager scroll state. The initial -1 matches none of the real states, so the
     * first transition cannot set or clear pageChangePending.
     */
    private int lastPageScrollState = -1;
    /**
     * Set when the pager goes from DRAGGING to SETTLING, meaning the user flung it toward a page.
     * It is read on the next IDLE to decide whether to change tracks, and only cleared after that
     * read.
     */
    private boolean pageChangePending;
    /**
     * Progress bar for the current track. Its id is R.id.songProgressBar, so touch seeks arrive
     * through onProgressChanged as well as through c_.
     */
    Slider progressSlider;
    /**
     * Row popup for queue items. The row's adapter position is taken to equal its position in the
     * service queue.
     */
    private ItemChangeListener itemListener = new ItemChangeListener() {
        @Override
        public final void showTrackMenu(View v, final Song song, final int position) {
            // The popup is anchored to the row's view. The item ids reuse the string resource ids,
            // so the click switch below can compare against R.string values.
            PopupMenu popup = new PopupMenu(PlayQueueActivity.this, v);
            popup.getMenu().add(0, R.string.play, 1, R.string.play);
            popup.getMenu().add(0, R.string.add_to_playlist, 1, R.string.add_to_playlist);
            popup.getMenu().add(0, R.string.share, 1, R.string.share);
            popup.getMenu().add(0, R.string.delete, 1, R.string.delete);
            popup.getMenu().add(0, R.string.go_album, 1, R.string.go_album);
            popup.getMenu().add(0, R.string.go_artist, 1, R.string.go_artist);
            popup.getMenu().add(0, R.string.remove, 1, R.string.remove);
            DialogUtils.showPopup(PlayQueueActivity.this, popup);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // A new list is built on every click. Only the add-to-playlist case fills it,
                    // because addToPlaylist takes a list of songs.
                    List<Song> songs = new ArrayList<>();
                    switch (item.getItemId()) {
                        case R.string.add_to_playlist:
                            songs.add(song);
                            addToPlaylist(songs);
                            break;
                        case R.string.play:
                            // The row position is passed as the queue index. This relies on the
                            // list and the service queue having the same order.
                            PlaybackController.setQueuePosition(position);
                            break;
                        case R.string.remove:
                            // removeQueueItem updates the service queue, the list and the pager
                            // together and may stop playback if the list becomes empty.
                            removeQueueItem(position);
                            break;
                        default:
                            // share, delete, go to album and go to artist
                            return new QueueMenuListener(PlayQueueActivity.this, song, position).onMenuItemClick(item);
                    }
                    // Reached only by the three cases handled here. The popup closes either way.
                    return false;
                }
            });
        }

        // Row taps are handled by the TrackAdapter.Callbacks set in initViews, which call
        // playQueueItem, so this stays empty.
        @Override
        public final void onItemClick(int position) {
        }

        @Override
        public final boolean onItemLongClick(int position) {
            // Returning false leaves long presses unconsumed, so the adapter's drag handling can
            // still take them.
            return false;
        }
    };
    /**
     * Rewinds while the previous button is held. howlong is the time the button has been held in
     * milliseconds and repcnt the repeat count. Count 0 records the start position, and later
     * calls compute how far back to go from that fixed start instead of stepping from the last
     * seek.
     */
    private final RepeatingImageButton.RepeatListener prevSeekListener = new RepeatingImageButton.RepeatListener() {
        @Override
        public final void onRepeat(long howlong, int repcnt) {
            if (service != null) {
                // Resetting lastSeekDelta to 0 here ensures the first repeat can pass the 250 ms
                // throttle below.
                if (repcnt == 0) {
                    seekPosition = PlaybackController.getPosition();
                    lastSeekDelta = 0;
                } else {
                    long delta;
                    // The speed rises after five seconds: 10 ms of audio per held ms, then 40. For
                    // example, held 3000 ms gives delta 30000 (30 s back), and held 7000 ms gives
                    // 50000 + 2000 * 40 = 130000.
                    if (howlong < 5000) {
                        delta = howlong * 10;
                    } else {
                        delta = 50000 + (howlong - 5000) * 40;
                    }

                    long newPosition = seekPosition - delta;
                    // Rewinding past the start moves to the previous track and rebases both
                    // positions by the duration read after previous(). For example, seekPosition
                    // 20000 and delta 30000 give -10000. With a 180000 ms track, that becomes
                    // 170000, and seekPosition becomes 200000 so later deltas keep counting from
                    // the same point.
                    if (newPosition < 0) {
                        PlaybackController.previous();

                        long duration = PlaybackController.getDuration();
                        seekPosition += duration;
                        newPosition += duration;
                    }

                    // throttle seeks while the button is held
                    if (delta - lastSeekDelta > 250 || repcnt < 0) {
                        PlaybackController.seek((int) newPosition);
                        lastSeekDelta = delta;
                    }
                    // The time text and slider follow the held seek at once instead of waiting for
                    // the next scheduled tick.
                    updateProgress();
                }
            }
        }
    };
    /**
     * Fast-forwards while the next button is held. It uses the same timing and throttle as
     * prevSeekListener, but adds the delta to the start position.
     */
    private final RepeatingImageButton.RepeatListener nextSeekListener = new RepeatingImageButton.RepeatListener() {
        @Override
        public final void onRepeat(long howlong, int repcnt) {
            if (service != null) {
                if (repcnt == 0) {
                    seekPosition = PlaybackController.getPosition();
                    lastSeekDelta = 0;
                } else {
                    long delta;
                    if (howlong < 5000) {
                        delta = howlong * 10;
                    } else {
                        delta = 50000 + (howlong - 5000) * 40;
                    }

                    long newPosition = seekPosition + delta;
                    // The duration is read before next(), so it belongs to the track being left.
                    // For example, seekPosition 170000, duration 180000 and delta 30000 give
                    // 200000. That is at least 180000, so the code moves to the next track, the
                    // new position becomes 20000 and seekPosition becomes -10000.
                    long duration = PlaybackController.getDuration();
                    if (newPosition >= duration) {
                        PlaybackController.next();

                        seekPosition -= duration;
                        newPosition -= duration;
                    }

                    // throttle seeks while the button is held
                    if (delta - lastSeekDelta > 250 || repcnt < 0) {
                        PlaybackController.seek((int) newPosition);
                        lastSeekDelta = delta;
                    }
                    updateProgress();
                }
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * False when the drawer fragment has not been set up yet, so callers need no null check of
     * their own.
     */
    public boolean isDrawerOpen() {
        return navigationFragment != null && navigationFragment.isOpen();
    }

    // closes the drawer view if it's open
    protected void closeDrawer() {
        // Does nothing before setUpNavigationDrawer has run.
        if (navigationFragment != null)
            navigationFragment.close();
    }

    /**
     * Re-reads the background mode from preferences and applies it. The margin is updated first
     * because it depends on the new mode.
     */
    private void applyBackgroundStyle() {
        backgroundMode = AppPreferences.from(PlayQueueActivity.this).getIntValue("paid");
        updateAlbumArtMargin();
        // Mode 0 only loads art, because its colors come from the artwork palette in applySwatch.
        // Mode 1 loads art and also falls through to set fixed colors. Modes 2, 3 and any other
        // value only set colors.
        switch (backgroundMode) {
            case 0:
                loadAlbumArt();
                break;
            case 1:
                loadAlbumArt();
                // fall through
            default:
                applyBackgroundColors();
                applyTextColors();
        }
    }

    private void applyBackgroundColors() {
        // Mode 0 is a no-op here because applySwatch or applyTintColors colors the header once the
        // artwork result is known. Values other than 0 to 3 change nothing.
        switch (backgroundMode) {
            case 0:
                break;
            case 1:
                headerBackgroundView.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent_little));
                headerView.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
                break;
            case 2:
                ThemeHelper.applyBackground(PlayQueueActivity.this, headerBackgroundView, ThemeProvider.get().getPrimaryColor());
                applyHeaderBackground(headerView);
                break;
            case 3:
                headerBackgroundView.setBackgroundColor(ContextCompat.getColor(this, isDarkTheme() ? R.color.black : R.color.white));
                applyHeaderBackground(headerView);
                break;
        }
    }

    private void applyTextColors() {
        // Mode 1 and mode 3 use the theme accent color and mode 2 uses white. Mode 0 is left to
        // the palette code.
        switch (backgroundMode) {
            case 0:
                break;
            case 1:
                setTextColors(ThemeProvider.get().getAccentColor(), currentDurationView, totalDurationView,
                        extraInfoView, songTitleView, currArtistView, miniDragTitleView, songCountView);
                break;
            case 2:
                setTextColors(ContextCompat.getColor(this, R.color.material_white), currentDurationView, totalDurationView,
                        extraInfoView, songTitleView, currArtistView, miniDragTitleView, songCountView);
                break;
            case 3:
                setTextColors(ThemeProvider.get().getAccentColor(), currentDurationView, totalDurationView, extraInfoView,
                        songTitleView, currArtistView, miniDragTitleView, songCountView);
                break;
        }
    }

    /**
     * Gives every view passed in the same color. Passing no views does nothing.
     */
    private static void setTextColors(int textColor, TextView... textViews) {
        for (TextView view : textViews) {
            view.setTextColor(textColor);
        }
    }

    /**
     * Adds a 20 dp margin on all sides of the art pager only when the mode is 1 and the
     * margin_album_art preference is on (default true). Otherwise the margin is reset to 0.
     */
    private void updateAlbumArtMargin() {
        int albumArtMargin = 0;
        if (backgroundMode == 1 && AppPreferences.from(PlayQueueActivity.this).getBoolean("margin_album_art", true)) {
            DisplayUtils.getInstance();
            albumArtMargin = (int) DisplayUtils.dpToPx(PlayQueueActivity.this, 20.0F);
        }
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) artPager.getLayoutParams();
        layoutParams.setMargins(
                albumArtMargin,
                albumArtMargin,
                albumArtMargin,
                albumArtMargin);

        // keep album art below toolbar
        if (albumArtBelowToolbar || albumArtMargin > 0) {
            layoutParams.addRule(RelativeLayout.BELOW, R.id.ll_header);
        } else {
            // removeRule needs API 17. On older versions, adding BELOW with anchor 0 clears the
            // rule instead.
            if (DeviceUtils.isJellyBeanMr1()) {
                layoutParams.removeRule(RelativeLayout.BELOW);
            } else {
                layoutParams.addRule(RelativeLayout.BELOW, 0);
            }
        }
        // Changing layout params does not relayout by itself, so a new layout pass is requested.
        artPager.requestLayout();
    }

    /**
     * Looks up the MediaStore artist id by exact name. It returns the _id of the first matching
     * row, or 0 when the query returns null or no rows. The cursor is always closed when it is not
     * null.
     */
    public static long lookupArtistId(Activity activity, String artistName) {
        Cursor cursor = activity.getContentResolver().query(
                MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{"_id"},
                "artist = ?",
                new String[]{artistName},
                null);

        long artistID = 0;

        if (cursor != null) {
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                artistID = cursor.getLong(cursor.getColumnIndex("_id"));
            }
            cursor.close();
        }

        return artistID;
    }

    private void loadAlbumArt() {
        // The artwork key is built from the artist when useArtistImage is set and from the album
        // otherwise. All values are read from the service at call time.
        final String url = useArtistImage ? ArtworkKeys.forArtist(PlaybackController.getArtistId(),
                PlaybackController.getArtistName())
                : ArtworkKeys.forAlbum(AppPreferences.from(this).getArtworkSource(), PlaybackController.getAlbumId(),
                PlaybackController.getArtistName(), PlaybackController.getAlbumName(), PlaybackController.getFilePath(),
                PlaybackController.getTrackUri());

        // Moves the pager to the current queue index without firing the page listener, so loading
        // art never changes the track.
        updateQueuePositionAt(PlaybackController.getQueuePosition());
        ArtworkLoader
                .with(PlayQueueActivity.this)
                .load(miniArtView, url, new ArtworkLoader.Callback() {
                    @Override
                    public final void onArtworkLoaded(final Bitmap art, Palette.Swatch swatch) {
                        // Success path: the mini art shows the bitmap, and applySwatch colors the
                        // UI from the palette swatch, which may be null.
                        miniArtView.setImageBitmap(art);
                        applySwatch(swatch, art);
                        // update nav drawer
                        if (navigationFragment != null) {
                            String artist = PlaybackController.getArtistName();
                            // The drawer header gets the other kind of key: the album key when the
                            // player uses artist images, and the artist key otherwise.
                            String artURI = !useArtistImage ? ArtworkKeys.forArtist(PlaybackController.getArtistId(),
                                    PlaybackController.getArtistName())
                                    : ArtworkKeys.forAlbum(AppPreferences.from(PlayQueueActivity.this).getArtworkSource(),
                                    PlaybackController.getAlbumId(), PlaybackController.getArtistName(),
                                    PlaybackController.getAlbumName(), PlaybackController.getFilePath(),
                                    PlaybackController.getTrackUri());
                            String name = PlaybackController.getTrackName();
                            navigationFragment.updateHeader(art,
                                    artURI, name, artist, useArtistImage);
                        }
                    }

                    @Override
                    public final void onArtworkFailed() {
                        // On failure, the drawer header keeps its text, built with the artist key,
                        // but receives no bitmap.
                        if (navigationFragment != null) {
                            String artist = PlaybackController.getArtistName();
                            String name = PlaybackController.getTrackName();
                            String artURI = ArtworkKeys.forArtist(PlaybackController.getArtistId(), artist);
                            navigationFragment.updateHeaderText(artURI, name, artist);
                        }
                        // With letter placeholders on, the mini art shows a drawable made from the
                        // track name. A NullPointerException from that path is caught and logged,
                        // which leaves the previous image in place.
                        if (ArtworkLoader.with(PlayQueueActivity.this).isLetterPlaceholderEnabled()) {
                            try {
                                ArtworkLoader.with(PlayQueueActivity.this);
                                miniArtView.setImageDrawable(ArtworkLoader.getLetterDrawable(PlaybackController.getTrackName()));
                            } catch (NullPointerException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            miniArtView.setImageDrawable(defaultArtwork);
                        }
                        // The blurred background from an earlier track is hidden so it does not
                        // remain behind a track without art.
                        if (blurImageView.getVisibility() == View.VISIBLE) {
                            blurImageView.setVisibility(View.INVISIBLE);
                        }
                        // Falls back to the theme colors, which only has an effect in background
                        // mode 0.
                        applyTintColors();
                    }

                    @Override
                    public final void onArtworkCleared() {
                        // Fills in a placeholder only when the mini art is empty, so an image
                        // already shown is not replaced.
                        if (miniArtView.getDrawable() == null) {
                            if (ArtworkLoader.with(PlayQueueActivity.this).isLetterPlaceholderEnabled()) {
                                try {
                                    ArtworkLoader.with(PlayQueueActivity.this);
                                    miniArtView.setImageDrawable(ArtworkLoader.getLetterDrawable(
                                            PlaybackController.getTrackName()));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                miniArtView.setImageDrawable(defaultArtwork);
                            }
                        }
                    }
                });
    }

    // colors the player from the artwork palette
    private void applySwatch(Palette.Swatch swatch, Bitmap bitmap) {
        System.out.println("" + backgroundMode);
        // Mode 0 colors the header, durations, titles and artist from the swatch. Mode 1 uses a
        // semi-transparent header and a blurred artwork background. Other modes ignore the swatch.
        switch (backgroundMode) {
            case 0:
                try {
                    if (swatch != null) {
                        // Index 0 holds the swatch's background RGB and index 1 its matching title
                        // text color. These are the only two colors the palette mode uses.
                        int[] swatchColors = {swatch.getRgb(), swatch.getTitleTextColor()};
                        headerBackgroundView.setBackgroundColor(swatchColors[0]);

                        final int bgColor = swatchColors[0];
                        final int textColor = swatchColors[1];

                        // The bottom bar and navigation bar follow the artwork only when the mini
                        // background mode is 0.
                        switch (miniBackgroundMode) {
                            case 0:
                                backgroundView.setBackgroundColor(bgColor);
                                tintNavigationBar(bgColor);
                                miniArtistView.setTextColor(textColor);
                                miniSongTitleView.setTextColor(textColor);
                                break;
                        }

                        currentDurationView.setTextColor(swatchColors[1]);
                        totalDurationView.setTextColor(swatchColors[1]);

                        extraInfoView.setTextColor(swatchColors[1]);
                        songCountView.setTextColor(swatchColors[1]);
                        songTitleView.setTextColor(swatchColors[1]);
                        currArtistView.setTextColor(swatchColors[1]);

                        // With the art below the header, the header takes the swatch color.
                        // Otherwise applyHeaderBackground makes it transparent.
                        if (albumArtBelowToolbar) {
                            headerView.setBackgroundColor(swatchColors[0]);
                        } else {
                            applyHeaderBackground(headerView);
                        }
                    } else {
                        // Without a swatch, the fixed theme colors are applied instead, so the
                        // previous track's palette does not linger.
                        applyTintColors();
                    }
                } catch (IllegalArgumentException | IllegalStateException e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                // Loader 5333 is restarted rather than initialized, so each new bitmap creates a
                // new AlbumArtLoader with that bitmap. The result arrives in
                // AlbumArtLoaderCallbacks.
                headerBackgroundView.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent_little));
                getSupportLoaderManager().restartLoader(5333, null, new AlbumArtLoaderCallbacks(bitmap));
                break;
        }
    }

    // use the default material palette if we can't load artwork
    protected final void applyTintColors() {
        final int color;
        // Only mode 0 is handled. The header and its background take black or white according to
        // the dark theme setting, and the texts take the accent color.
        switch (backgroundMode) {
            case 0:
                color = ContextCompat.getColor(this, isDarkTheme() ? R.color.black : R.color.white);
                if (albumArtBelowToolbar) {
                    headerView.setBackgroundColor(color);
                } else {
                    applyHeaderBackground(headerView);
                }
                headerBackgroundView.setBackgroundColor(color);

                // As in applySwatch, the bottom bar and navigation bar are recolored only in mini
                // background mode 0.
                switch (miniBackgroundMode) {
                    case 0:
                        backgroundView.setBackgroundColor(color);
                        final int miniTextColor = ThemeProvider.get().getAccentColor();
                        miniArtistView.setTextColor(miniTextColor);
                        miniSongTitleView.setTextColor(miniTextColor);
                        tintNavigationBar(color);
                        break;
                }
                final int textColor = ThemeProvider.get().getAccentColor();
                currentDurationView.setTextColor(textColor);
                totalDurationView.setTextColor(textColor);
                extraInfoView.setTextColor(textColor);
                songTitleView.setTextColor(textColor);
                currArtistView.setTextColor(textColor);
                songCountView.setTextColor(textColor);
                break;
        }
    }

    void updatePanelState() {
        // With a non-empty queue, the panel is either brought into view or, if already expanded,
        // its status bar tint and playlist button are brought up to date. With an empty queue the
        // panel is hidden.
        if (PlaybackController.getQueueSize() > 0) {
            if (slidingPanel.isPanelExpanded()) {
                if (queueNotEmptyView.getVisibility() == View.VISIBLE) {
                    setTintedImage(playlistButton, R.drawable.btn_playlist,
                            new PorterDuffColorFilter(ThemeProvider.get().getAccentColor(), PorterDuff.Mode.MULTIPLY));
                } else {
                    playlistButton.setImageResource(R.drawable.btn_playlist);
                }
                // The tint manager is created lazily, the same way setStatusBarAlpha does it.
                // Alpha 0 lets the expanded player show under the status bar.
                if (tintManager == null) {
                    tintManager = new SystemBarTintManager(this);
                }
                tintManager.setStatusBarAlpha(0.0F);
            } else {
                showPanel();
            }
        } else {
            // there's nothing to play :(
            if (service != null) {
                // The hide is put off until the next layout pass, so it runs after the panel has
                // been measured.
                slidingPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public final void onGlobalLayout() {
                        ViewTreeObserver observer = slidingPanel.getViewTreeObserver();
                        // The listener removes itself before hiding, so it runs only once.
                        // removeOnGlobalLayoutListener needs API 16, and older versions use the
                        // earlier method name.
                        if (DeviceUtils.isJellyBean()) {
                            observer.removeOnGlobalLayoutListener(this);
                        } else {
                            observer.removeGlobalOnLayoutListener(this);
                        }
                        hidePanel();
                    }
                });
            }
        }
    }

    protected final void showPanel() {
        // The bottom background view is shown together with the panel. hidePanel hides it again.
        slidingPanel.showPanel();
        backgroundView.setVisibility(View.VISIBLE);
    }

    public final void hidePanel() {
        // Only hides when not already hidden. The background view is set to GONE in every case.
        if (slidingPanel != null && !slidingPanel.isPanelHidden()) {
            slidingPanel.hidePanel();
        }
        backgroundView.setVisibility(View.GONE);
    }

    void updateNowPlayingInfo() {
        // Does nothing when the queue is empty, so the views keep their last text.
        if (PlaybackController.getQueueSize() > 0) {
            String songName = PlaybackController.getTrackName();
            String totalDuration = FormatUtils.formatDuration(PlaybackController.getDuration());
            progressSlider.a(PlaybackController.getDuration());
            // The total is prefixed with a slash so it reads as the second half of the elapsed and
            // total time pair.
            totalDurationView.setText("/" + totalDuration);
            updateQueuePosition();
            // Audio format details are only read while the extra info line is visible, because
            // reading them opens the file with MediaExtractor.
            if (extraInfoView.getVisibility() == View.VISIBLE) {
                updateAudioInfo();
            }

            songTitleView.setText(songName);

            String artist = PlaybackController.getArtistName();

            currArtistView.setText(artist);

            miniSongTitleView.setText(songName);
            miniArtistView.setText(artist);

            // Visible lyrics are reloaded so they match the new track.
            if (lyricsScrollView.getVisibility() == View.VISIBLE) {
                showLyrics();
            }
            // Art loading also syncs the pager position and, in palette modes, the colors.
            loadAlbumArt();
            updatePlayPauseButtons();

            // With launch_player_view on (default false), the full player opens on every update
            // while music is playing.
            if (AppPreferences.from(this).getBoolean("launch_player_view", false)
                    && PlaybackController.isPlaying()) {
                expandPanel();
            }
            if (queueAdapter != null) {
                queueAdapter.highlightNowPlaying(this, queueRecyclerView);
            }
            // update the rating if the view is visible
            if (ratingContainerView.getVisibility() == View.VISIBLE) {
                loadRating();
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                // switch tracks only after the user swiped the pager
                if (PlaybackController.getQueuePosition() != artPager.getCurrentItem() && pageChangePending) {
                    PlaybackController.setQueuePosition(artPager.getCurrentItem());
                }
                break;
        }
        // For example, DRAGGING then SETTLING sets the flag, and SETTLING then IDLE clears it
        // after the switch above. A drag released without settling (DRAGGING then IDLE) never sets
        // it, so the track stays.
        if (lastPageScrollState == ViewPager.SCROLL_STATE_DRAGGING
                && state == ViewPager.SCROLL_STATE_SETTLING) {
            pageChangePending = true;
        } else if (lastPageScrollState == ViewPager.SCROLL_STATE_SETTLING
                && state == ViewPager.SCROLL_STATE_IDLE) {
            pageChangePending = false;
        }
        lastPageScrollState = state;
    }

    /**
     * slot indexes gestureActions, so it must be 0 to 3.
     */
    @Override
    public final boolean onGesture(int slot) {
        // Always returns false after running the action, so the event is not marked as consumed.
        performGestureAction(slot);
        return false;
    }

    @Override
    public final boolean onDoubleTap() {
        // Double tap uses gesture slot 1 and single tap slot 0. Both report the event as handled.
        performGestureAction(1);
        return true;
    }

    @Override
    public final boolean onSingleTap() {
        performGestureAction(0);
        return true;
    }

    private void loadRating() {
        // Loader 30 is initialized the first time and restarted afterwards, so each call reads the
        // rating of the track playing now. The rating view becomes visible only once a non-null
        // rating arrives.
        Loader loader = getSupportLoaderManager().getLoader(30);
        if (loader == null) {
            getSupportLoaderManager().initLoader(30, null, new RatingLoaderCallbacks());
        } else {
            getSupportLoaderManager().restartLoader(30, null, new RatingLoaderCallbacks());
        }
    }

    private void queueNextRefresh(long next) {
        // The message is taken from the pool before old ones are removed. Only messages already in
        // the queue are removed, so the new one survives and just one refresh stays pending.
        Message message = uiHandler.obtainMessage(1);
        uiHandler.removeMessages(1);
        uiHandler.sendMessageDelayed(message, next);
    }

    /**
     * Updates the elapsed time and slider, then returns the delay in milliseconds until the next
     * tick. The value is 500 without a service, while seeking or paused, or after an exception.
     * When playing, it is the time for the slider to move one pixel, kept between 20 ms and the
     * time left to the next whole second.
     */
    public final long updateProgress() {
        long delay = 500L;
        if (service != null) {
            try {
                int position = PlaybackController.getPosition();
                int duration = PlaybackController.getDuration();
                // Negative positions and non-positive durations are treated as unknown and show
                // "--:--".
                if (position >= 0 && duration > 0) {
                    // Integer division turns milliseconds into whole seconds, so 12300 ms is
                    // formatted as 12 seconds.
                    String value = MediaStoreUtils.formatTime(this, (long) (position / 1000));
                    currentDurationView.setText(value);
                    progressSlider.b(position);

                    if (userSeeking) {
                        return delay;
                    }
                    // While paused, each tick flips the elapsed time between visible and
                    // invisible, which makes it blink at 500 ms.
                    if (!PlaybackController.isPlaying()) {
                        // blink the current time while paused
                        int vis = currentDurationView.getVisibility();
                        currentDurationView.setVisibility(vis == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
                        return delay;
                    }
                    // Playing again makes the time visible in case a blink left it hidden.
                    currentDurationView.setVisibility(View.VISIBLE);
                } else {
                    currentDurationView.setText("--:--");
                    progressSlider.b(1000);
                }

                // Time until the elapsed seconds change. For position 12300, this is 1000 - 300 =
                // 700 ms.
                long remaining = 1000 - (position % 1000);
                int width = progressSlider.getWidth();
                // Before layout the slider width is 0, so 320 is used to avoid dividing by zero.
                if (width == 0) {
                    width = 320;
                }
                // For example, duration 240000 ms on a 480 px slider gives 500 ms per pixel. That
                // is capped at the 700 ms left in the second, so it stays 500. With duration 0 the
                // result is 0 and the floor raises it to 20 ms.
                delay = duration / width;
                if (delay > remaining) {
                    delay = remaining;
                } else if (delay < 20) {
                    delay = 20;
                }
            } catch (Exception exception) {
            }
        }

        return delay;
    }

    private void seekTo(int progress) {
        // The refresh is posted to the UI thread because this can run from the slider callback.
        // queueNextRefresh also replaces any tick already pending, so the display updates at once.
        PlaybackController.seek(progress);
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                queueNextRefresh(updateProgress());
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        // Changes made by the code, such as setProgress in updateVolumeBar or setVolume, report
        // fromTouch as false and are ignored, so they are not applied twice.
        if (!fromTouch || service == null) {
            return;
        }

        switch (seekBar.getId()) {
            case R.id.songProgressBar:
                seekTo(progress);
                break;
            case R.id.volume_seek_bar:
                // The fraction is only computed for the log line. The branch below recomputes it
                // from the same values.
                float volume = (float) progress / seekBar.getMax();
                Log.e("volume", "" + volume);
                int max = seekBar.getMax();
                // System volume maps the fraction onto the music stream's range. Otherwise the
                // player's own volume is set, from 0.0 to 1.0.
                if (AppPreferences.from(this).useSystemVolume()) {
                    setSystemVolume(progress, max);
                } else {
                    PlaybackController.setPlayerVolume((float) progress / max);
                }
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Touching either the progress slider or the volume bar sets userSeeking. Touching the
        // progress slider also ends any paused blink by showing the time.
        switch (seekBar.getId()) {
            case R.id.songProgressBar:
                userSeeking = true;
                currentDurationView.setVisibility(View.VISIBLE);
                break;
            case R.id.volume_seek_bar:
                userSeeking = true;
                break;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.songProgressBar:
                userSeeking = false;
                break;
            case R.id.volume_seek_bar:
                userSeeking = false;
                break;
        }
    }

    private void updateRepeatButton(int mode) {
        // 0 shows the plain icon for the current theme, 1 the accent-tinted repeat icon, and 2 the
        // accent-tinted repeat-one icon. Other values leave the button as it is.
        switch (mode) {
            case 0:
                setThemedImage(repeatButton, R.drawable.btn_repeat_dark, R.drawable.btn_repeat_light);
                break;
            case 1:
                setTintedImage(repeatButton, R.drawable.btn_repeat_light,
                        new PorterDuffColorFilter(ThemeProvider.get().getAccentColor(), PorterDuff.Mode.MULTIPLY));
                break;
            case 2:
                setTintedImage(repeatButton, R.drawable.btn_repeat_one_light,
                        new PorterDuffColorFilter(ThemeProvider.get().getAccentColor(), PorterDuff.Mode.MULTIPLY));
                break;
        }
    }

    public final void loadQueue() {
        // Nothing is loaded without a service. Loader 20 is initialized once and restarted on
        // later calls, so every queue change reloads from the service.
        if (service != null) {
            Loader loader = getSupportLoaderManager().getLoader(20);

            if (loader == null) {
                getSupportLoaderManager().initLoader(20, null, new SongsLoaderCallbacks());
            } else {
                getSupportLoaderManager().restartLoader(20, null, new SongsLoaderCallbacks());
            }
        }
    }

    public final void updateShuffleButton(int mode) {
        // 0 shows the plain icon for the theme and 1 the accent-tinted one. Other values leave the
        // button unchanged.
        switch (mode) {
            case 0:
                setThemedImage(shuffleButton, R.drawable.btn_shuffle_dark, R.drawable.btn_shuffle_light);
                break;
            case 1:
                setTintedImage(shuffleButton, R.drawable.btn_shuffle_light,
                        new PorterDuffColorFilter(ThemeProvider.get().getAccentColor(), PorterDuff.Mode.MULTIPLY));
                break;
        }
    }

    @Override
    public void onServiceConnected(ComponentName classname, IBinder binder) {
        Log.d("PlayQueueActivity", "MusicUtilsServiceConnection: Service connected");

        // The service field must be set first, because every update below reads from the service.
        service = MusicServiceStubs.Stub.asInterface(binder);
        updatePanelState();
        updateNowPlayingInfo();
        updateShuffleButton(PlaybackController.getShuffleMode());
        updateRepeatButton(PlaybackController.getRepeatMode());
        // update the play queue
        loadQueue();
        updateVolumeBar();

        // The first tick is after 1 ms, and from then on UiHandler re-queues itself using the
        // delay updateProgress returns.
        queueNextRefresh(1L);
    }

    private void updateVolumeBar() {
        // With system volume, the bar shows the music stream's fraction of its maximum. Otherwise
        // it shows the player volume, for example 0.4 on a max of 100 gives 40.
        if (AppPreferences.from(this).useSystemVolume()) {
            volumeSeekBar.setProgress((int) (getSystemVolumeFraction() * volumeSeekBar.getMax()));
        } else {
            float vol = PlaybackController.getPlayerVolume();
            int max = volumeSeekBar.getMax();
            int progress = (int) (vol * max);
            volumeSeekBar.setProgress(progress);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName classname) {
        Log.d("PlayQueueActivity", "MusicUtilsServiceConnection: Service disconnected");
        // Clearing the field makes the many service checks in this class skip work until the
        // service reconnects.
        service = null;
    }

    /**
     * The volume bar. Its listener is attached only when the volume controls are shown.
     */
    private SeekBar volumeSeekBar;
    /**
     * Given a maximum of 5 in initViews. The user's changes go to the service through
     * onRatingChanged.
     */
    private AppCompatRatingBar songRatingBar;
    /**
     * The album art pager. Its page index matches the queue index, and it is moved by the code
     * only through updateQueuePositionAt.
     */
    private ViewPager artPager;

    /**
     * initViews looks up the views, attaches listeners, builds the drag, swipe and touch guard
     * stack for the queue list, and applies colors and gesture settings. It must run before the
     * service connects, because onServiceConnected writes to these views.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void initViews() {

        defaultArtwork = ContextCompat.getDrawable(this, R.drawable.default_artwork_small);

        songTitleView = (TextView) findViewById(R.id.songTitle);
        currentDurationView = (TextView) findViewById(R.id.songCurrentDuration);
        totalDurationView = (TextView) findViewById(R.id.songTotalDuration);
        songCountView = (TextView) findViewById(R.id.total_song_count);
        extraInfoView = (TextView) findViewById(R.id.txt_extra_info);
        ImageView volumeDown = (ImageView) findViewById(R.id.img_volume_down);
        ImageView volumeUp = (ImageView) findViewById(R.id.img_volume_up);
        volumeDown.setOnClickListener(this);
        volumeUp.setOnClickListener(this);
        volumeSeekBar = (SeekBar) findViewById(R.id.volume_seek_bar);
        // On API 16 and later the thumb drawable is mutated before its alpha is set to 0. The
        // mutate keeps the change from reaching other bars that share the same drawable state.
        if (DeviceUtils.isJellyBean()) {
            // hide the volume bar thumb
            Drawable thumb = volumeSeekBar.getThumb();
            thumb.mutate().setAlpha(0);
        }
        // Needs volumeSeekBar to be assigned already, because it may attach this activity as the
        // bar's listener.
        updateVolumeControlsVisibility();
        extraInfoView = (TextView) findViewById(R.id.txt_extra_info);
        updateExtraInfoVisibility();
        miniSongTitleView = (TextView) findViewById(R.id.mini_songTitle);
        miniDragTitleView = (TextView) findViewById(R.id.asongTitle);
        lyricsView = (TextView) findViewById(R.id.lyrics);
        lyricsScrollView = (ScrollView) findViewById(R.id.lyrics_scroll);

        queueRecyclerView = (RecyclerView) findViewById(R.id.play_queue);
        dragView = findViewById(R.id.drag);

        repeatButton = (ImageButton) findViewById(R.id.btnRepeat);
        shuffleButton = (ImageButton) findViewById(R.id.btnShuffle);
        playButton = (ImageButton) findViewById(R.id.btnPlay);
        playlistButton = (ImageButton) findViewById(R.id.btnPlaylist);
        miniPlayButton = (ImageButton) findViewById(R.id.mini_btnPlay);
        TintUtils.setBackground(shuffleButton,
                DeviceUtils.createPressedDrawable(ContextCompat.getColor(this, R.color.transparent_40)));
        TintUtils.setBackground(repeatButton, DeviceUtils.createPressedDrawable(ContextCompat.getColor(this, R.color.transparent_40)));
        TintUtils.setBackground(miniPlayButton,
                DeviceUtils.createPressedDrawable(ContextCompat.getColor(this, R.color.transparent_40)));
        TintUtils.setBackground(volumeDown, DeviceUtils.createPressedDrawable(ContextCompat.getColor(this, R.color.transparent_40)));
        TintUtils.setBackground(volumeUp, DeviceUtils.createPressedDrawable(ContextCompat.getColor(this, R.color.transparent_40)));

        artPager = (ViewPager) findViewById(R.id.songimage);
        // The pager starts with an empty song list. The queue loader fills it later, and pages are
        // then kept in queue order.
        artPager.setAdapter(new AlbumPagerAdapter(this, new ArrayList<Song>(0), this));
        artPager.addOnPageChangeListener(this);
        blurImageView = (ImageView) findViewById(R.id.blurimage);

        backgroundView = findViewById(R.id.bg);
        drag1View = findViewById(R.id.drag1);
        headerBackgroundView = findViewById(R.id.player_header_bg);

        ImageButton optionsButton = (ImageButton) findViewById(R.id.playoption);
        ImageView backButton = (ImageView) findViewById(R.id.back_arrow);
        currArtistView = (TextView) findViewById(R.id.curr_artist);
        miniArtView = (ImageView) findViewById(R.id.mini_curr_icon);
        songRatingBar = (AppCompatRatingBar) findViewById(R.id.songrating);
        // The rating scale runs from 0 to 5.
        songRatingBar.setMax(5);
        ratingContainerView = findViewById(R.id.ll_song_rating);
        miniArtistView = (TextView) findViewById(R.id.mini_curr_artist);

        queueNotEmptyView = findViewById(R.id.playqueue_not_empty);

        RepeatingImageButton previousButton = (RepeatingImageButton) findViewById(R.id.btnPrevious);
        RepeatingImageButton nextButton = (RepeatingImageButton) findViewById(R.id.btnNext);
        progressSlider = (Slider) findViewById(R.id.songProgressBar);

        headerView = findViewById(R.id.ll_header);
        View dummyStatus = findViewById(R.id.dummy_status);
        // On KitKat and later, the placeholder view takes the status bar height so content starts
        // below a translucent status bar. On older versions it is collapsed to 0. Any failure is
        // only logged.
        try {
            if (DeviceUtils.isKitKat()) {
                if (dummyStatus.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    int statusBarHeight = DeviceUtils.getStatusBarHeight(PlayQueueActivity.this);
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) dummyStatus.getLayoutParams();
                    marginLayoutParams.height = statusBarHeight;
                    dummyStatus.requestLayout();
                }
            } else if (dummyStatus.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) dummyStatus.getLayoutParams();
                marginLayoutParams.height = 0;
                dummyStatus.requestLayout();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        applyHeaderBackground(headerView);
        previousButton.setRepeatListener(prevSeekListener);
        nextButton.setRepeatListener(nextSeekListener);
        progressSlider.a(this);
        miniPlayButton.setOnClickListener(this);
        optionsButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // The detector feeds DoubleTapListener, so a double tap on the lyrics hides them.
        final GestureDetector gestureDetector = new GestureDetector(this, new DoubleTapListener(),
                null, true);
        lyricsScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returns false so the scroll view still gets the touch and can scroll.
                return false;
            }
        });
        queueRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
        });

        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        playlistButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        songRatingBar.setOnRatingBarChangeListener(this);

        // *** RecyclerView ***

        touchGuardManager = new RecyclerViewTouchActionGuardManager();
        touchGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        touchGuardManager.setEnabled(true);
        dragDropManager = new RecyclerViewDragDropManager();
        dragDropManager.setDraggingItemShadowDrawable(
                (NinePatchDrawable) ContextCompat.getDrawable(this, R.drawable.material_shadow_z3));
        swipeManager = new RecyclerViewSwipeManager();

        TrackAdapter myItemAdapter = new TrackAdapter(this, new ArrayList<Song>(), itemListener);
        myItemAdapter.setCallbacks(new TrackAdapter.Callbacks() {
            @Override
            public final void onItemClick(View view) {
                // A tap plays the tapped row, resolved through its adapter position.
                playQueueItem(view);
            }

            @Override
            public final void onItemRemoved(final int position) {
                // A swiped-away row runs the secondary queue action chosen in preferences (gesture
                // slot 5), which may remove, move or favorite it.
                performSecondaryQueueAction(position);
            }
        });
        myItemAdapter.setTrackListener(new PlayQueueTrackListener(this));
        myItemAdapter.initialize();
        queueAdapter = myItemAdapter;

        // Wrapping order: the drag wrapper goes around the real adapter and the swipe wrapper
        // around that. The recycler view gets the outermost wrapper.
        wrappedAdapter = dragDropManager.createWrappedAdapter(myItemAdapter);      // wrap for dragging
        wrappedAdapter = swipeManager.createWrappedAdapter(wrappedAdapter);      // wrap for swiping

        final GeneralItemAnimator animator = new SwipeDismissItemAnimator();

        // Change animations are off, so notifyItemChanged redraws a row in place without a
        // cross-fade.
        animator.setSupportsChangeAnimations(false);

        queueRecyclerView.setLayoutManager(new LinearLayoutManager(PlayQueueActivity.this));
        queueRecyclerView.setAdapter(wrappedAdapter);  // requires *wrapped* adapter
        queueRecyclerView.setItemAnimator(animator);

        // All three managers attach to the same recycler view after it has its adapter. The touch
        // guard goes first.
        touchGuardManager.attachRecyclerView(queueRecyclerView);
        swipeManager.attachRecyclerView(queueRecyclerView);
        dragDropManager.attachRecyclerView(queueRecyclerView);

        // Coloring runs after every view is assigned, because it touches most of them.
        updateColors();

        loadGestureActions();

        updateAlbumArtMargin();

        drag1View.setOnClickListener(this);
        // The collapsed bar handle reacts to gestures. A tap calls performClick, which reaches
        // onClick and expands the panel, a swipe up expands directly, a swipe right goes to the
        // previous track and a swipe left to the next.
        drag1View.setOnTouchListener(new GestureAdapter(PlayQueueActivity.this) {

            @Override
            public final void onTap() {
                super.onTap();
                drag1View.performClick();
            }

            @Override
            public final void onSwipeUp() {
                super.onSwipeUp();
                expandPanel();
            }

            @Override
            public final void onSwipeRight() {
                super.onSwipeRight();
                PlaybackController.previous();
            }

            @Override
            public final void onSwipeLeft() {
                super.onSwipeLeft();
                PlaybackController.next();
            }
        });

        // Volume keys control the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    private void updateAudioInfo() {
        // Reads the format of the first track in the current file to show its sample rate and
        // bitrate. Any error, including a missing format key, clears the text. The extractor is
        // released in finally on every path.
        MediaExtractor extractor = null;
        try {
            extractor = new MediaExtractor();
            String filePath = PlaybackController.getFilePath();
            // With no file path, the text is left unchanged.
            if (filePath != null) {
                extractor.setDataSource(filePath);
                MediaFormat format = extractor.getTrackFormat(0);
                int bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
                int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                String sampleRateString = FormatUtils.formatSampleRate(sampleRate);
                String bitrateString = FormatUtils.formatBitrate(bitrate);
                extraInfoView.setText(sampleRateString + " " + bitrateString);
            }
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
            extraInfoView.setText("");
        } catch (Exception e) {
            e.printStackTrace();
            extraInfoView.setText("");
        } catch (Throwable t) {
            t.printStackTrace();
            extraInfoView.setText("");
        } finally {
            if (extractor != null) {
                extractor.release();
            }
        }
    }

    protected final void updateQueuePosition() {
        // Shows a 1-based index over the total, so position 0 of 12 reads "1/12". When the total
        // is 0, the raw position is shown without the + 1.
        int total = PlaybackController.getQueueSize();
        if (total == 0) {
            songCountView.setText(String.valueOf(PlaybackController.getQueuePosition()) + "/" + String.valueOf(total));
        } else {
            songCountView.setText(String.valueOf(PlaybackController.getQueuePosition() + 1) + "/" + String.valueOf(total));
        }
    }

    private void updateExtraInfoVisibility() {
        AppPreferences prefs = AppPreferences.from(this);
        // Shown only in the pro version and when show_extra_info is on (default true). INVISIBLE
        // keeps its layout space.
        boolean shouldShow = prefs.isProVersion()
                && prefs.getBoolean("show_extra_info", Boolean.valueOf(true));
        if (shouldShow) {
            extraInfoView.setVisibility(View.VISIBLE);
        } else {
            extraInfoView.setVisibility(View.INVISIBLE);
        }
    }

    private void updateVolumeControlsVisibility() {
        // The bar's change listener is attached only when the controls are shown. Hiding them
        // later does not detach it.
        boolean show = AppPreferences.from(this).getBoolean("show_volume_controls", false);
        if (show) {
            volumeSeekBar.setOnSeekBarChangeListener(this);
            findViewById(R.id.ll_volume).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_volume).setVisibility(View.GONE);
        }
    }

    void applyHeaderBackground(View v) {
        // With the art below the header, mode 2 uses the primary color background and mode 3 black
        // or white by theme. Modes 0 and 1 leave the header alone. With the art not below the
        // header it is always transparent.
        if (albumArtBelowToolbar) {
            switch (backgroundMode) {
                case 2:
                    ThemeHelper.applyBackground(PlayQueueActivity.this, v, ThemeProvider.get().getPrimaryColor());
                    break;
                case 3:
                    v.setBackgroundColor(ContextCompat.getColor(this, isDarkTheme() ?
                            R.color.material_black : R.color.material_white));
                    break;
            }
        } else {
            v.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        }
    }

    final void moveQueueItem(final Song item, int from, int to) {
        // The list, the service queue and the pager are moved the same way so their indexes stay
        // equal. The service returns the current track's index after the move, and the pager is
        // placed there without triggering a track change.
        queueAdapter.moveTrack(item, from, to);
        int currentPosition = PlaybackController.moveQueueEntry(from, to);
        ((AlbumPagerAdapter) artPager.getAdapter()).movePage(from, to);
        updateQueuePositionAt(currentPosition);
        updateQueuePosition();
    }

    // plays the queue entry shown by the given row
    private void playQueueItem(View view) {
        // Rows being removed or not yet bound give NO_POSITION and are ignored.
        int position = queueRecyclerView.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION) {
            PlaybackController.setQueuePosition(position);
        }
    }

    // makes the given queue entry the current one, unless it already is
    final void selectQueueItem(int position) {
        // Avoids restarting the track that is already current.
        if (position != PlaybackController.getQueuePosition()) {
            PlaybackController.setQueuePosition(position);
        }
    }

    /**
     * With no song selected it shows a hint; otherwise the songs' ids are appended
     * to the play queue.
     */
    public final void addSongsToQueue(int selectedCount, List<Song> songs) {
        if (selectedCount == 0) {
            ToastUtils.show(this, "Please select atLeast one Song", Toast.LENGTH_LONG);
        } else {
            // A null id array from getSongIds leaves the queue unchanged.
            long[] ids = MediaStoreUtils.getSongIds(songs);
            if (ids != null) {
                PlaybackController.addToQueue(this, ids);
            }
        }
    }

    public final void addToPlaylist(List<Song> songs) {
        // Opens the playlist picker with the MediaStore ids of the given songs.
        PlaylistDialogUtils.show(PlayQueueActivity.this, MediaStoreUtils.getSongIds(songs));
    }

    public final void playSongs(int selectedCount, List<Song> songs, int start, int action) {
        // When nothing is selected, only a toast is shown. Otherwise the songs' ids are played
        // with the given action code, starting at index start.
        if (selectedCount == 0) {
            ToastUtils.show(this, "Please select atLeast one Album", Toast.LENGTH_LONG);
        } else {
            long[] ids = MediaStoreUtils.getSongIds(songs);
            if (ids != null) {
                PlaybackController.play(ids, action, start);
            }
        }
    }

    public final void performPrimaryQueueAction(int position) {
        // The primary action uses gesture preference 4 and the secondary one preference 5. Both
        // are read at call time, unlike slots 0 to 3, which are cached by loadGestureActions.
        performQueueAction(AppPreferences.from(this).getGestureAction(4), position);
    }

    private void performQueueAction(int option, int position) {
        // Option 0 removes the row, 1 moves it to play next, 2 favorites it and 3 moves it to the
        // end of the queue. Other values do nothing.
        switch (option) {
            case 0:
                removeQueueItem(position);
                break;
            case 1:
                int currentPosition = PlaybackController.getQueuePosition();
                if (position != currentPosition) {
                    // Target index right after the current track. With current 3, row 7 goes to 4.
                    // Row 1 goes to 3, because removing it first shifts the current track down to
                    // 2.
                    int newPosition = position > currentPosition ? currentPosition + 1 : currentPosition;
                    moveQueueItem(queueAdapter.getTrack(position), position, newPosition);
                }
                break;
            case 2:
                // The row is redrawn before the favorite call, so any swipe state on it is reset.
                queueAdapter.notifyItemChanged(position);
                addToFavorites(queueAdapter.getTrack(position));
                break;
            case 3:
                if (position != PlaybackController.getQueuePosition()) {
                    // The last index, for example 11 in a 12-song queue. The current track is
                    // never moved.
                    int playListSize = PlaybackController.getQueueSize() - 1;
                    moveQueueItem(queueAdapter.getTrack(position), position, playListSize);
                }
                break;
        }
    }

    /**
     * Removes the service queue entry, the row and its pager page at the same index. If the list
     * becomes empty, playback stops and the panel hides.
     */
    void removeQueueItem(final int position) {
        // The service entry is removed first, then the list row, then the pager page, all at the
        // same index. If the list ends up empty, playback stops and the panel hides. Otherwise the
        // "n/total" count is updated.
        if (queueAdapter != null) {
            PlaybackController.removeQueueEntry(position);
            queueAdapter.removeTrack(position);
            if (artPager.getAdapter() != null) {
                ((AlbumPagerAdapter) artPager.getAdapter()).removePage(position);
            }
            if (queueAdapter.getItemCount() == 0) {
                onQueueEmpty();
            } else {
                updateQueuePosition();
            }
        }
    }

    public final void performSecondaryQueueAction(int position) {
        performQueueAction(AppPreferences.from(this).getGestureAction(5), position);
    }

    private void loadGestureActions() {

        gestureActions[0] = AppPreferences.from(this).getGestureAction(0);
        gestureActions[1] = AppPreferences.from(this).getGestureAction(1);
        gestureActions[2] = AppPreferences.from(this).getGestureAction(2);
        gestureActions[3] = AppPreferences.from(this).getGestureAction(3);
    }

    public final void updateColors() {
        // Reapplies every theme-dependent color and image, then the thumb and keep-screen-on
        // settings. All views must already be assigned.
        applyBackgroundColors();
        applyMiniColors();
        applyTextColors();

        int color = ThemeProvider.get().getAccentColor();

        // apply theme color to the playpause button background
        playButton.getBackground().mutate()
                .setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));

        // apply theme color to progress bar
        progressSlider.setBackgroundColor(color);

        updateShuffleButton(PlaybackController.getShuffleMode());
        updateRepeatButton(PlaybackController.getRepeatMode());
        updateSeekbarThumb();
        updateKeepScreenOn();

        // API 21 and later tint the volume bar's progress through a tint list. Older versions use
        // a color filter on the progress drawable.
        if (DeviceUtils.isLollipop()) {
            volumeSeekBar.setProgressTintList(ColorStateList.valueOf(color));
        } else {
            volumeSeekBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(color,
                    PorterDuff.Mode.SRC_ATOP));
        }
    }

    /**
     * Actions for gesture slots 0 to 3, filled by loadGestureActions. performGestureAction indexes
     * it directly, so the slot must stay within 0 to 3.
     */
    private int[] gestureActions = new int[4];
    /**
     * Expanded view background mode, 0 to 3 as handled in the apply methods. It is overwritten
     * from preferences in onCreate and applyBackgroundStyle.
     */
    private int backgroundMode = 0;
    /**
     * Bottom bar background mode. Mode 0 follows the artwork palette, mode 1 the primary color and
     * mode 2 black or white by theme.
     */
    private int miniBackgroundMode = 1;

    public final void applyMiniColors() {
        int white = R.color.material_white;
        int primaryColor = ThemeProvider.get().getPrimaryColor();

        // apply colors to the bottom layout based on user preference
        switch (miniBackgroundMode) {
            case 1:
                ThemeHelper.applyBackground(PlayQueueActivity.this, backgroundView, primaryColor);

                miniSongTitleView.setTextColor(ContextCompat.getColor(this, R.color.material_white));
                miniArtistView.setTextColor(ContextCompat.getColor(this, R.color.white));

                applyNavigationBarTint();
                break;
            case 2:
                final int bgColor = ContextCompat.getColor(this, isDarkTheme()
                        ? R.color.material_black : white);
                backgroundView.setBackgroundColor(bgColor);

                setTextColors(ThemeProvider.get().getAccentColor(), miniSongTitleView, miniArtistView);

                tintNavigationBar(bgColor);
                break;
        }
    }

    private void updateKeepScreenOn() {
        // Applies or clears the window flag to match the keep_screen_on preference (default
        // false).
        if (AppPreferences.from(this).getBoolean("keep_screen_on", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void updateSeekbarThumb() {
        // Skipped before initViews has assigned the slider. The preference defaults to showing the
        // thumb.
        if (progressSlider != null) {
            if (!AppPreferences.from(PlayQueueActivity.this).getBoolean("show_seekbar_thumb", true)) {
                progressSlider.c(View.GONE);
            } else {
                progressSlider.c(View.VISIBLE);
            }
        }
    }

    @Override
    public void onNavigationItemSelected(int id) {
        switch (id) {
            case 4:
                final PackageManager pm = getPackageManager();
                try {
                    // Probing the tagger package first decides whether to launch it or to open its
                    // store page. A missing package throws NameNotFoundException and leads to the
                    // store link below.
                    PackageCompat.getPackageInfo(pm, "us.syvitro.musictagger",
                            PackageManager.GET_ACTIVITIES);
                    Intent intent =
                            getPackageManager().getLaunchIntentForPackage("us.syvitro.musictagger");
                    try {
                        if (intent != null) {
                            ActivityLauncher.start(PlayQueueActivity.this, intent, R.string.no_app_found);
                        } else {
                            intent = new Intent("us.syvitro.musictagger");
                            ActivityLauncher.start(PlayQueueActivity.this, intent, R.string.no_app_found);
                        }
                    } catch (ActivityNotFoundException act) {
                        Toast.makeText(PlayQueueActivity.this, "Error launching app", Toast.LENGTH_SHORT).show();
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=us.syvitro.musictagger"));
                    ActivityLauncher.start(PlayQueueActivity.this, intent, R.string.no_app_found);
                }
                break;
            case 3:
                FragmentHelper.show(PlayQueueActivity.this, new FoldersFragment());
                break;
            case 6:
                ActivityLauncher.openEqualizer(PlayQueueActivity.this);

                break;
            case 7:
                // Pro users get a message. Others are sent to the store page of the pro package.
                if (AppPreferences.from(PlayQueueActivity.this).isProVersion()) {
                    Toast.makeText(PlayQueueActivity.this, R.string.appturbo_popup, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" +
                            PlayQueueActivity.this.getString(R.string.pro_package_name)));
                    ActivityLauncher.start(PlayQueueActivity.this, intent, R.string.no_app_found);
                }

                break;
            case 1:
                LibraryFragment libraryFragment = new LibraryFragment();
                FragmentHelper.show(PlayQueueActivity.this, libraryFragment);
                break;
            case 5:
                Intent settingsIntent = new Intent(PlayQueueActivity.this, SettingsActivity.class);
                ActivityLauncher.start(PlayQueueActivity.this, settingsIntent, R.string.no_app_found);
                break;
            case 2:
                // Opens the player only when something is queued, first showing the panel if it
                // was hidden, since an expanded hidden panel would not be seen.
                if (PlaybackController.getQueueSize() > 0) {
                    // open panel if its down
                    if (slidingPanel != null && slidingPanel.isPanelHidden()) {
                        showPanel();
                    }
                    expandPanel();
                } else {
                    ToastUtils.show(PlayQueueActivity.this, R.string.nothing_is_playing_or_queued_play_songs_to_see_this, Toast.LENGTH_LONG);
                }
                break;
            case 9:
                String pkg = getPackageName();
                String appName = getApplicationInfo().loadLabel(
                        getPackageManager()).toString();
                // The share text is the recommend_download_app template filled with the app label
                // and the package name twice.
                String share = String.format(getString(R.string.recommend_download_app), appName, pkg, pkg);
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_via)));
                break;
            case 10:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                ActivityLauncher.start(PlayQueueActivity.this, intent, R.string.no_app_found);
                break;
            //More app from developer
            case 11:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=pub:" + getString(R.string.dev_name)));
                ActivityLauncher.start(PlayQueueActivity.this, intent, R.string.no_app_found);
                break;

            case 8:
                showSleepTimer();
                break;
            case 12:
                // The feedback mail is sent through a chooser, with the developer address and
                // subject taken from resources.
                intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.dev_email)});
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_player));
                intent.setType("text/html");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityLauncher.start(PlayQueueActivity.this, Intent.createChooser(intent, "Send mail"), R.string.no_app_found);
                break;
        }
    }

    /**
     * Sets the status bar tint alpha (0 to 255). The tint manager is
     * created on first use.
     */
    public final void setStatusBarAlpha(int alpha) {
        if (tintManager == null) {
            tintManager = new SystemBarTintManager(this);
        }
        tintManager.setStatusBarAlpha(alpha);
    }

    public final void initSlidingPanel() {
        // Must run after the layout is set and before updatePanelState, which reads slidingPanel.
        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

        slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public final void onPanelSlide(View panel, float slideOffset) {
                Log.i("PlayQueueActivity", "onPanelSlide, offset " + slideOffset);
            }

            @Override
            public final void onPanelExpanded(View panel) {
                Log.i("PlayQueueActivity", "onPanelExpanded");
                // Expanded makes the status bar tint transparent, and collapsed makes it fully
                // opaque (255).
                setStatusBarAlpha(0);
                // The playlist button is tinted only while the queue view is the one shown in the
                // expanded player.
                if (queueNotEmptyView.getVisibility() == View.VISIBLE) {
                    setTintedImage(playlistButton, R.drawable.btn_playlist,
                            new PorterDuffColorFilter(getTintColor(),
                                    PorterDuff.Mode.MULTIPLY));
                } else {
                    resetPlaylistButton(playlistButton);
                }
                // The drag handle changes with the state: the title strip when expanded, and the
                // collapsed bar's drag view when collapsed.
                slidingPanel.setDragView(miniDragTitleView);
            }

            @Override
            public final void onPanelCollapsed(View panel) {
                Log.i("PlayQueueActivity", "onPanelCollapsed");
                setStatusBarAlpha(255);
                slidingPanel.setDragView(dragView);
            }

            @Override
            public final void onPanelAnchored(View panel) {
                Log.i("PlayQueueActivity", "onPanelAnchored");
            }

            @Override
            public final void onPanelHidden(View panel) {
                Log.i("PlayQueueActivity", "onPanelHidden");
            }
        });
    }

    /* Navigation drawer */

    public void setUpNavigationDrawer(int[] navigationMenuIcons, String[] navigationMenuTitles) {
        // Requires a NavigationDrawerFragment with id navigation_drawer in the layout.
        // navigationFragment stays null until this runs, and callers such as isDrawerOpen allow
        // for that.
        navigationFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Set up the drawer.
        navigationFragment.setUp((DrawerLayout) findViewById(R.id.drawer_layout),
                navigationMenuIcons, navigationMenuTitles);
    }

    /**
     * Runs the action stored in the given slot, which must be 0 to 3. Unknown action codes do
     * nothing.
     */
    private void performGestureAction(int slot) {
        // Actions 0 to 10 cover lyrics, rating, favorite, add to playlist, collapse, queue view,
        // play or pause, equalizer, sleep timer, settings and share. Codes outside that range do
        // nothing.
        switch (gestureActions[slot]) {
            case 0:
                // Toggles lyrics. Showing them goes through the lyrics loader, which also hides
                // the queue view.
                if (lyricsScrollView.getVisibility() != View.VISIBLE) {
                    showLyrics();
                } else {
                    hideLyrics();
                }
                break;
            case 1:
                // Toggles the rating view. Showing it loads the rating first, and the view appears
                // only if the loader returns a value.
                if (ratingContainerView.getVisibility() != View.VISIBLE) {
                    loadRating();
                } else {
                    ratingContainerView.setVisibility(View.INVISIBLE);
                }
                break;
            case 2:
                PlaybackController.toggleFavorite();
                break;
            case 3:
                PlaylistDialogUtils.show(PlayQueueActivity.this, PlaybackController.getAudioId());
                break;
            case 4:
                if (slidingPanel != null && slidingPanel.isPanelExpanded()) {
                    slidingPanel.collapsePanel();
                }
                break;
            case 5:
                togglePlaylistView();
                break;
            case 6:
                // The buttons are refreshed right after the call, as well as when the play-state
                // broadcast arrives.
                PlaybackController.playOrPause();
                updatePlayPauseButtons();
                break;
            case 7:
                ActivityLauncher.openEqualizer(PlayQueueActivity.this);
                break;
            case 8:
                showSleepTimer();
                break;
            case 9:
                // SINGLE_TOP together with CLEAR_TOP reuses a settings screen already on the stack
                // instead of stacking another.
                startActivity(new Intent(PlayQueueActivity.this, SettingsActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case 10:
                shareCurrentTrack();
                break;
        }
    }

    /**
     * Seeds the equalizer database only when its preset query returns a null cursor or no rows.
     * The cursor is closed before inserting.
     */
    public static void addDefaultPresets(EqualizerDatabase eqDb) {
        Cursor cursor = eqDb.getPresets();
        boolean presetsExist = false;
        if (cursor != null) {
            int cursorCount = cursor.getCount();
            if (cursorCount > 0) {
                presetsExist = true;
            }
            cursor.close();
        }
        // if the db is empty, add some presets
        if (!presetsExist) {
            // Each preset has a name and seven integer values. An exception stops the remaining
            // inserts, and it is only logged.
            try {
                eqDb.addPreset("Flat", 16, 16, 16, 16, 16, 16, 16);
                eqDb.addPreset("Bass Only", 31, 31, 31, 0, 0, 0, 31);
                eqDb.addPreset("Treble Only", 0, 0, 0, 31, 31, 31, 0);
                eqDb.addPreset("Rock", 16, 18, 16, 17, 19, 20, 22);
                eqDb.addPreset("Grunge", 13, 16, 18, 19, 20, 17, 13);
                eqDb.addPreset("Metal", 12, 16, 16, 16, 20, 24, 16);
                eqDb.addPreset("Dance", 14, 18, 20, 17, 16, 20, 23);
                eqDb.addPreset("Country", 16, 16, 18, 20, 17, 19, 20);
                eqDb.addPreset("Jazz", 16, 16, 18, 18, 18, 16, 20);
                eqDb.addPreset("Speech", 14, 16, 17, 14, 13, 15, 16);
                eqDb.addPreset("Classical", 16, 18, 18, 16, 16, 17, 18);
                eqDb.addPreset("Blues", 16, 18, 19, 20, 17, 18, 16);
                eqDb.addPreset("Opera", 16, 17, 19, 20, 16, 24, 18);
                eqDb.addPreset("Swing", 15, 16, 18, 20, 18, 17, 16);
                eqDb.addPreset("Acoustic", 17, 18, 16, 19, 17, 17, 14);
                eqDb.addPreset("New Age", 16, 19, 15, 18, 16, 16, 18);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and toolbar are set up before anything reads preferences or binds the
        // service.
        initLayout();
        setupToolbar();
        uiHandler = new UiHandler(PlayQueueActivity.this);

        // All display settings are read before connectToService, because onServiceConnected and
        // the artwork callbacks depend on them.
        backgroundMode = AppPreferences.from(PlayQueueActivity.this).getIntValue("paid");
        miniBackgroundMode = AppPreferences.from(PlayQueueActivity.this).getMiniBackground();
        albumArtBelowToolbar = AppPreferences.from(PlayQueueActivity.this).getBooleanValue("paid");
        useArtistImage = AppPreferences.from(PlayQueueActivity.this).useArtistImagePlayingView();
        showEqItem = AppPreferences.from(PlayQueueActivity.this).isEqualizerShown();
        showSleepTimerItem = AppPreferences.from(PlayQueueActivity.this).isSleepTimerShown();
        connectToService();

        // The receiver listens for queue, mode, metadata and play-state changes from the service,
        // plus volume changes. It is registered in onCreate and unregistered in onDestroy.
        musicReceiver = new MusicReceiver();
        IntentFilter iF = new IntentFilter();
        iF.addAction("MusicService.QUEUE_CHANGED");
        iF.addAction("MusicService.MODE_CHANGED");
        iF.addAction("MusicService.META_CHANGED");
        iF.addAction("MusicService.PLAYSTATE_CHANGED");
        iF.addAction("volume_change");
        registerReceiver(musicReceiver, iF);
        // Registered on the default shared preferences, matching the unregister call in onDestroy.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        final MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
        // The search view is configured from this activity's searchable info and has a submit
        // button.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(myActionMenuItem);

        searchView.setSearchableInfo(((SearchManager) getSystemService(Context.SEARCH_SERVICE))
                .getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting collapses the search field. Returning false lets SearchView go on
                // with its default search handling.
                myActionMenuItem.collapseActionView();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the rate and play-all items are handled here. Other items go to the superclass, and
        // its result is returned.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_rate:
                AppRater.rate(this, getString(R.string.dev_email));
                break;
            case R.id.playall:
                playAll();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public final void refreshNavigationDrawer() {
        if (navigationFragment != null) {
            // Refreshes the drawer list and header when the drawer is set up. Otherwise nothing
            // happens.
            if (navigationFragment.adapter != null) {
                navigationFragment.adapter.notifyDataSetChanged();
            }
            navigationFragment.refresh();
        }
    }

    public final void expandPanel() {
        // Expands only when the panel exists and is not already expanded.
        if (slidingPanel != null && !slidingPanel.isPanelExpanded()) {
            slidingPanel.expandPanel();
        }
    }

    public final void expandPanelWhenPlaying(boolean openPlayerView) {
        if (openPlayerView) {
            // The check is posted so it runs after the current message, and it expands only if
            // music is playing at that moment. Removing callbacks clears anything else queued on
            // this handler.
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (slidingPanel != null && !slidingPanel.isPanelExpanded()) {
                        if (PlaybackController.isPlaying()) {
                            slidingPanel.expandPanel();
                        }
                        handler.removeCallbacksAndMessages(null);
                    }
                }
            });
        }
    }

    public final void playAll() {
        // Plays every song id from MediaStoreUtils from index 0, with action code 0.
        PlaybackController.play(MediaStoreUtils.getAllSongIds(PlayQueueActivity.this), 0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public final void ensureServiceConnected() {
        // Binds again only when no service token is held.
        if (serviceToken == null) {
            connectToService();
        }
    }

    @Override
    public final void connectToService() {
        // The token is kept so onNewIntent can unbind before binding again. The activity's current
        // intent is passed to the bind call.
        serviceToken = PlaybackController.bindToService(PlayQueueActivity.this, this, getIntent());
    }

    @Override
    protected void onPause() {
        // cancel a running drag-n-drop
        if (dragDropManager != null) {
            // A drag still in progress is cancelled before pausing, so a half-finished move is not
            // left on screen.
            dragDropManager.cancelDrag();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The new intent is stored first so connectToService passes it along. Unbinding and
        // rebinding then makes the service connection run again with it.
        setIntent(intent);
        PlaybackController.unbindFromService(serviceToken);
        connectToService();
    }

    @Override
    protected void onDestroy() {
        // remove messages from the queue
        uiHandler.removeMessages(1);

        // Undoes the registration made in onCreate and drops the receiver reference.
        unregisterReceiver(musicReceiver);
        musicReceiver = null;
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

        // Each queue list manager is released once and set to null. The null checks allow for the
        // managers never having been created.
        if (dragDropManager != null) {
            dragDropManager.release();
            dragDropManager = null;
        }

        if (swipeManager != null) {
            swipeManager.release();
            swipeManager = null;
        }

        if (touchGuardManager != null) {
            touchGuardManager.release();
            touchGuardManager = null;
        }

        // The animator and adapter are detached before the wrappers are released, so the view no
        // longer uses them.
        if (queueRecyclerView != null) {
            queueRecyclerView.setItemAnimator(null);
            queueRecyclerView.setAdapter(null);
            queueRecyclerView = null;
        }

        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }
        queueAdapter = null;
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        switch (key) {
            case "tinted_status_bar":
                // recreate exists from API 11. Older versions finish the activity and start it
                // again with its own intent.
                if (DeviceUtils.isHoneycomb()) {
                    recreate();
                } else {
                    Intent intent = getIntent();
                    finish();
                    ActivityLauncher.start(PlayQueueActivity.this, intent, R.string.no_app_found);
                }
                break;
            case "tinted_navigation_bar":
                applyNavigationBarTint();
                break;
            case "base_theme":
                applyBaseTheme();
                if (DeviceUtils.isHoneycomb()) {
                    recreate();
                } else {
                    Intent intent = getIntent();
                    finish();
                    ActivityLauncher.start(PlayQueueActivity.this, intent, R.string.no_app_found);
                }
                break;
            case "show_seekbar_thumb":
                updateSeekbarThumb();
                break;
            case "keep_screen_on":
                updateKeepScreenOn();
                break;
            case "show_all_audio":
            case "use_muted_color":
                // Both keys send the same refresh broadcast, with the card extra set to true.
                sendBroadcast(new Intent("player.refresh").putExtra("card", true));
                break;
            case "pause_on_scroll":
                sendBroadcast(new Intent("Main1.LIST_CHANGED").putExtra("scroll", true));
                break;
            case "lock_screen_album_art":
                PlaybackController.setPreference("lock_screen_album_art", AppPreferences.from(PlayQueueActivity.this).lockScreenAlbumArt());
                break;
            case "tint_notification":
                PlaybackController.setPreference("tint_notification", AppPreferences.from(PlayQueueActivity.this).tintNotification());
                break;
            case "blur_album_art_lock_screen":
                PlaybackController.setPreference("blur_album_art_lock_screen", AppPreferences.from(PlayQueueActivity.this).blurAlbumArtLockScreen());
                break;
            case "blur_album_art_widget":
                PlaybackController.setPreference("blur_album_art_widget", AppPreferences.from(PlayQueueActivity.this).blurAlbumArtWidget());
                break;
            case "use_artist_image_lock_screen":
                PlaybackController.setPreference("use_artist_image_lock_screen", AppPreferences.from(PlayQueueActivity.this).useArtistImageLockScreen());
                break;
            case "use_artist_image_widget":
                PlaybackController.setPreference("use_artist_image_widget", AppPreferences.from(PlayQueueActivity.this).useArtistImageWidget());
                break;
            case "use_artist_image_playing_view":
                // Switching between artist and album images reloads the player art and the queue,
                // so the pager pages use the new kind of image.
                useArtistImage = AppPreferences.from(PlayQueueActivity.this).useArtistImagePlayingView();
                loadAlbumArt();
                loadQueue();
                break;
            case "invert_notification":
                PlaybackController.setPreference(key, AppPreferences.from(PlayQueueActivity.this).invertNotification());
                break;
            case "show_volume_controls":
                updateVolumeControlsVisibility();
                break;
            case "use_system_volume":
                updateVolumeBar();
                break;
            case "show_eq":
                showEqItem = AppPreferences.from(PlayQueueActivity.this).isEqualizerShown();
                break;
            case "show_sleep_timer":
                showSleepTimerItem = AppPreferences.from(PlayQueueActivity.this).isSleepTimerShown();
                break;
            case "enable_lockscreen":
                PlaybackController.setPreference("enable_lockscreen", AppPreferences.from(PlayQueueActivity.this).enableLockscreen());
                break;
            case "pause_on_disconnect":
                PlaybackController.setPreference("pause_on_disconnect", AppPreferences.from(PlayQueueActivity.this).pauseOnDisconnect());
                break;
            case "resume_on_connect":
                PlaybackController.setPreference("resume_on_connect", AppPreferences.from(PlayQueueActivity.this).resumeOnConnect());
                break;
            case "pause_on_focus_lost":
                PlaybackController.setPreference("pause_on_focus_lost", AppPreferences.from(PlayQueueActivity.this).pauseOnFocusLost());
                break;
            case "resume_after_phone_call":
                PlaybackController.setPreference("resume_after_phone_call", AppPreferences.from(PlayQueueActivity.this).resumeAfterPhoneCall());
                break;
            case "ignore_other_apps":
                PlaybackController.setPreference("ignore_other_apps", AppPreferences.from(PlayQueueActivity.this).ignoreOtherApps());
                break;
            case "flip_to_pause":
                PlaybackController.setPreference("flip_to_pause", AppPreferences.from(PlayQueueActivity.this).flipToPause());
                break;
            case "shake":
                PlaybackController.setPreference("shake", AppPreferences.from(PlayQueueActivity.this).shakeEnabled());
                break;
            case "obey_headset":
                PlaybackController.setPreference("obey_headset", AppPreferences.from(PlayQueueActivity.this).obeyHeadset());
                break;
            case "pause_on_bluetooth_disconnect":
                PlaybackController.setPreference("pause_on_bluetooth_disconnect",
                        AppPreferences.from(PlayQueueActivity.this).getBoolean("pause_on_bluetooth_disconnect", true));
                break;
            case "high_priority_mode":
                PlaybackController.setPreference("high_priority_mode",
                        AppPreferences.from(PlayQueueActivity.this).getBoolean("high_priority_mode", true));
                break;
            case "stop_after_each_song":
                PlaybackController.setPreference("stop_after_each_song",
                        AppPreferences.from(PlayQueueActivity.this).stopAfterEachSong());
                break;
            case "pause_on_phone_call":
                PlaybackController.setPreference("pause_on_phone_call",
                        AppPreferences.from(PlayQueueActivity.this).pauseOnPhoneCall());
                break;
            // Reapplies the whole background style, including the margin and colors.
            case "background":
                applyBackgroundStyle();
                break;
            case "mini_background":
                miniBackgroundMode = AppPreferences.from(PlayQueueActivity.this).getMiniBackground();
                // Mode 0 needs the artwork palette, so the art is reloaded. The fixed-color modes
                // are applied by applyMiniColors.
                switch (miniBackgroundMode) {
                    case 0:
                        loadAlbumArt();
                        break;
                }
                applyMiniColors();
                break;
            case "previous":
                PlaybackController.setPreference("previous", AppPreferences.from(PlayQueueActivity.this).previousBehavior());
                break;
            case "cross_fade":
                PlaybackController.setPreference(key, AppPreferences.from(PlayQueueActivity.this).crossFade());
                break;
            case "cross_fade_songs":
                PlaybackController.setPreference(key, AppPreferences.from(PlayQueueActivity.this).crossFadeSongs());
                break;
            case "cross_fade_duration":
                // The duration is forwarded as the stored string, with "1000" as the default.
                PlaybackController.setPreference(key, AppPreferences.from(PlayQueueActivity.this)
                        .getString("cross_fade_duration", "1000"));
                break;
            case "play_random":
                // Random play is forwarded as true only for pro users who turned it on.
                PlaybackController.setPreference(key,
                        AppPreferences.from(PlayQueueActivity.this).isProVersion()
                                && AppPreferences.from(PlayQueueActivity.this).getBoolean("play_random", Boolean.valueOf(false)));
                break;
            case "margin_album_art":
                updateAlbumArtMargin();
                break;
            // Re-reads the flag and reapplies the background, which also recomputes the art
            // pager's layout rule.
            case "album_art_below_toolbar":
                albumArtBelowToolbar = AppPreferences.from(PlayQueueActivity.this).getBooleanValue("paid");
                applyBackgroundStyle();
                break;
            case "show_top_rated":
                sendBroadcast(new Intent("Main1.UPDATE_PLAYLIST_INTENT"));
                break;
            case "double_press":
                PlaybackController.setPreference(key, AppPreferences.from(PlayQueueActivity.this).doublePress());
                break;
            case "single_press":
                PlaybackController.setPreference(key, AppPreferences.from(PlayQueueActivity.this).singlePress());
                break;
            case "triple_press":
                PlaybackController.setPreference(key, AppPreferences.from(PlayQueueActivity.this).triplePress());
                break;
            case "support_plugin":
                PlaybackController.setPreference("support_plugin", AppPreferences.from(PlayQueueActivity.this).supportPlugin());
                break;
            case "choose_tab":
                if (DeviceUtils.isHoneycomb()) {
                    recreate();
                } else {
                    Intent intent = getIntent();
                    finish();
                    ActivityLauncher.start(PlayQueueActivity.this, intent, R.string.no_app_found);
                }
                break;
            case "gapless":
                PlaybackController.setPreference(key, AppPreferences.from(PlayQueueActivity.this).gapless(PlaybackDefaults.isGaplessSupported()));
                break;
            case "show_extra_info":
                updateExtraInfoVisibility();
                updateAudioInfo();
                break;
            case "prefer_embedded":
                sendBroadcast(new Intent("MusicService.META_CHANGED"));
                break;
            case "flip_threshold":
                PlaybackController.setPreference(key, AppPreferences.from(PlayQueueActivity.this).flipThreshold());
                break;
            case "shake_threshold":
                PlaybackController.setPreference(key, AppPreferences.from(PlayQueueActivity.this).shakeThreshold());
                break;
            case "previous_track_button":
                PlaybackController.setPreference(key, AppPreferences.from(PlayQueueActivity.this).previousTrackButton());
                break;
            case "headset_connect_volume":
                PlaybackController.setPreference(key, AppPreferences.from(PlayQueueActivity.this).headsetConnectVolume());
                break;
            case "show_total_tracks":
                PlaybackController.setPreference(key, AppPreferences.from(PlayQueueActivity.this).showTotalTracks());
                break;
            case "hide_small_artist":
                broadcast("refresh_artist");
                break;
            case "hide_unknown_artist":
                broadcast("refresh_artist");
                break;
            case "hide_short_tracks":
                broadcast("refresh_track");
                break;
            case "show_empty_genre":
                broadcast("refresh_genre");
                break;
            case "letter_placeholder":
                ArtworkLoader.with(PlayQueueActivity.this)
                        .setLetterPlaceholderEnabled(AppPreferences.from(PlayQueueActivity.this).getLetterPlaceholder());
                break;
            case "service_timeout":
                PlaybackController.setPreference(key, AppPreferences.from(PlayQueueActivity.this).serviceTimeout());
                break;
            // Any of the four gesture keys reloads every cached slot.
            case "single_tap":
            case "double_tap":
            case "top_to_bottom":
            case "bottom_to_top":
                loadGestureActions();
                break;
        }
    }

    private void broadcast(String action) {
        // Sends an intent with only the given action.
        sendBroadcast(new Intent(action));
    }

    public void shareCurrentTrack() {
        // Shares the current track's name, artist and file path, read from the service.
        shareTrack(PlaybackController.getTrackName(), PlaybackController.getArtistName(), PlaybackController.getFilePath());
    }

    protected final void clearQueue() {
        // Clears the list first, then the service queue. The extra progress tick shows "--:--",
        // the panel hides and the drawer header is cleared.
        if (queueAdapter != null) {
            queueAdapter.clearTracks();
        }
        PlaybackController.emptyQueue();
        queueNextRefresh(1);
        hidePanel();
        if (navigationFragment != null) {
            navigationFragment.clearHeader();
        }
        ToastUtils.show(PlayQueueActivity.this, R.string.queue_cleared_successfully, Toast.LENGTH_LONG);
    }

    protected final void onQueueEmpty() {
        // Unlike clearQueue, this also stops playback and shows no toast. It is called when the
        // loader returns no songs or the last row is removed.
        queueNextRefresh(1);
        hidePanel();
        if (navigationFragment != null) {
            navigationFragment.clearHeader();
        }
        PlaybackController.stop();
    }

    public static void playList(List<Song> songs, int action) {
        // A null or empty list does nothing. Otherwise the ids are played from index 0 with the
        // given action.
        if (songs != null && songs.size() != 0) {
            long[] ids = MediaStoreUtils.getSongIds(songs);
            PlaybackController.play(ids, action, 0);
        }
    }

    /**
     * Plays the one song now.
     */
    public static void playSong(Song song) {
        // Replaces the queue with this one song id, using action 0 and start 0.
        PlaybackController.play(new long[]{song.getId()}, 0, 0);
    }

    /**
     * If the requested track is already current, playback is resumed if needed and the full player
     * opens. Otherwise the list is played from position.
     */
    public final void playOrExpand(int position, List<Song> songs, long nowPlayingId) {
        if (songs != null && songs.size() != 0) {
            if (PlaybackController.getAudioId() == nowPlayingId) {
                if (PlaybackController.isPlaying()) {
                    expandPanel();
                } else {
                    PlaybackController.play();
                    expandPanel();
                }
            } else {
                long[] ids = MediaStoreUtils.getSongIds(songs);
                if (ids != null) {
                    PlaybackController.play(ids, 0, position);
                }
            }
        }
    }

    protected static void playFrom(int position, List<Song> songs, int action) {
        // Like playList, but starts at position. A null id array does nothing.
        if (songs != null && songs.size() != 0) {
            long[] ids = MediaStoreUtils.getSongIds(songs);
            if (ids != null) {
                PlaybackController.play(ids, action, position);
            }
        }
    }

    public void showPlayViewPopup(View v) {
        final PopupMenu popup = new PopupMenu(PlayQueueActivity.this, v);

        // The item toggles: show when the lyrics are invisible or gone, hide otherwise.
        if (lyricsScrollView.getVisibility() == View.INVISIBLE
                || lyricsScrollView.getVisibility() == View.GONE) {
            popup.getMenu().add(0, R.string.show_embedded_lyrics, 1, R.string.show_embedded_lyrics);
        } else {
            popup.getMenu().add(0, R.string.hide_embedded_lyrics, 1, R.string.hide_embedded_lyrics);
        }

        // add to favourites item
        if (!PlaybackController.isFavorite()) {
            popup.getMenu().add(0, R.string.menu_add_to_favourite, 1, R.string.menu_add_to_favourite);
        } else {
            popup.getMenu().add(0, R.string.menu_remove_from_favourite, 1,
                    R.string.menu_remove_from_favourite);
        }

        // only show equalizer item if the setting is checked
        if (showEqItem) {
            popup.getMenu().add(0, R.string.equalizer, 1, R.string.equalizer);
        }

        // only show sleep timer item if the setting is checked
        if (showSleepTimerItem) {
            popup.getMenu().add(0, R.string.sleep_timer, 1, R.string.sleep_timer);
        }
        popup.getMenu().add(0, R.string.share, 1, R.string.share);
        popup.getMenu().add(0, R.string.add_to_playlist, 1, R.string.add_to_playlist);
        popup.getMenu().add(0, R.string.search_youtube, 1, R.string.search_youtube);
        popup.getMenu().add(0, R.string.go_album, 1, R.string.go_album);
        popup.getMenu().add(0, R.string.go_artist, 1, R.string.go_artist);
        popup.getMenu().add(0, R.string.clear_queue, 1, R.string.clear_queue);
        popup.getMenu().add(0, R.string.save_queue, 1, R.string.save_queue);
        // The menu is shown before its click listener is set. Clicks arrive only later, from the
        // user.
        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Without a service every item shows a toast and does nothing, because each action
                // reads from the service.
                if (service == null) {
                    ToastUtils.show(PlayQueueActivity.this,
                            R.string.no_songs_to_show_options, Toast.LENGTH_LONG);
                    return false;
                }
                switch (item.getItemId()) {
                    case R.string.add_to_playlist:
                        PlaylistDialogUtils.show(PlayQueueActivity.this, PlaybackController.getAudioId());
                        break;
                    case R.string.equalizer:
                        ActivityLauncher.openEqualizer(PlayQueueActivity.this);
                        break;
                    case R.string.go_album: {
                        openAlbum(PlaybackController.getAlbumId(), PlaybackController.getAlbumName(),
                                PlaybackController.getArtistName());
                        break;
                    }
                    case R.string.go_artist: {
                        openArtist(PlaybackController.getArtistId(), PlaybackController.getArtistName());
                        break;
                    }
                    case R.string.clear_queue:
                        clearQueue();
                        break;
                    case R.string.share:
                        shareCurrentTrack();
                        break;
                    case R.string.sleep_timer:
                        showSleepTimer();
                        break;
                    case R.string.save_queue:
                        PlaylistDialogUtils.show(PlayQueueActivity.this, PlaybackController.getQueue());
                        break;
                    case R.string.show_embedded_lyrics:
                        showLyrics();
                        break;
                    case R.string.hide_embedded_lyrics:
                        hideLyrics();
                        break;
                    case R.string.menu_add_to_favourite:
                        PlaybackController.toggleFavorite();
                        break;
                    case R.string.menu_remove_from_favourite:
                        PlaybackController.toggleFavorite();
                        break;
                    case R.string.search_youtube:
                        final String title = PlaybackController.getTrackName();
                        // First tries the YouTube app's search with the track title. If starting
                        // it throws, a YouTube search page URL is opened with the title appended.
                        try {
                            Intent intent = new Intent(Intent.ACTION_SEARCH);
                            intent.setPackage("com.google.android.youtube");
                            intent.putExtra("query", title);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            startActivity(intent);
                        } catch (Exception e) {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://www.youtube.com/results?search_query="
                                            + title));
                            ActivityLauncher.start(PlayQueueActivity.this, intent, R.string.no_app_found);
                        }
                        break;
                }
                return false;
            }
        });
    }

    protected final void showLyrics() {
        // Loader 40 is initialized once and restarted afterwards, so each call reads the lyrics of
        // the current track. The result is shown by LyricsLoaderCallbacks.
        if (getSupportLoaderManager().getLoader(40) == null) {
            getSupportLoaderManager().initLoader(40, null, new LyricsLoaderCallbacks());
        } else {
            getSupportLoaderManager().restartLoader(40, null, new LyricsLoaderCallbacks());
        }
    }

    private void hideLyrics() {
        // INVISIBLE keeps the space the lyrics take in the layout.
        lyricsScrollView.setVisibility(View.INVISIBLE);
    }

    public final void showSleepTimer() {
        // Shows the sleep timer dialog with the tag "Diag".
        DialogUtils.showDialog(PlayQueueActivity.this, new SleepTimerDialog(), "Diag");
    }

    @Override
    public void onClick(View v) {
        // Every click is ignored while the service is not connected, including the volume and
        // panel buttons.
        if (service != null) {
            int max;
            switch (v.getId()) {
                case R.id.songimage:
                    togglePlaylistView();
                    break;
                case R.id.btnShuffle:
                    PlaybackController.cycleShuffle();
                    break;
                case R.id.btnPrevious:
                    PlaybackController.previous();
                    break;
                case R.id.btnPlay:
                case R.id.mini_btnPlay:
                    PlaybackController.playOrPause();
                    updatePlayPauseButtons();
                    break;
                case R.id.btnNext:
                    PlaybackController.next();
                    break;
                case R.id.btnRepeat:
                    PlaybackController.cycleRepeat();
                    break;
                case R.id.btnPlaylist:
                    // On the playlist button id: when the panel is not expanded, the click plays
                    // or pauses; when it is expanded, it toggles the queue view.
                    boolean expanded;
                    if (!slidingPanel.isPanelExpanded()) {
                        PlaybackController.playOrPause();
                        updatePlayPauseButtons();
                        expanded = false;
                    } else {
                        expanded = true;
                    }
                    if (expanded) {
                        togglePlaylistView();
                    }
                    break;
                case R.id.playoption:
                    if (slidingPanel.isPanelExpanded()) {
                        showPlayViewPopup(v);
                    }
                    break;
                case R.id.back_arrow:
                    if (slidingPanel.isPanelExpanded()) {
                        slidingPanel.collapsePanel();
                    }
                    break;
                case R.id.img_volume_up:
                    max = volumeSeekBar.getMax();
                    // Steps are a tenth of the maximum, clamped to the range. With max 100,
                    // progress 95 goes up to 100 (not 105), and progress 5 goes down to 0.
                    int volume = volumeSeekBar.getProgress() + max / 10;
                    setVolume(volume > max ? max : volume, max);
                    break;
                case R.id.img_volume_down:
                    max = volumeSeekBar.getMax();
                    volume = volumeSeekBar.getProgress() - max / 10;
                    setVolume(volume >= 0 ? volume : 0, max);
                    break;
                case R.id.drag1:
                    expandPanel();
                    break;
            }
        }
    }

    private void setVolume(int newVolume, int max) {
        // Applies the level to the system stream or the player, then moves the bar. The bar move
        // reports fromTouch as false, so onProgressChanged ignores it.
        if (AppPreferences.from(this).useSystemVolume()) {
            setSystemVolume(newVolume, max);
        } else {
            PlaybackController.setPlayerVolume((float) newVolume / max);
        }
        volumeSeekBar.setProgress(newVolume);
    }

    private void setSystemVolume(int newVolume, int max) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Scales the bar value to the stream range and truncates. Bar 50 of 100 with a stream
        // maximum of 15 gives 7.
        int volume = (int) (((float) newVolume / max) * maxStreamVolume);
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private float getSystemVolumeFraction() {
        float value;
        try {
            final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Returns current over maximum for the music stream. Any exception is reported and the
            // value becomes 1, which shows the bar as full.
            int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            value = (float) currVolume / max;
        } catch (Exception e) {
            CrashReporter.logException(e);
            value = 1;
        }
        return value;
    }

    private void togglePlaylistView() {
        // Opens the queue view, hiding the lyrics and tinting the button, when the view is
        // invisible or gone. Otherwise it closes it and resets the button.
        if (queueNotEmptyView.getVisibility() == View.INVISIBLE
                || queueNotEmptyView.getVisibility() == View.GONE) {
            queueNotEmptyView.setVisibility(View.VISIBLE);
            lyricsScrollView.setVisibility(View.INVISIBLE);
            setTintedImage(playlistButton, R.drawable.btn_playlist,
                    new PorterDuffColorFilter(ThemeProvider.get().getAccentColor(),
                            PorterDuff.Mode.MULTIPLY));
        } else {
            resetPlaylistButton(playlistButton);
            queueNotEmptyView.setVisibility(View.INVISIBLE);
        }
    }

    private void setTintedImage(ImageButton view, int imageResource, PorterDuffColorFilter colorFilter) {
        Drawable drawable = ContextCompat.getDrawable(this, imageResource);
        // The filter is set on the button rather than the drawable, so the shared drawable
        // resource is not tinted.
        view.setColorFilter(colorFilter);
        view.setImageDrawable(drawable);
    }

    public final void updatePlayPauseButtons() {
        // Both the mini and the full play buttons show pause while playing and play otherwise.
        if (PlaybackController.isPlaying()) {
            miniPlayButton.setImageResource(R.drawable.btn_pause_light);
            playButton.setImageResource(R.drawable.btn_pause_light);
        } else {
            miniPlayButton.setImageResource(R.drawable.btn_play_light);
            playButton.setImageResource(R.drawable.btn_play_light);
        }
    }

    private static void resetPlaylistButton(ImageButton view) {
        // Restores the plain icon and removes any accent tint.
        view.setImageResource(R.drawable.btn_playlist);
        view.clearColorFilter();
    }

    private void setThemedImage(ImageButton view, int lightThemeResource, int darkThemeResource) {
        // Picks the first resource in the light theme and the second in the dark theme, and
        // removes any tint left from a tinted state.
        if (!isDarkTheme()) {
            view.setImageResource(lightThemeResource);
        } else {
            view.setImageResource(darkThemeResource);
        }
        view.clearColorFilter();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded or anchored panel. An IllegalStateException from the
        // default back handling is reported and the activity is finished instead.
        if (slidingPanel != null && (slidingPanel.isPanelExpanded() ||
                slidingPanel.isPanelAnchored())) {
            slidingPanel.collapsePanel();
        } else {
            try {
                super.onBackPressed();
            } catch (IllegalStateException ex) {
                CrashReporter.logException(ex);
                finish();
            }
        }
    }

    // moves the pager without triggering a track change
    private void updateQueuePositionAt(int newPos) {
        // Negative positions and the page already shown are skipped. The listener is removed
        // around setCurrentItem, so onPageScrollStateChanged sees no change made by the code.
        if (newPos >= 0 && newPos != artPager.getCurrentItem()) {
            artPager.removeOnPageChangeListener(this);
            artPager.setCurrentItem(newPos);
            artPager.addOnPageChangeListener(this);
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Only changes made by the user are sent to the service. Values set by
        // RatingLoaderCallbacks are not sent back.
        if (fromUser) {
            PlaybackController.setRating(rating);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // && binds tighter than ||, so the menu key on the one brand checked is consumed without
        // calling super. Every other key goes to super.
        return (keyCode == KeyEvent.KEYCODE_MENU) && ("LGE".equalsIgnoreCase(Build.BRAND)) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Before Honeycomb, every menu key release opens the options menu. From Honeycomb on, only
        // the brand checked in onKeyDown gets this.
        if (!DeviceUtils.isHoneycomb()) {
            if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_MENU)) {
                openOptionsMenu();
                return true;
            }
        } else {
            if ((keyCode == KeyEvent.KEYCODE_MENU) && ("LGE".equalsIgnoreCase(Build.BRAND))) {
                openOptionsMenu();
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public final void c_(int pos) {
        // Progress slider callback with the chosen position. The seek is sent only while the
        // service is connected.
        if (service != null) {
            PlayQueueActivity.this.seekTo(pos);
        }
    }

    /**
     * Fills the equalizer database with the default presets off the UI thread.
     */
    public final class EqualizerPresetTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            PlayQueueActivity.addDefaultPresets(EqualizerDatabase.open(PlayQueueActivity.this));
            return null;
        }

        @Override
        public final void onPostExecute(Object result) {
            super.onPostExecute(result);

        }
    }

    /**
     * Builds the blurred artwork background for background mode 1 from the bitmap given at
     * construction.
     */
    private final class AlbumArtLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        private Bitmap bitmap;

        AlbumArtLoaderCallbacks(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public final Loader<AlbumArtResult> onCreateLoader(int id, Bundle args) {
            // The loader receives the drawable currently shown, together with the new bitmap.
            return new AlbumArtLoader(PlayQueueActivity.this, blurImageView.getDrawable(), bitmap);
        }

        @Override
        public final void onLoadFinished(Loader loader, Object data) {
            AlbumArtResult result = (AlbumArtResult) data;
            // A null result or drawable hides the blur view. Otherwise the drawable is shown and
            // its transition runs over 500 ms.
            if (result == null || result.drawable == null) {
                blurImageView.setVisibility(View.INVISIBLE);
            } else {
                blurImageView.setImageDrawable(result.drawable);
                blurImageView.setVisibility(View.VISIBLE);
                result.drawable.startTransition(500);
            }
        }

        @Override
        public final void onLoaderReset(Loader loader) {
        }
    }

    //UI handler
    private static final class UiHandler extends Handler {
        /**
         * A weak reference, so a pending refresh message does not keep a finished activity alive.
         */
        private final WeakReference<PlayQueueActivity> activityRef;

        public UiHandler(PlayQueueActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void handleMessage(Message msg) {
            // Message 1 updates the progress and re-queues itself with the returned delay. This
            // keeps the loop going until onDestroy removes it or the activity is collected.
            switch (msg.what) {
                case 1:
                    if (activityRef.get() != null) {
                        activityRef.get().queueNextRefresh(activityRef.get().updateProgress());
                    }
                    break;
            }
        }
    }

    private final class RatingLoaderCallbacks implements LoaderManager.LoaderCallbacks {

        @Override
        public final Loader<Float> onCreateLoader(int id, Bundle args) {
            return new RatingLoader(PlayQueueActivity.this);
        }

        @Override
        public final void onLoadFinished(Loader loader, Object data) {
            Float rating = (Float) data;
            // A null rating leaves the bar and its visibility unchanged. A value makes the rating
            // view visible.
            if (rating != null) {
                songRatingBar.setRating(rating);
                if (ratingContainerView.getVisibility() != View.VISIBLE) {
                    ratingContainerView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public final void onLoaderReset(Loader loader) {
        }
    }

    /**
     * Applies a queue snapshot to the pager (result.songs) and the list (result.queueItems), then
     * places both at the current track.
     */
    private final class SongsLoaderCallbacks implements LoaderManager.LoaderCallbacks {

        @Override
        public final Loader<SongsResult> onCreateLoader(int id, Bundle args) {
            return new SongsLoader(PlayQueueActivity.this);
        }

        @Override
        public final void onLoadFinished(Loader loader, Object data) {
            SongsResult result = (SongsResult) data;

            // An empty or missing song list clears both adapters and then goes through
            // onQueueEmpty, which hides the panel and stops playback.
            if (result.songs == null || result.songs.isEmpty()) {
                if (queueAdapter != null) {
                    queueAdapter.setTracks(new ArrayList());
                }
                if (artPager.getAdapter() != null) {
                    ((AlbumPagerAdapter) artPager.getAdapter()).setSongs(new ArrayList());
                }
                onQueueEmpty();
            } else {
                if (artPager.getAdapter() == null) {
                    artPager.setAdapter(new AlbumPagerAdapter(
                            PlayQueueActivity.this, result.songs, PlayQueueActivity.this));
                } else {
                    ((AlbumPagerAdapter) artPager.getAdapter()).setSongs(result.songs);
                }
                updateQueuePosition();
                // Keeps three pages on each side of the current page alive, so nearby artwork is
                // not reloaded while swiping.
                artPager.setOffscreenPageLimit(3);

                if (queueAdapter != null) {
                    queueAdapter.setTracks(result.queueItems);
                }

                // Both views move to the current track only when the service reports a valid
                // position. The pager moves without triggering a track change.
                if (PlaybackController.getQueuePosition() >= 0 && queueAdapter != null) {
                    updateQueuePositionAt(PlaybackController.getQueuePosition());
                    queueRecyclerView.getLayoutManager()
                            .scrollToPosition(PlaybackController.getQueuePosition());
                }
            }
        }

        @Override
        public final void onLoaderReset(Loader loader) {
        }
    }

    public final class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public final boolean onDoubleTap(MotionEvent e) {
            // A double tap on the lyrics hides them, and the event is reported as consumed.
            hideLyrics();
            return true;
        }
    }

    final class MusicReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The id extra defaults to -1 and is used only for logging.
            long id = intent.getLongExtra("id", -1);
            Log.d("A", "Received intent for action " + intent.getAction()
                    + " for id: " + id);
            Log.d("PlayQueueActivity", "MusicUtilsBroadCastReceiver.onReceive action=" + intent.getAction());
            if ("MusicService.QUEUE_CHANGED".equals(action)) {
                loadQueue();
            } else if ("MusicService.MODE_CHANGED".equals(action)) {
                // Missing repeat or shuffle extras count as 0, which shows the plain icons.
                int repeatMode = intent.getIntExtra("repeat_mode", 0);
                int shuffleMode = intent.getIntExtra("shuffle_mode", 0);
                updateShuffleButton(shuffleMode);
                updateRepeatButton(repeatMode);
            } else if ("MusicService.META_CHANGED".equals(action)) {
                // A metadata change can also be the first track of a queue, so the panel state is
                // checked before the views are filled.
                updatePanelState();
                updateNowPlayingInfo();
            } else if ("MusicService.PLAYSTATE_CHANGED".equals(action)) {
                updatePlayPauseButtons();
            } else if (("volume_change").equals(action)) {
                updateVolumeBar();
            }
        }
    }

    private final class LyricsLoaderCallbacks implements LoaderManager.LoaderCallbacks {

        @Override
        public final Loader<String> onCreateLoader(int id, Bundle args) {
            return new LyricsLoader(PlayQueueActivity.this);
        }

        @Override
        public final void onLoadFinished(Loader loader, Object data) {
            String lyrics = (String) data;
            // A null or empty result shows the no-lyrics message instead of a blank view.
            if (lyrics == null || lyrics.isEmpty()) {
                String emptyErrString = getString(R.string.no_embedded_lyrics_found);
                lyricsView.setText(emptyErrString);
            } else {
                lyricsView.setText(lyrics);
            }
            // Lyrics and the queue view share the same space: showing the lyrics hides the queue
            // and resets the playlist button.
            lyricsScrollView.setVisibility(View.VISIBLE);
            queueNotEmptyView.setVisibility(View.INVISIBLE);
            resetPlaylistButton(playlistButton);
        }

        @Override
        public final void onLoaderReset(Loader loader) {
        }
    }

}
