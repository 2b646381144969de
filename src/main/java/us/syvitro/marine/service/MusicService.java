/*
 * Runs playback as a started and bound Android service: a list of audio ids, an index into it, and
 * a MediaPlayer prepared for the entry at that index. Binder clients, notification buttons, the
 * media session, headset presses, device broadcasts and motion all lead into the same synchronized
 * methods. These move queuePosition through open, start the player, and fade its volume on the
 * main-thread handler. Each state change goes out through sendChange, which broadcasts it inside
 * the app and refreshes the notification, the session, the idle timeout and the sensor listening.
 * Settings come from values the screens hand over, else from the saved preferences.
 */
package us.syvitro.marine.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import us.syvitro.liquidpro.R;
import us.syvitro.marine.activities.MainActivity;
import us.syvitro.marine.e.ArtworkLoader;
import us.syvitro.marine.f.AlbumArtLoader;
import us.syvitro.marine.fragments.EqualizerFragment;
import us.syvitro.marine.helpers.PlaybackDefaults;
import us.syvitro.utils.AppPreferences;
import us.syvitro.utils.ArtworkKeys;
import us.syvitro.utils.MediaStoreUtils;

/**
 * The music player: a queue of MediaStore audio ids played on a {@link MediaPlayer}, with shuffle,
 * repeat, sleep timer, per-track rating/favourite, a playback notification and change broadcasts.
 */
public class MusicService extends Service implements MusicServiceStubs, MediaPlayer.OnCompletionListener {

    /**
     * Actions sent by sendChange. Each broadcast is limited to this package and carries the id,
     * repeat_mode and shuffle_mode extras.
     */
    public static final String META_CHANGED = "MusicService.META_CHANGED";
    public static final String PLAYSTATE_CHANGED = "MusicService.PLAYSTATE_CHANGED";
    public static final String QUEUE_CHANGED = "MusicService.QUEUE_CHANGED";
    public static final String MODE_CHANGED = "MusicService.MODE_CHANGED";
    public static final String REFRESH = "MusicService.REFRESH";
    /**
     * Sent both for the player's own volume and when the system music stream changes.
     */
    public static final String VOLUME_CHANGED = "volume_change";

    /** The system's broadcast of a changed stream volume (AudioManager's hidden VOLUME_CHANGED_ACTION). */
    private static final String SYSTEM_VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";
    /** The notification's buttons, handled in onStartCommand. */
    private static final String ACTION_PREVIOUS = "MusicService.PREVIOUS";
    private static final String ACTION_TOGGLE = "MusicService.TOGGLE";
    private static final String ACTION_NEXT = "MusicService.NEXT";
    /**
     * The low-importance channel, used unless high_priority_mode is on.
     */
    private static final String CHANNEL_ID = "playback";
    /** high_priority_mode's channel: from API 26 the channel's importance decides, not the priority. */
    private static final String HIGH_CHANNEL_ID = "playback_high";
    /**
     * One id for the whole service, so every update replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * A fade advances one step per tick: a 2000 ms fade takes 40 steps of 0.025.
     */
    private static final int FADE_STEP_MS = 50;
    /**
     * Presses closer together than this add up to one count.
     */
    private static final int PRESS_INTERVAL_MS = 500;
    /**
     * Minimum time between two shake skips.
     */
    private static final int SHAKE_INTERVAL_MS = 1000;

    /**
     * The binder handed to every client wraps this instance.
     */
    private final IBinder binder = new MusicServiceStubs.Stub(this);
    /**
     * Fades, the sleep timer, the timeout and the press counter are all posted here on the main
     * thread; onDestroy clears them all in one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Uses pause, so the sleep timer also fades out first when cross_fade is on.
     */
    private final Runnable sleepAction = new Runnable() {
        @Override
        public void run() {
            pause();
        }
    };
    /** The system's events the service listens to while it runs. */
    private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores the sticky broadcast replayed at registration, so a state that held before
            // the service started triggers nothing.
            if (!isInitialStickyBroadcast()) {
                onDeviceEvent(intent);
            }
        }
    };
    private final AudioManager.OnAudioFocusChangeListener focusListener = this::onFocusChange;
    /** Acts on the headset presses counted within PRESS_INTERVAL_MS. */
    private final Runnable pressAction = this::actOnPresses;
    /**
     * Registered only through updateMotionListening.
     */
    private final SensorEventListener motionListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            onMotion(event.values);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    /**
     * Values handed over by setPreference. flag and number read them before the saved preferences,
     * and a key stays until it is overwritten.
     */
    private final Map<String, Object> preferences = new HashMap<>();
    /**
     * Audio ids, duplicates allowed; queuePosition indexes into this list.
     */
    private final List<Long> queue = new ArrayList<>();
    /** Queue indices played before the current one in shuffle, for previous(). */
    private final List<Integer> history = new ArrayList<>();
    private final Random random = new Random();

    /** Releases the player and stops the service after service_timeout minutes without playing. */
    private final Runnable timeout = this::timeOut;
    /** Steps the fade level towards its target (cross_fade, cross_fade_songs). */
    private final Runnable fadeStep = this::stepFade;
    /** With cross_fade_songs, fades the playing track out over its last part. */
    private final Runnable endFade = () -> fade(0f, true, null);

    /**
     * Replaced on each gapless hand-over and on timeout, so it must be read afresh rather than
     * kept.
     */
    private MediaPlayer player;
    /** Gapless playback: the entry at nextPosition, prepared and chained to the player. */
    private MediaPlayer nextPlayer;
    /**
     * Queue index of nextPlayer; it means something only while nextPlayer is set.
     */
    private int nextPosition = -1;
    /** The share of the player volume the fades let through, and where it goes; afterFade runs there. */
    private float fadeLevel = 1f;
    private float fadeTarget = 1f;
    /**
     * The change per tick. A value of 1 finishes the fade in a single step.
     */
    private float fadeStepSize = 1f;
    /**
     * Runs once, when the fade reaches its target.
     */
    private Runnable afterFade;
    /**
     * Holds rating_ and favorite_ entries keyed by audio id.
     */
    private SharedPreferences trackData;
    /** Media buttons arrive through it. */
    private MediaSessionCompat session;
    /**
     * Set when a transient focus loss paused playback, so the next gain resumes it.
     */
    private boolean pausedByFocus;
    /**
     * Set when a call paused playback, so the idle state can resume it.
     */
    private boolean pausedByCall;
    private boolean listeningToMotion;
    /**
     * Starts one interval in the past so that the first shake counts at once.
     */
    private long lastShake = -SHAKE_INTERVAL_MS;
    /**
     * Counted until pressAction fires, then reset.
     */
    private int presses;
    /**
     * -1 while no entry is current.
     */
    private int queuePosition = -1;
    /**
     * 0 off, 1 on.
     */
    private int shuffleMode;
    /**
     * 0 off, 1 all, 2 current track.
     */
    private int repeatMode;
    /**
     * True only while the player holds a prepared source; the getters, seek and applyVolume check
     * it before touching the player.
     */
    private boolean prepared;
    /**
     * The intended state: pause clears it at once, even while the fade-out is still running.
     */
    private boolean playing;
    /** The timeout released the player at resumePosition; the notification stays away until a start. */
    private boolean timedOut;
    /**
     * Milliseconds to seek to when play reopens the track after a timeout; 0 otherwise.
     */
    private int resumePosition;
    /**
     * The user volume from 0 to 1; the player receives volume times fadeLevel.
     */
    private float volume = 1f;

    /**
     * -1 when no track is loaded; the notification is cancelled then.
     */
    private long audioId = -1;
    private long artistId;
    private long albumId;
    private String title;
    private String artist;
    private String album;
    private String path;

    @Override
    public void onCreate() {
        super.onCreate();
        // A player exists before any track is loaded, so getAudioSessionId works from the start.
        player = newPlayer();
        trackData = getSharedPreferences("track_data", MODE_PRIVATE);
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager().createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.service_notification_channel), NotificationManager.IMPORTANCE_LOW));
            NotificationChannel high = new NotificationChannel(HIGH_CHANNEL_ID,
                    getString(R.string.service_notification_channel_high), NotificationManager.IMPORTANCE_HIGH);
            // The high-importance channel makes no sound, so track changes do not chime.
            high.setSound(null, null);
            notificationManager().createNotificationChannel(high);
        }
        // The device events that onDeviceEvent handles.
        IntentFilter filter = new IntentFilter(SYSTEM_VOLUME_CHANGED);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(deviceReceiver, filter);
        session = new MediaSessionCompat(this, "MusicService");
        // Routes the session's transport controls to the same methods the binder uses.
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent intent) {
                KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // A key handled by onMediaButton stops here. Otherwise the session's default
                // handling turns it into onPlay, onPause and the others. With obey_headset off,
                // onMediaButton returns true and every key is dropped.
                return key != null && onMediaButton(key) || super.onMediaButtonEvent(intent);
            }

            @Override
            public void onPlay() {
                play();
            }

            @Override
            public void onPause() {
                pause();
            }

            @Override
            public void onSkipToNext() {
                next();
            }

            @Override
            public void onSkipToPrevious() {
                previous();
            }
        });
        // with the session inactive (enable_lockscreen off) the system sends media buttons here,
        // filling in the key: from API 31 that takes a mutable PendingIntent
        session.setMediaButtonReceiver(PendingIntent.getService(this, 0,
                new Intent(Intent.ACTION_MEDIA_BUTTON, null, this, MusicService.class),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
        // Applies enable_lockscreen at startup, with metadata that is still empty.
        updateSession(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Anything other than a notification button, including a plain start, goes to
        // handleIntent, which acts only on media-button intents.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PREVIOUS.equals(action)) {
            previous();
        } else if (ACTION_TOGGLE.equals(action)) {
            playOrPause();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        } else {
            MediaButtonReceiver.handleIntent(session, intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Drops every pending fade, timer, timeout and press action before the player they touch
        // is released.
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(deviceReceiver);
        audioManager().abandonAudioFocus(focusListener);
        sensorManager().unregisterListener(motionListener);
        session.release();
        // The chained player goes first, while the current one can still be unlinked from it.
        releaseNext();
        player.release();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public synchronized void play(long[] ids, int action, int position) {
        // A null or empty list changes nothing.
        if (ids == null || ids.length == 0) {
            return;
        }
        List<Long> list = new ArrayList<>(ids.length);
        for (long id : ids) {
            list.add(id);
        }
        // Actions 1 and 2 insert without replacing: 1 goes right after the current entry, 2 at the
        // end. With queue [a,b,c] at position 0, play next of [x] gives [a,x,b,c]. Into an empty
        // queue both append and start entry 0.
        if (action == 1 || action == 2) {
            boolean wasEmpty = queue.isEmpty();
            // Inserting shifts indices, so the recorded shuffle history is dropped.
            history.clear();
            queue.addAll(action == 1 && !wasEmpty ? queuePosition + 1 : queue.size(), list);
            sendChange(QUEUE_CHANGED);
            if (wasEmpty) {
                openAndPlay(0);
            } else {
                // The entry after the current one may have changed, so the gapless player is
                // prepared again.
                prepareNext();
            }
            return;
        }
        // A shuffled list always starts at its first entry, whatever position was passed.
        if (action == 3) {
            Collections.shuffle(list, random);
            position = 0;
        }
        queue.clear();
        queue.addAll(list);
        history.clear();
        sendChange(QUEUE_CHANGED);
        // An out-of-range position falls back to 0.
        openAndPlay(position >= 0 && position < ids.length ? position : 0);
    }

    @Override
    public synchronized void play() {
        // After stop or a timeout, prepared is false, so the current entry is reopened first; a
        // failed open leaves nothing to start.
        if (!prepared && queuePosition >= 0 && open(queuePosition)) {
            // after the timeout, the track goes on from where it was released
            player.seekTo(resumePosition);
        }
        // Does nothing when already playing or when nothing could be prepared.
        if (prepared && !playing) {
            start(crossFade());
            sendChange(PLAYSTATE_CHANGED);
        }
    }

    /** Starts the player, from silence fading in over the cross-fade time when slowly. */
    private void start(boolean slowly) {
        // With ignore_other_apps on, audio focus is never requested, so other apps are not asked
        // to pause.
        if (!ignoreOtherApps()) {
            audioManager().requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        // Only a silent player is set to the fade's starting level. A player still fading out from
        // a pause keeps its current level and fades up from there.
        if (!player.isPlaying()) {
            fadeLevel = slowly ? 0f : 1f;
            applyVolume();
        }
        player.start();
        playing = true;
        // Clearing timedOut lets updateNotification show the notification again.
        timedOut = false;
        resumePosition = 0;
        // When slowly is false, the fade jumps straight to full level in one step.
        fade(1f, slowly, null);
        // Reposts the end-of-track fade for the current position.
        scheduleEndFade();
    }

    /** With cross_fade, the player fades out before it pauses. */
    private synchronized void pause() {
        if (playing) {
            playing = false;
            // A pending end fade must not fight the pause fade.
            handler.removeCallbacks(endFade);
            // The player itself pauses only when the fade reaches 0. playing is already false, so
            // a play() during the fade restarts at once and its fade replaces this one, dropping
            // player::pause.
            fade(0f, crossFade(), player::pause);
            sendChange(PLAYSTATE_CHANGED);
        }
    }

    @Override
    public synchronized void playOrPause() {
        if (playing) {
            pause();
        } else {
            play();
        }
    }

    /** Releases the track; the queue stays and play() opens its current entry again. */
    @Override
    public synchronized void stop() {
        // Fades are cancelled first, so no pending step or player::pause touches the reset player.
        cancelFades();
        releaseNext();
        player.reset();
        prepared = false;
        playing = false;
        sendChange(PLAYSTATE_CHANGED);
    }

    @Override
    public synchronized void next() {
        // byUser is true: repeat-one is skipped, and the end of the queue wraps to 0.
        int index = nextIndex(true);
        if (index >= 0) {
            goTo(index, true);
        }
    }

    @Override
    public synchronized void previous() {
        if (queue.isEmpty()) {
            return;
        }
        // previous holds a number of seconds. With 3, a track past 3000 ms restarts instead of
        // going back; 0 or less always goes back.
        int seconds = number("previous", prefs().previousBehavior());
        if (prepared && seconds > 0 && player.getCurrentPosition() > seconds * 1000) {
            seek(0);
            return;
        }
        int index;
        // In shuffle, the last recorded entry comes back. Otherwise the one before is chosen, and
        // from the first entry the last one only with repeat all.
        if (shuffleMode == 1 && !history.isEmpty()) {
            index = history.remove(history.size() - 1);
        } else if (queuePosition > 0) {
            index = queuePosition - 1;
        } else {
            index = repeatMode == 1 ? queue.size() - 1 : 0;
        }
        openAndPlay(index);
    }

    @Override
    public synchronized void onCompletion(MediaPlayer mp) {
        // Only the current player's completion, with a chained player present, counts as a gapless
        // hand-over.
        if (mp == player && nextPlayer != null) {
            // gapless: the chained player has started by itself
            if (shuffleMode == 1) {
                history.add(queuePosition);
            }
            // The finished player is released and the chained one becomes current. open is
            // bypassed, so queuePosition, audioId and the metadata are set here.
            player.release();
            player = nextPlayer;
            nextPlayer = null;
            queuePosition = nextPosition;
            audioId = queue.get(queuePosition);
            loadMetadata();
            cancelFades();
            // With cross_fade_songs the new track sits at level 0. Since start sees that player
            // already playing, it keeps this level and fades in from it.
            fadeLevel = crossFadeSongs() ? 0f : 1f;
            start(crossFadeSongs());
            sendChange(META_CHANGED);
            // Chains the entry after the new current one.
            prepareNext();
            return;
        }
        // byUser is false: repeat-one replays the track, and without repeat all the end of the
        // queue gives -1.
        int index = nextIndex(false);
        // When the queue has run out, play_random appends one random library song and plays it.
        if (index < 0 && playRandom()) {
            long[] ids = MediaStoreUtils.getAllSongIds(this);
            if (ids.length > 0) {
                queue.add(ids[random.nextInt(ids.length)]);
                index = queue.size() - 1;
                sendChange(QUEUE_CHANGED);
            }
        }
        // At the end of the queue the player stays on the finished track; only the state flags
        // change.
        if (index < 0) {
            playing = false;
            sendChange(PLAYSTATE_CHANGED);
        } else {
            // stop_after_each_song opens the next entry without starting it.
            goTo(index, !stopAfterEachSong());
        }
    }

    /** The entry after the current one (random other one in shuffle), or -1; a user's skip wraps. */
    private int nextIndex(boolean byUser) {
        int size = queue.size();
        if (size == 0) {
            return -1;
        }
        if (repeatMode == 2 && !byUser) {
            return queuePosition;
        }
        // Shuffle picks evenly among the other entries: a draw from 0 to size-2 skips over the
        // current index. With size 5 and position 2, a draw of 2 becomes 3 and a draw of 3 becomes
        // 4, so 2 is never chosen.
        if (shuffleMode == 1 && size > 1) {
            int index = random.nextInt(size - 1);
            return index >= queuePosition ? index + 1 : index;
        }
        if (queuePosition + 1 < size) {
            return queuePosition + 1;
        }
        // byUser wraps to 0 even without repeat all.
        return repeatMode == 1 || byUser ? 0 : -1;
    }

    /** Opens index (playing it or not), remembering the current entry for shuffle's previous(). */
    private void goTo(int index, boolean play) {
        // Only a move to a different entry is recorded, so repeat-one replays do not fill the
        // history.
        if (shuffleMode == 1 && queuePosition >= 0 && index != queuePosition) {
            history.add(queuePosition);
        }
        if (play) {
            openAndPlay(index);
        } else {
            playing = false;
            open(index);
            sendChange(PLAYSTATE_CHANGED);
        }
    }

    private void openAndPlay(int index) {
        boolean wasPlaying = playing;
        boolean opened = open(index);
        // playing is reset so that a failed open reports stopped; start sets it again on success.
        // The broadcast goes out only when the state differs from before, so playing to playing
        // sends none.
        playing = false;
        if (opened) {
            // Track changes fade in only with cross_fade_songs.
            start(crossFadeSongs());
        }
        if (wasPlaying != playing) {
            sendChange(PLAYSTATE_CHANGED);
        }
    }

    /** Makes the entry at index current and prepares its file; false when it can't be played. */
    private boolean open(int index) {
        // queuePosition and the metadata move even when the file cannot be played, so listeners
        // see the entry that failed.
        queuePosition = index;
        audioId = queue.get(index);
        loadMetadata();
        cancelFades();
        player.reset();
        prepared = false;
        // Without a MediaStore row or a DATA value, path is null and prepared stays false.
        if (path != null) {
            try {
                player.setDataSource(path);
                player.prepare();
                prepared = true;
                applyVolume();
            } catch (IOException | RuntimeException e) {
                Log.w("MusicService", "Cannot play " + path, e);
                player.reset();
            }
        }
        sendChange(META_CHANGED);
        // Sets up the chained player for whatever follows this entry, or clears it.
        prepareNext();
        return prepared;
    }

    /** With gapless on, prepares the entry that follows on a second player chained to the current one. */
    private void prepareNext() {
        // Any earlier chain is undone first, so the chain always matches the current queue and
        // settings.
        releaseNext();
        // Gapless needs a prepared current player, gapless on (its default depends on the API
        // level) and stop_after_each_song off. The index is picked as a completion would pick it,
        // so in shuffle this random choice becomes the next track.
        int index = prepared && flag("gapless", prefs().gapless(PlaybackDefaults.isGaplessSupported()))
                && !stopAfterEachSong() ? nextIndex(false) : -1;
        String next = index < 0 ? null : pathOf(queue.get(index));
        if (next == null) {
            return;
        }
        MediaPlayer mp = newPlayer();
        try {
            mp.setDataSource(next);
            mp.prepare();
            // With cross_fade_songs the chained player starts silent; otherwise it starts at the
            // user volume, since its fade level will be 1.
            float level = crossFadeSongs() ? 0f : volume;
            mp.setVolume(level, level);
            player.setNextMediaPlayer(mp);
            nextPlayer = mp;
            nextPosition = index;
        } catch (IOException | RuntimeException e) {
            Log.w("MusicService", "Cannot prepare " + next, e);
            mp.release();
        }
    }

    private void releaseNext() {
        if (nextPlayer != null) {
            // prepareNext chains only onto a prepared player, so only a prepared player has a link
            // to undo.
            if (prepared) {
                player.setNextMediaPlayer(null);
            }
            nextPlayer.release();
            nextPlayer = null;
        }
    }

    private MediaPlayer newPlayer() {
        MediaPlayer mp = new MediaPlayer();
        mp.setOnCompletionListener(this);
        // Saved equalizer bands go onto every new player's audio session, including gapless and
        // post-timeout players.
        EqualizerFragment.applySavedBands(this, mp.getAudioSessionId());
        return mp;
    }

    /** Moves the fade level to target, over the cross-fade time when slowly, then runs then. */
    private void fade(float target, boolean slowly, Runnable then) {
        // A new fade replaces any running one and its pending afterFade, so a pause's
        // player::pause is dropped if play starts a fade-in meanwhile.
        handler.removeCallbacks(fadeStep);
        int duration = slowly ? crossFadeDuration() : 0;
        fadeTarget = target;
        // The step size is the share of a full 0 to 1 sweep per tick. A 500 ms duration gives 0.1,
        // so ten ticks; 50 ms or less, or not slowly, gives 1, a single step.
        fadeStepSize = duration > FADE_STEP_MS ? (float) FADE_STEP_MS / duration : 1f;
        afterFade = then;
        // The first step is taken at once, on the calling thread.
        stepFade();
    }

    private synchronized void stepFade() {
        // Moves towards the target without overshooting it.
        fadeLevel = fadeTarget > fadeLevel ? Math.min(fadeTarget, fadeLevel + fadeStepSize)
                : Math.max(fadeTarget, fadeLevel - fadeStepSize);
        applyVolume();
        if (fadeLevel != fadeTarget) {
            handler.postDelayed(fadeStep, FADE_STEP_MS);
        } else if (afterFade != null) {
            // afterFade is cleared before it runs, so a callback that starts a new fade can set
            // its own.
            Runnable then = afterFade;
            afterFade = null;
            then.run();
        }
    }

    private void cancelFades() {
        handler.removeCallbacks(fadeStep);
        handler.removeCallbacks(endFade);
        afterFade = null;
        // Back to full level; callers that fade in lower it afterwards.
        fadeLevel = 1f;
    }

    private void scheduleEndFade() {
        handler.removeCallbacks(endFade);
        if (playing && crossFadeSongs()) {
            // Posts the fade-out so it begins one cross-fade duration before the end. A 200000 ms
            // track at 50000 ms with a 5000 ms fade posts it in 145000 ms; past that point it runs
            // at once.
            handler.postDelayed(endFade, Math.max(0, player.getDuration() - player.getCurrentPosition()
                    - crossFadeDuration()));
        }
    }

    private void applyVolume() {
        // An unprepared player is left alone; open applies the volume once it is prepared.
        if (prepared) {
            player.setVolume(volume * fadeLevel, volume * fadeLevel);
        }
    }

    /** After service_timeout minutes without playing, releases the player and the notification and stops. */
    private void scheduleTimeout() {
        // Each call restarts the countdown. It is armed only while not playing and only for more
        // than 0 minutes.
        handler.removeCallbacks(timeout);
        int minutes = number("service_timeout", prefs().serviceTimeout());
        if (!playing && minutes > 0) {
            // The long multiplication avoids int overflow for large minute values.
            handler.postDelayed(timeout, minutes * 60000L);
        }
    }

    private synchronized void timeOut() {
        // Keeps the position only when the track was partway through.
        if (prepared && player.getCurrentPosition() < player.getDuration()) {
            resumePosition = player.getCurrentPosition(); // a song played to its end resumes from 0
        }
        timedOut = true;
        cancelFades();
        releaseNext();
        player.release();
        // stopSelf ends the service only once no client is bound, so a fresh player is kept ready
        // for later calls.
        player = newPlayer();
        prepared = false;
        stopForeground(true);
        notificationManager().cancel(NOTIFICATION_ID);
        stopSelf();
    }

    private void loadMetadata() {
        // Clears every field first, so a missing row leaves the track blank with ids of -1.
        title = artist = album = path = null;
        artistId = albumId = -1;
        if (audioId < 0) {
            return;
        }
        Cursor c = song(audioId);
        if (c == null) {
            return;
        }
        if (c.moveToFirst()) {
            title = c.getString(0);
            artist = c.getString(1);
            album = c.getString(2);
            artistId = c.getLong(3);
            albumId = c.getLong(4);
            path = c.getString(5);
        }
        c.close();
    }

    /** The song's title, artist, album, artist id, album id and file. */
    private Cursor song(long id) {
        // The column order matches the indexes 0 to 5 read by loadMetadata and pathOf.
        return getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST_ID,
                        MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA},
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(id)}, null);
    }

    private String pathOf(long id) {
        Cursor c = song(id);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(5) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public synchronized void seek(int position) {
        if (prepared) {
            player.seekTo(position);
            // Moving the position moves the due time of the end fade.
            scheduleEndFade();
        }
    }

    @Override
    public synchronized int getPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    @Override
    public synchronized int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    @Override
    public synchronized boolean isPlaying() {
        return playing;
    }

    @Override
    public synchronized long[] getQueue() {
        // Copies the ids into a primitive array for the caller.
        long[] ids = new long[queue.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = queue.get(i);
        }
        return ids;
    }

    @Override
    public synchronized int getQueueSize() {
        return queue.size();
    }

    @Override
    public synchronized int getQueuePosition() {
        return queuePosition;
    }

    @Override
    public synchronized void setQueuePosition(int index) {
        // Always plays, unlike a completion under stop_after_each_song.
        goTo(index, true);
    }

    @Override
    public synchronized int moveQueueEntry(int from, int to) {
        // Remove then insert, so to is the entry's final index.
        queue.add(to, queue.remove(from));
        // Keeps queuePosition on the same entry. Moving entry 1 to 4 at position 3 shifts the
        // current entry down to 2; moving entry 5 to 0 at position 3 shifts it up to 4.
        if (from == queuePosition) {
            queuePosition = to;
        } else if (from < queuePosition && to >= queuePosition) {
            queuePosition--;
        } else if (from > queuePosition && to <= queuePosition) {
            queuePosition++;
        }
        history.clear();
        prepareNext();
        // Only the notification is refreshed; no QUEUE_CHANGED broadcast goes out.
        updateNotification();
        return queuePosition;
    }

    @Override
    public synchronized void removeQueueEntry(int index) {
        queue.remove(index);
        history.clear();
        if (queue.isEmpty()) {
            emptyQueue();
            return;
        } else if (index == queuePosition) {
            // Clearing queuePosition first stops goTo from recording the removed entry in the
            // history.
            queuePosition = -1;
            // The entry that slid into the removed slot becomes current, or the first one when the
            // last was removed. It plays only if playback was on.
            goTo(index < queue.size() ? index : 0, playing);
        } else {
            if (index < queuePosition) {
                queuePosition--;
            }
            prepareNext();
        }
        sendChange(QUEUE_CHANGED);
    }

    @Override
    public synchronized void emptyQueue() {
        // stop resets the player and broadcasts PLAYSTATE_CHANGED before the queue is cleared.
        stop();
        queue.clear();
        history.clear();
        queuePosition = -1;
        audioId = -1;
        // With audioId at -1, this only clears the track fields.
        loadMetadata();
        sendChange(QUEUE_CHANGED);
        // META_CHANGED with audioId at -1 removes the notification.
        sendChange(META_CHANGED);
    }

    @Override
    public synchronized void cycleShuffle() {
        // Toggles between 0 and 1.
        shuffleMode = 1 - shuffleMode;
        history.clear();
        // Shuffle changes which entry follows, so the gapless player is prepared again.
        prepareNext();
        sendChange(MODE_CHANGED);
    }

    @Override
    public synchronized int getShuffleMode() {
        return shuffleMode;
    }

    @Override
    public synchronized void cycleRepeat() {
        // Steps 0, 1, 2 and back to 0.
        repeatMode = (repeatMode + 1) % 3;
        prepareNext();
        sendChange(MODE_CHANGED);
    }

    @Override
    public synchronized int getRepeatMode() {
        return repeatMode;
    }

    @Override
    public synchronized long getAudioId() {
        return audioId;
    }

    @Override
    public synchronized String getTrackName() {
        return title;
    }

    @Override
    public synchronized String getArtistName() {
        return artist;
    }

    @Override
    public synchronized String getAlbumName() {
        return album;
    }

    @Override
    public synchronized long getArtistId() {
        return artistId;
    }

    @Override
    public synchronized long getAlbumId() {
        return albumId;
    }

    @Override
    public synchronized String getFilePath() {
        return path;
    }

    @Override
    public synchronized String getTrackUri() {
        return audioId < 0 ? null
                : ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId).toString();
    }

    @Override
    public synchronized void setPlayerVolume(float volume) {
        // Taken as given; the player receives it multiplied by fadeLevel.
        this.volume = volume;
        applyVolume();
        sendChange(VOLUME_CHANGED);
    }

    @Override
    public synchronized float getPlayerVolume() {
        return volume;
    }

    @Override
    public synchronized int getAudioSessionId() {
        // The id changes whenever the player is replaced, after a gapless hand-over or a timeout.
        return player.getAudioSessionId();
    }

    @Override
    public synchronized void setRating(float rating) {
        // Ignored while no track is loaded.
        if (audioId >= 0) {
            trackData.edit().putFloat("rating_" + audioId, rating).apply();
        }
    }

    @Override
    public float getRating(long id) {
        // Any id can be looked up, not only the current track's; a track never rated gives 0.
        return trackData.getFloat("rating_" + id, 0f);
    }

    @Override
    public synchronized void toggleFavorite() {
        if (audioId >= 0) {
            setFavorite(audioId, !isFavorite());
        }
    }

    @Override
    public void setFavorite(long id, boolean favorite) {
        // apply() writes to disk in the background, but isFavorite sees the new value at once.
        trackData.edit().putBoolean("favorite_" + id, favorite).apply();
    }

    @Override
    public synchronized boolean isFavorite() {
        return audioId >= 0 && trackData.getBoolean("favorite_" + audioId, false);
    }

    @Override
    public void setSleepTimer(int minutes) {
        // A new timer replaces the old one; 0 or less only cancels it.
        handler.removeCallbacks(sleepAction);
        if (minutes > 0) {
            handler.postDelayed(sleepAction, minutes * 60000L);
        }
    }

    @Override
    public synchronized void setPreference(String key, Object value) {
        // From now on this value wins over the saved preference in flag and number.
        preferences.put(key, value);
        // Any key reruns everything that reads settings: the gapless chain, motion listening, the
        // notification and the session. The timeout is rescheduled only for its own key.
        prepareNext();
        if ("service_timeout".equals(key)) {
            scheduleTimeout();
        }
        updateMotionListening();
        updateNotification();
        updateSession(true);
    }

    private AppPreferences prefs() {
        return AppPreferences.getInstance(this);
    }

    /** A setting as the screens last handed it over, else as saved. */
    private boolean flag(String key, boolean saved) {
        Object value = preferences.get(key);
        // Expects a Boolean for the key when one was handed over.
        return value != null ? (Boolean) value : saved;
    }

    private int number(String key, int saved) {
        Object value = preferences.get(key);
        try {
            // Accepts any value whose text is an integer, so " 30 " gives 30; text that does not
            // parse falls back to the saved value.
            return value != null ? Integer.parseInt(value.toString().trim()) : saved;
        } catch (NumberFormatException e) {
            return saved;
        }
    }

    private boolean stopAfterEachSong() {
        return flag("stop_after_each_song", prefs().stopAfterEachSong());
    }

    private boolean crossFade() {
        return flag("cross_fade", prefs().crossFade());
    }

    private int crossFadeDuration() {
        return number("cross_fade_duration", prefs().crossFadeDuration());
    }

    private boolean crossFadeSongs() {
        return flag("cross_fade_songs", prefs().crossFadeSongs());
    }

    private boolean playRandom() {
        // The saved setting counts only in the pro version; a handed-over value overrides it
        // either way.
        return flag("play_random", prefs().isProVersion() && prefs().getBoolean("play_random", false));
    }

    private synchronized void onDeviceEvent(Intent intent) {
        // String.valueOf turns a null action into "null", which matches no case.
        switch (String.valueOf(intent.getAction())) {
            case SYSTEM_VOLUME_CHANGED:
                // the screens' volume bars follow the system music volume
                if (intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) == AudioManager.STREAM_MUSIC) {
                    sendChange(VOLUME_CHANGED);
                }
                break;
            case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                // Sent when output is about to move to the speaker, for example when headphones
                // are unplugged.
                if (flag("pause_on_disconnect", prefs().pauseOnDisconnect())) {
                    pause();
                }
                break;
            case AudioManager.ACTION_HEADSET_PLUG:
                // A state of 1 is a plug-in; unplugging is left to the noisy broadcast.
                if (intent.getIntExtra("state", 0) == 1) {
                    int percent = number("headset_connect_volume", prefs().headsetConnectVolume());
                    // A negative headset_connect_volume leaves the volume alone. 50 on a stream
                    // with a maximum of 15 sets 7.
                    if (percent >= 0) {
                        AudioManager audio = audioManager();
                        audio.setStreamVolume(AudioManager.STREAM_MUSIC,
                                audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * percent / 100, 0);
                    }
                    if (flag("resume_on_connect", prefs().resumeOnConnect())) {
                        play();
                    }
                }
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                // Defaults to on when no value was saved.
                if (flag("pause_on_bluetooth_disconnect", prefs().getBoolean("pause_on_bluetooth_disconnect", true))) {
                    pause();
                }
                break;
            case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
                // Idle means the call has ended; playback resumes only if the call was what paused
                // it.
                if (TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                    if (pausedByCall && flag("resume_after_phone_call", prefs().resumeAfterPhoneCall())) {
                        play();
                    }
                    pausedByCall = false;
                } else if (playing && flag("pause_on_phone_call", prefs().pauseOnPhoneCall())) {
                    pausedByCall = true;
                    pause();
                }
                break;
        }
    }

    private boolean ignoreOtherApps() {
        return flag("ignore_other_apps", prefs().ignoreOtherApps());
    }

    /** pause_on_focus_lost: a loss pauses; the gain after a transient one resumes. */
    private synchronized void onFocusChange(int change) {
        if (ignoreOtherApps() || !flag("pause_on_focus_lost", prefs().pauseOnFocusLost())) {
            return;
        }
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            if (pausedByFocus) {
                pausedByFocus = false;
                play();
            }
        } else if (change < 0) {
            pausedByFocus = playing && change != AudioManager.AUDIOFOCUS_LOSS;
            pause();
        }
    }

    /** obey_headset: counts play/pause presses; other media keys go to the session's own handling. */
    private synchronized boolean onMediaButton(KeyEvent key) {
        if (!flag("obey_headset", prefs().obeyHeadset())) {
            // With obey_headset off, the key is reported as handled, so headset buttons do
            // nothing.
            return true;
        }
        if (key.getKeyCode() != KeyEvent.KEYCODE_HEADSETHOOK && key.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            return false;
        }
        // Only the first down event counts; key-ups and auto-repeats are ignored.
        if (key.getAction() == KeyEvent.ACTION_DOWN && key.getRepeatCount() == 0) {
            presses++;
            handler.removeCallbacks(pressAction);
            // Each press restarts the wait, so the count is acted on 500 ms after the last press.
            handler.postDelayed(pressAction, PRESS_INTERVAL_MS);
        }
        return true;
    }

    /** Runs the setting for the count of presses (press_entries: 0 play/pause, 1 next, 2 previous). */
    private synchronized void actOnPresses() {
        // Four or more presses use the triple_press setting.
        int action = presses == 1 ? number("single_press", prefs().singlePress())
                : presses == 2 ? number("double_press", prefs().doublePress())
                : number("triple_press", prefs().triplePress());
        presses = 0;
        if (action == 1) {
            next();
        } else if (action == 2) {
            previous();
        } else {
            playOrPause();
        }
    }

    /** Listens to the accelerometer while music plays and flip_to_pause or shake is on. */
    private void updateMotionListening() {
        boolean wanted = playing && (flag("flip_to_pause", prefs().flipToPause()) || flag("shake", prefs().shakeEnabled()));
        if (wanted && !listeningToMotion) {
            Sensor accelerometer = sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // Without an accelerometer, or when registration is refused, listeningToMotion stays
            // false, so the next update tries again.
            listeningToMotion = accelerometer != null
                    && sensorManager().registerListener(motionListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        } else if (!wanted && listeningToMotion) {
            sensorManager().unregisterListener(motionListener);
            listeningToMotion = false;
        }
    }

    /** Face down (z below minus flip_threshold) pauses; a shake (beyond gravity by shake_threshold) skips, once a second. */
    private synchronized void onMotion(float[] values) {
        // With flip_threshold 7, playback pauses once z drops below -7 m/s².
        if (flag("flip_to_pause", prefs().flipToPause()) && values[2] < -number("flip_threshold", prefs().flipThreshold())) {
            pause();
            return;
        }
        // The length of the acceleration vector, gravity included; gravity is subtracted in the
        // test below.
        double force = Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
        long now = SystemClock.uptimeMillis();
        // With shake_threshold 5, a magnitude above about 14.8 m/s² skips; a second skip needs
        // 1000 ms to pass.
        if (flag("shake", prefs().shakeEnabled()) && force - SensorManager.GRAVITY_EARTH > number("shake_threshold",
                prefs().shakeThreshold()) && now - lastShake >= SHAKE_INTERVAL_MS) {
            lastShake = now;
            next();
        }
    }

    private AudioManager audioManager() {
        return (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    private SensorManager sensorManager() {
        return (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    private void sendChange(String what) {
        // Every broadcast carries the current id and modes, whatever changed.
        sendBroadcast(new Intent(what).setPackage(getPackageName()).putExtra("id", audioId)
                .putExtra("repeat_mode", repeatMode).putExtra("shuffle_mode", shuffleMode));
        // Only these kinds refresh the notification; MODE_CHANGED and VOLUME_CHANGED only
        // broadcast. The session metadata is rebuilt only on META_CHANGED, and play-state changes
        // also rearm the idle timeout and the sensor listening.
        if (PLAYSTATE_CHANGED.equals(what) || META_CHANGED.equals(what) || QUEUE_CHANGED.equals(what)) {
            updateNotification();
        }
        if (PLAYSTATE_CHANGED.equals(what) || META_CHANGED.equals(what)) {
            updateSession(META_CHANGED.equals(what));
        }
        if (PLAYSTATE_CHANGED.equals(what)) {
            scheduleTimeout();
            updateMotionListening();
        }
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /** Shows the current track (foreground while playing); the tap opens MainActivity with notify=true. */
    private void updateNotification() {
        // With no track, or after the timeout released the player, no notification is shown at
        // all.
        if (audioId < 0 || timedOut) {
            stopForeground(true);
            notificationManager().cancel(NOTIFICATION_ID);
            return;
        }
        Intent open = new Intent(this, MainActivity.class).putExtra("notify", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // high_priority_mode defaults to on and picks the silent high-importance channel.
        boolean high = flag("high_priority_mode", prefs().getBoolean("high_priority_mode", true));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, high ? HIGH_CHANNEL_ID : CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(title)
                .setContentText(artist)
                .setShowWhen(false)
                .setOngoing(playing)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, immutable()))
                .setOnlyAlertOnce(true)
                .setPriority(high ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);
        if (flag("previous_track_button", prefs().previousTrackButton())) {
            builder.addAction(android.R.drawable.ic_media_previous, getString(R.string.previous), button(ACTION_PREVIOUS));
        }
        builder.addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                getString(playing ? R.string.pause : R.string.play), button(ACTION_TOGGLE));
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.next), button(ACTION_NEXT));
        if (flag("show_total_tracks", prefs().showTotalTracks())) {
            // Shows the 1-based position, for example 3/12.
            builder.setSubText((queuePosition + 1) + "/" + queue.size());
        }
        boolean tint = flag("tint_notification", prefs().tintNotification());
        boolean invert = flag("invert_notification", prefs().invertNotification());
        if (tint || invert) {
            // The standard notification takes one background colour and picks readable text for
            // it, so inverting swaps that colour's light and dark (its RGB complement): the light
            // default white becomes black, the theme colour its complement.
            int color = tint ? prefs().getThemeColor() : Color.WHITE;
            // XOR with 0xFFFFFF flips the RGB bits and keeps alpha: white 0xFFFFFFFF becomes
            // 0xFF000000.
            builder.setColor(invert ? color ^ 0xFFFFFF : color).setColorized(true);
        }
        // Foreground only while playing. When paused, the notification stays but can be dismissed,
        // and the service leaves the foreground.
        if (playing) {
            startForeground(NOTIFICATION_ID, builder.build());
        } else {
            stopForeground(false);
            notificationManager().notify(NOTIFICATION_ID, builder.build());
        }
    }

    private static int immutable() {
        // FLAG_IMMUTABLE exists from API 23. FLAG_UPDATE_CURRENT updates an existing matching
        // PendingIntent in place.
        return PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    private PendingIntent button(String action) {
        // All three buttons share request code 0; their different actions keep the PendingIntents
        // apart.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, MusicService.class), immutable());
    }

    /**
     * enable_lockscreen: the session carries the play state and, with metadata, the track (with
     * lock_screen_album_art its art, loaded off the main thread); off, the session is inactive.
     */
    private void updateSession(boolean metadata) {
        boolean enabled = flag("enable_lockscreen", prefs().enableLockscreen());
        // While the session is inactive, media buttons reach the service through the PendingIntent
        // set in onCreate.
        session.setActive(enabled);
        if (!enabled) {
            return;
        }
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, getPosition(), 1f)
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS).build());
        if (!metadata) {
            return;
        }
        final MediaMetadataCompat.Builder track = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getDuration());
        // The text metadata goes out at once; the art follows later if it loads.
        session.setMetadata(track.build());
        if (audioId < 0 || !flag("lock_screen_album_art", prefs().lockScreenAlbumArt())) {
            return;
        }
        // the art as the player loads it, the artist image with use_artist_image_lock_screen
        final String key = flag("use_artist_image_lock_screen", prefs().useArtistImageLockScreen())
                ? ArtworkKeys.forArtist(artistId, artist)
                : ArtworkKeys.forAlbum(prefs().getArtworkSource(), albumId, artist, album, path, getTrackUri());
        final boolean blur = flag("blur_album_art_lock_screen", prefs().blurAlbumArtLockScreen());
        // The id captured here lets the posted result drop art for a track that has since changed.
        final long id = audioId;
        // Loading and blurring run on AsyncTask's pool, off the main thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            Bitmap art = ArtworkLoader.with(this).loadBitmap(key);
            if (art != null) {
                Bitmap shown = blur ? AlbumArtLoader.blur(art) : art;
                // Back on the main handler and under the service lock, the same builder gets the
                // bitmap added.
                handler.post(() -> {
                    synchronized (this) {
                        if (id == audioId && session.isActive()) {
                            session.setMetadata(track.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, shown).build());
                        }
                    }
                });
            }
        });
    }
}
