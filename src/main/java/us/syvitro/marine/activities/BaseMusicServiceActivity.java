/*
 * Binds each screen to the music service and gives it the song actions of the row menus and an
 * optional mini player bar. onStart binds once through ensureServiceConnected and keeps the token
 * in serviceToken. The connection stores the binder's interface in service and refreshes the mini
 * player. onDestroy unregisters the mini player receiver, unbinds and drops the token.
 * setupMiniPlayer must run after a layout with the mini player views is set; until then
 * updateNowPlaying does nothing. The song actions hand their work to PlaybackController,
 * ActivityLauncher, the content resolver or a dialog.
 */
package us.syvitro.marine.activities;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.util.Collections;
import java.util.List;

import us.syvitro.activities.BaseActivity;
import us.syvitro.liquidpro.R;
import us.syvitro.marine.adapters.ItemAdapter;
import us.syvitro.marine.e.ArtworkLoader;
import us.syvitro.marine.helpers.ActivityLauncher;
import us.syvitro.marine.helpers.PlaybackController;
import us.syvitro.marine.helpers.ThemeHelper;
import us.syvitro.marine.service.MusicService;
import us.syvitro.marine.service.MusicServiceStubs;
import us.syvitro.model.Song;
import us.syvitro.utils.AppPreferences;
import us.syvitro.utils.ArtworkKeys;
import us.syvitro.utils.FormatUtils;
import us.syvitro.utils.ThemeProvider;
import us.syvitro.utils.ToastUtils;

/**
 * Base of the screens bound to the music service: the binding, the song actions of the row menus,
 * and the mini player bar of screens without the sliding player (search).
 */
public abstract class BaseMusicServiceActivity extends BaseActivity {
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so any reader has
     * to allow for null.
     */
    protected MusicServiceStubs service;
    /**
     * Non-null once a bind was requested; ensureServiceConnected checks it so that only one bind
     * is made, and onDestroy sets it back to null after unbinding.
     */
    protected PlaybackController.ServiceToken serviceToken;
    protected SystemBarTintManager tintManager;

    /**
     * Stays null unless setupMiniPlayer ran, which makes updateNowPlaying a no-op on screens
     * without the bar.
     */
    private View miniPlayer;
    private TextView miniTitle;
    private TextView miniArtist;
    private ImageView miniArt;
    private ImageButton miniPlayButton;
    /**
     * Only setupMiniPlayer creates and registers this receiver, and onDestroy unregisters it only
     * when it is set. Screens that never show the bar therefore never unregister a receiver they
     * did not register.
     */
    private BroadcastReceiver miniPlayerReceiver;

    /**
     * Handed to PlaybackController.bindToService; the system calls it back on the main thread when
     * the binding is made or lost.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Turns the raw binder into the service's interface, which the rest of the activity
            // reads through the service field.
            service = MusicServiceStubs.Stub.asInterface(binder);
            // Bindings finish asynchronously, so the bar is refreshed again once the service state
            // can be read.
            updateNowPlaying();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding itself stays registered and onServiceConnected fires again when the
            // service comes back. serviceToken is left set, so ensureServiceConnected will not
            // bind a second time.
            service = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, but the token survives stop and start, so repeated onStart calls do
        // not stack bindings.
        ensureServiceConnected();
    }

    @Override
    protected void onDestroy() {
        if (miniPlayerReceiver != null) {
            unregisterReceiver(miniPlayerReceiver);
        }
        // Unbinds before super.onDestroy. The token is cleared so that a later
        // ensureServiceConnected would bind anew.
        PlaybackController.unbindFromService(serviceToken);
        serviceToken = null;
        super.onDestroy();
    }

    public void connectToService() {
        // The returned token is what onDestroy hands back to unbind.
        serviceToken = PlaybackController.bindToService(this, connection, getIntent());
    }

    public void ensureServiceConnected() {
        if (serviceToken == null) {
            connectToService();
        }
    }

    /** Window set-up before a layout is set: status and navigation bar colours. */
    protected void initLayout() {
        updateStatusBarColor(ThemeProvider.getInstance().getPrimaryColor());
        applyNavigationBarTint();
    }

    /** Colour of an active player button. */
    public int getTintColor() {
        return ThemeProvider.getInstance().getAccentColor();
    }

    /** The toolbar as action bar, and volume keys for music. */
    protected void initBaseViews() {
        setupToolbar();
        // Hardware volume keys then change the music stream rather than the ringer, even while
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    protected void setupStatusBar() {
        updateStatusBarColor(ThemeProvider.getInstance().getPrimaryColor());
    }

    /** Wires the layout's mini player (player_mini): play/pause, a tap opens the full player on the main screen. */
    protected void setupMiniPlayer() {
        // drag is the bar whose visibility updateNowPlaying toggles; drag1 below is the area whose
        // tap opens the full player.
        miniPlayer = findViewById(R.id.drag);
        miniTitle = (TextView) findViewById(R.id.mini_songTitle);
        miniArtist = (TextView) findViewById(R.id.mini_curr_artist);
        miniArt = (ImageView) findViewById(R.id.mini_curr_icon);
        miniPlayButton = (ImageButton) findViewById(R.id.mini_btnPlay);
        ThemeHelper.applyBackground(this, findViewById(R.id.bg), ThemeProvider.getInstance().getPrimaryColor());
        miniPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaybackController.playOrPause();
            }
        });
        findViewById(R.id.drag1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and
                // closes the screens above it, instead of stacking a new copy; the "notify" extra
                // travels with the intent.
                ActivityLauncher.start(BaseMusicServiceActivity.this,
                        new Intent(BaseMusicServiceActivity.this, MainActivity.class).putExtra("notify", true)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        R.string.no_app_found);
            }
        });
        // Any metadata, play-state or queue broadcast from the service redraws the whole bar.
        miniPlayerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateNowPlaying();
            }
        };
        IntentFilter filter = new IntentFilter(MusicService.META_CHANGED);
        filter.addAction(MusicService.PLAYSTATE_CHANGED);
        filter.addAction(MusicService.QUEUE_CHANGED);
        // Registered here and unregistered only in onDestroy, so the bar keeps updating for the
        // activity's whole life, not just while it is visible.
        registerReceiver(miniPlayerReceiver, filter);
        // First fill, so the bar is right before the first broadcast arrives.
        updateNowPlaying();
    }

    /** Shows the current track in the mini player, or hides it when nothing is queued. */
    public void updateNowPlaying() {
        // Also reached from onServiceConnected, which can run before or without setupMiniPlayer.
        if (miniPlayer == null) {
            return;
        }
        // An empty queue hides the bar, but the texts and artwork below are still updated.
        miniPlayer.setVisibility(PlaybackController.getQueueSize() == 0 ? View.GONE : View.VISIBLE);
        miniTitle.setText(PlaybackController.getTrackName());
        miniArtist.setText(PlaybackController.getArtistName());
        miniPlayButton.setImageResource(PlaybackController.isPlaying() ? R.drawable.btn_pause_light : R.drawable.btn_play_light);
        // The artwork key is built from the preferred artwork source and the current track's album
        // id, artist, album, file path and URI.
        String key = ArtworkKeys.forAlbum(AppPreferences.getInstance(this).getArtworkSource(), PlaybackController.getAlbumId(),
                PlaybackController.getArtistName(), PlaybackController.getAlbumName(), PlaybackController.getFilePath(),
                PlaybackController.getTrackUri());
        // Only the failure callback does anything. It shows a letter drawable made from the track
        // name when letter placeholders are on, and the small default artwork otherwise.
        ArtworkLoader.with(this).load(miniArt, key, new ArtworkLoader.Callback() {
            @Override
            public void onArtworkLoaded(Bitmap art, Palette.Swatch swatch) {
            }

            @Override
            public void onArtworkFailed() {
                if (ArtworkLoader.with(BaseMusicServiceActivity.this).isLetterPlaceholderEnabled()) {
                    miniArt.setImageDrawable(ArtworkLoader.getLetterDrawable(PlaybackController.getTrackName()));
                } else {
                    miniArt.setImageResource(R.drawable.default_artwork_small);
                }
            }

            @Override
            public void onArtworkCleared() {
            }
        });
    }

    // ---- song actions of the row menus

    /** Queues the song with a PlaybackController action (1 play next, 2 add to the end). */
    public void enqueueSong(Song song, int action, int position) {
        // Wraps the one id in an array; action and position go to PlaybackController.play
        // unchanged.
        PlaybackController.play(new long[]{song.getId()}, action, position);
    }

    public void goToAlbum(Song song) {
        openAlbum(song.getAlbumId(), song.getAlbum(), song.getArtist());
    }

    public void goToArtist(Song song) {
        openArtist(song.getArtistId(), song.getArtist());
    }

    /** The album screen looks the album's artist up itself. */
    public void openAlbum(long albumId, String albumName, String artistName) {
        ActivityLauncher.openAlbum(this, albumName, null, albumId);
    }

    public void openArtist(long artistId, String artistName) {
        ActivityLauncher.openArtist(this, artistName, artistId);
    }

    public void shareSong(Song song) {
        // The path may be null, in which case shareTrack sends text only.
        shareTrack(song.getTitle(), song.getArtist(), song.getPath());
    }

    /** Shares the track's name and, when its path is in the library, its audio file. */
    public void shareTrack(String title, String artist, String filePath) {
        // Starts as a plain-text share of "title - artist", e.g. "Song - Band"; the audio part is
        // added below only when the file is found.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, title + " - " + artist);
        // Looks for the library row whose DATA column equals the exact path. A null path skips the
        // query, and the query itself may also return null.
        Cursor cursor = filePath == null ? null : getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=?", new String[]{filePath}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // When a row is found, the type becomes audio and the row's content URI is
                // attached with a read grant, so the receiving app can open the file; the text
                // extras stay.
                intent.setType("audio/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra(Intent.EXTRA_STREAM,
                        ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
            }
            // Closed whether or not a row matched.
            cursor.close();
        }
        // A chooser is always shown, even when only text is shared.
        ActivityLauncher.start(this, Intent.createChooser(intent, getString(R.string.share_via)), R.string.no_app_found);
    }

    /** Web search for the song's title and artist. */
    public void searchSong(Song song) {
        // The query is title and artist joined by a space, e.g. "Song Band".
        ActivityLauncher.start(this, new Intent(Intent.ACTION_WEB_SEARCH)
                .putExtra(SearchManager.QUERY, song.getTitle() + " " + song.getArtist()), R.string.no_app_found);
    }

    public void showDetails(Song song) {
        // The format arguments go in this order: title, artist, album, track, year, formatted
        // duration, path; the song_details string has to use them in that order.
        new AlertDialog.Builder(this)
                .setTitle(R.string.details)
                .setMessage(getString(R.string.song_details, song.getTitle(), song.getArtist(), song.getAlbum(),
                        song.getTrack(), song.getYear(), FormatUtils.formatDuration(song.getDuration()), song.getPath()))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Makes the song the ringtone; without the system-settings permission its settings page opens instead. */
    public void setAsRingtone(Context context, Song song) {
        // From API 23 on, writing system settings needs a grant the user gives on a settings page.
        // In that case this app's page on that screen opens and nothing is set; the user has to
        // choose the action again after granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            ToastUtils.show(context, R.string.ringtone_permission, Toast.LENGTH_LONG);
            ActivityLauncher.start(context, new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + context.getPackageName())), R.string.no_app_found);
            return;
        }
        // The ringtone points at the song's library content URI built from its id, not at its file
        // path.
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE,
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId()));
        ToastUtils.show(context, context.getString(R.string.ringtone_set, song.getTitle()), Toast.LENGTH_SHORT);
    }

    void addToFavorites(Song song) {
        PlaybackController.setFavorite(song.getId(), true);
    }

    public void deleteSong(Song song) {
        // A single song goes through the same confirmation as a multi-selection.
        confirmDelete(Collections.singletonList(song));
    }

    /** Deletes the songs of the list that are selected; with none only a hint shows. */
    public void deleteSelected(int selectedCount, List<Song> songs) {
        // The selection is read from the songs themselves through ItemAdapter.selectedOf.
        List<Song> selected = ItemAdapter.selectedOf(songs);
        if (selected.isEmpty()) {
            ToastUtils.show(this, R.string.select_songs_first, Toast.LENGTH_SHORT);
        } else {
            confirmDelete(selected);
        }
    }

    /**
     * After a yes, takes the songs out of the play queue and deletes the files and their library
     * entries; every list reloads on MusicService.REFRESH.
     */
    private void confirmDelete(final List<Song> songs) {
        // Nothing is removed until the positive button is pressed; cancel just closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.delete_songs_confirm, songs.size()))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (Song song : songs) {
                            // The queue is read again for each song because the removals for the
                            // previous song changed it.
                            long[] queue = PlaybackController.getQueue();
                            // Walks backwards so that removing index i does not shift entries not
                            // yet checked. A song queued at 2 and 5 loses both: 5 goes first, and
                            // 2 is still valid.
                            for (int i = queue.length - 1; i >= 0; i--) {
                                if (queue[i] == song.getId()) {
                                    PlaybackController.removeQueueEntry(i);
                                }
                            }
                            // The library row is deleted by id first; the file follows only when a
                            // path is known.
                            getContentResolver().delete(ContentUris.withAppendedId(
                                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId()), null, null);
                            // A song without a path loses only its queue entries and its library
                            // row.
                            if (song.getPath() != null) {
                                new File(song.getPath()).delete();
                            }
                        }
                        // A single broadcast after all deletions, limited to this app's package,
                        // so the lists reload once.
                        sendBroadcast(new Intent(MusicService.REFRESH).setPackage(getPackageName()));
                    }
                })
                .show();
    }
}
