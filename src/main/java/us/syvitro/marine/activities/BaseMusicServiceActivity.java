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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import us.syvitro.activities.BaseActivity;
import us.syvitro.liquidpro.R;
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
 * Base of the screens bound to the music service: the binding, the song actions of the row menus
 * (album, artist, share, delete, search, details, ringtone, queue, favourite), window bar tints,
 * and the mini player bar of screens without the sliding player (search).
 */
public abstract class BaseMusicServiceActivity extends BaseActivity {
    protected MusicServiceStubs service;
    protected PlaybackController.ServiceToken playerState;
    protected SystemBarTintManager tintManager;

    private View miniPlayer;
    private TextView miniTitle;
    private TextView miniArtist;
    private ImageView miniArt;
    private ImageButton miniPlayButton;
    private BroadcastReceiver miniPlayerReceiver;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = MusicServiceStubs.Stub.asInterface(binder);
            updateNowPlaying();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        ensureServiceConnected();
    }

    @Override
    protected void onDestroy() {
        if (miniPlayerReceiver != null) {
            unregisterReceiver(miniPlayerReceiver);
        }
        PlaybackController.unbindFromService(playerState);
        playerState = null;
        super.onDestroy();
    }

    /** Binds to the music service; the mini player refreshes once connected. */
    public void connectToService() {
        playerState = PlaybackController.bindToService(this, connection, getIntent());
    }

    /** Binds only when no binding is held yet. */
    public void ensureServiceConnected() {
        if (playerState == null) {
            connectToService();
        }
    }

    /** Window set-up before a layout is set: the status and navigation bar colours. */
    protected void initLayout() {
        updateStatusBarColor(ThemeProvider.getInstance().getPrimaryColor());
        applyNavigationBarTint();
    }

    /** Colour that marks an active player button. */
    public int getTintColor() {
        return ThemeProvider.getInstance().getAccentColor();
    }

    // ---- search screen: base views and mini player

    /** Set-up every player screen shares: the toolbar as action bar, and volume keys for music. */
    protected void initBaseViews() {
        initToolbar();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /** Status bar in a darker shade of the theme colour (when tinting is on). */
    protected void setupStatusBar() {
        updateStatusBarColor(ThemeProvider.getInstance().getPrimaryColor());
    }

    /**
     * Wires the layout's mini player (player_mini): play/pause, a tap opens the full player on the
     * main screen, and service broadcasts keep it current.
     */
    protected void setupMiniPlayer() {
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
                updateNowPlaying();
            }
        });
        findViewById(R.id.drag1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BaseMusicServiceActivity.this, MainActivity.class)
                        .putExtra("notify", true)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                ActivityLauncher.startActivitySafely(BaseMusicServiceActivity.this, intent, R.string.no_app_found);
            }
        });
        miniPlayerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateNowPlaying();
            }
        };
        IntentFilter filter = new IntentFilter(MusicService.META_CHANGED);
        filter.addAction(MusicService.PLAYSTATE_CHANGED);
        filter.addAction(MusicService.QUEUE_CHANGED);
        registerReceiver(miniPlayerReceiver, filter);
        updateNowPlaying();
    }

    /** Shows the current track in the mini player, or hides it when nothing is queued. */
    public void updateNowPlaying() {
        if (miniPlayer == null) {
            return;
        }
        if (PlaybackController.getQueueSize() == 0) {
            miniPlayer.setVisibility(View.GONE);
            return;
        }
        miniPlayer.setVisibility(View.VISIBLE);
        miniTitle.setText(PlaybackController.getTrackName());
        miniArtist.setText(PlaybackController.getArtistName());
        miniPlayButton.setImageResource(PlaybackController.isPlaying() ? R.drawable.btn_pause_light : R.drawable.btn_play_light);
        String key = ArtworkKeys.forAlbum(AppPreferences.getInstance(this).getArtworkSource(), PlaybackController.getAlbumId(),
                PlaybackController.getArtistName(), PlaybackController.getAlbumName(), PlaybackController.getFilePath(),
                PlaybackController.getTrackUri());
        ArtworkLoader.with(this).load(miniArt, key, new ArtworkLoader.Callback() {
            @Override
            public void onArtworkLoaded(android.graphics.Bitmap art, android.support.v7.graphics.Palette.Swatch swatch) {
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
        PlaybackController.play(new long[]{song.getId()}, action, position);
    }

    public void goToAlbum(Song song) {
        openAlbum(song.getAlbumId(), song.getAlbum(), song.getArtist());
    }

    public void goToArtist(Song song) {
        openArtist(song.getArtistId(), song.getArtist());
    }

    /** Opens the album's songs; the screen looks the album's artist up itself. */
    public void openAlbum(long albumId, String albumName, String artistName) {
        ActivityLauncher.openAlbum(this, albumName, null, albumId);
    }

    public void openArtist(long artistId, String artistName) {
        ActivityLauncher.openArtist(this, artistName, artistId);
    }

    public void shareSong(Song song) {
        shareTrack(song.getTitle(), song.getArtist(), song.getPath());
    }

    /** Shares the track's audio file (its MediaStore uri, when the path is in the library) and its name. */
    public void shareTrack(String title, String artist, String filePath) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("audio/*")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, title + " - " + artist);
        Uri uri = filePath == null ? null : mediaUriForPath(filePath);
        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        ActivityLauncher.startActivitySafely(this, Intent.createChooser(intent, getString(R.string.share_via)), R.string.no_app_found);
    }

    private Uri mediaUriForPath(String path) {
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst()
                    ? ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /** Searches the web for the song's title and artist. */
    public void searchSong(Song song) {
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH)
                .putExtra(SearchManager.QUERY, song.getTitle() + " " + song.getArtist());
        ActivityLauncher.startActivitySafely(this, intent, R.string.no_app_found);
    }

    /** A dialog with the song's tags, length and file. */
    public void showDetails(Song song) {
        String text = getString(R.string.song_details, song.getTitle(), song.getArtist(), song.getAlbum(),
                song.getTrack(), song.getYear(), FormatUtils.formatDuration(song.getDuration()), song.getPath());
        new AlertDialog.Builder(this)
                .setTitle(R.string.details)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Makes the song the phone's ringtone. Without the system-settings permission the settings
     * page to grant it opens instead.
     */
    public void setAsRingtone(Context context, Song song) {
        if (!Settings.System.canWrite(context)) {
            ToastUtils.show(context, R.string.ringtone_permission, Toast.LENGTH_LONG);
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.getPackageName()));
            ActivityLauncher.startActivitySafely(context, intent, R.string.no_app_found);
            return;
        }
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId());
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
        ToastUtils.show(context, context.getString(R.string.ringtone_set, song.getTitle()), Toast.LENGTH_SHORT);
    }

    /** Marks the song a favourite. */
    void addToFavorites(Song song) {
        PlaybackController.setFavorite(song.getId(), true);
    }

    /** Asks, then deletes the song's file and its library entry. */
    public void deleteSong(Song song) {
        List<Song> songs = new ArrayList<>(1);
        songs.add(song);
        confirmDelete(songs);
    }

    /** Asks, then deletes the selected songs of the list; with none selected only a hint shows. */
    public void deleteSelected(int selectedCount, List<Song> songs) {
        List<Song> selected = new ArrayList<>();
        for (Song song : songs) {
            if (song.isSelected()) {
                selected.add(song);
            }
        }
        if (selectedCount == 0 || selected.isEmpty()) {
            ToastUtils.show(this, R.string.select_songs_first, Toast.LENGTH_SHORT);
            return;
        }
        confirmDelete(selected);
    }

    private void confirmDelete(final List<Song> songs) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete)
                .setMessage(getResources().getQuantityString(R.plurals.delete_songs_confirm, songs.size(), songs.size()))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (Song song : songs) {
                            getContentResolver().delete(ContentUris.withAppendedId(
                                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId()), null, null);
                            if (song.getPath() != null) {
                                new File(song.getPath()).delete();
                            }
                        }
                        // Every list reloads on this broadcast.
                        sendBroadcast(new Intent(MusicService.REFRESH).setPackage(getPackageName()));
                    }
                })
                .show();
    }
}
