package us.syvitro.marine.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import us.syvitro.liquidpro.R;
import us.syvitro.marine.activities.MainActivity;
import us.syvitro.marine.fragments.EqualizerFragment;
import us.syvitro.utils.AppPreferences;

/**
 * The music player: a queue of MediaStore audio ids played on a {@link MediaPlayer}, with shuffle,
 * repeat, sleep timer, per-track rating/favourite, a playback notification and change broadcasts.
 */
public class MusicService extends Service implements MusicServiceStubs, MediaPlayer.OnCompletionListener {

    public static final String META_CHANGED = "MusicService.META_CHANGED";
    public static final String PLAYSTATE_CHANGED = "MusicService.PLAYSTATE_CHANGED";
    public static final String QUEUE_CHANGED = "MusicService.QUEUE_CHANGED";
    public static final String MODE_CHANGED = "MusicService.MODE_CHANGED";
    public static final String REFRESH = "MusicService.REFRESH";
    public static final String VOLUME_CHANGED = "volume_change";

    /** The system's broadcast of a changed stream volume (AudioManager's hidden VOLUME_CHANGED_ACTION). */
    private static final String SYSTEM_VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    private final IBinder binder = new MusicServiceStubs.Stub(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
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
            onDeviceEvent(intent);
        }
    };
    private final Map<String, Object> preferences = new HashMap<>();
    private final List<Long> queue = new ArrayList<>();
    /** Queue indices played before the current one in shuffle, for previous(). */
    private final List<Integer> history = new ArrayList<>();
    private final Random random = new Random();

    private MediaPlayer player;
    private SharedPreferences trackData;
    private int queuePosition = -1;
    private int shuffleMode;
    private int repeatMode;
    private boolean prepared;
    private boolean playing;
    private float volume = 1f;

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
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        EqualizerFragment.applySavedBands(this, player.getAudioSessionId());
        trackData = getSharedPreferences("track_data", MODE_PRIVATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager().createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.service_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        registerReceiver(deviceReceiver, new IntentFilter(SYSTEM_VOLUME_CHANGED));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(sleepAction);
        unregisterReceiver(deviceReceiver);
        player.release();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public synchronized void play(long[] ids, int action, int position) {
        if (ids == null || ids.length == 0) {
            return;
        }
        List<Long> list = new ArrayList<>(ids.length);
        for (long id : ids) {
            list.add(id);
        }
        if (action == 1 || action == 2) {
            boolean wasEmpty = queue.isEmpty();
            history.clear();
            queue.addAll(action == 1 && !wasEmpty ? queuePosition + 1 : queue.size(), list);
            sendChange(QUEUE_CHANGED);
            if (wasEmpty) {
                openAndPlay(0);
            }
            return;
        }
        if (action == 3) {
            Collections.shuffle(list, random);
            position = 0;
        }
        queue.clear();
        queue.addAll(list);
        history.clear();
        sendChange(QUEUE_CHANGED);
        openAndPlay(position >= 0 && position < ids.length ? position : 0);
    }

    @Override
    public synchronized void play() {
        if (!prepared && queuePosition >= 0) {
            open(queuePosition);
        }
        if (prepared && !playing) {
            player.start();
            playing = true;
            sendChange(PLAYSTATE_CHANGED);
        }
    }

    private synchronized void pause() {
        if (playing) {
            player.pause();
            playing = false;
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
        player.reset();
        prepared = false;
        playing = false;
        sendChange(PLAYSTATE_CHANGED);
    }

    @Override
    public synchronized void next() {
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
        int index;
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
        int index = nextIndex(false);
        if (index < 0) {
            playing = false;
            sendChange(PLAYSTATE_CHANGED);
        } else {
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
        if (shuffleMode == 1 && size > 1) {
            int index = random.nextInt(size - 1);
            return index >= queuePosition ? index + 1 : index;
        }
        if (queuePosition + 1 < size) {
            return queuePosition + 1;
        }
        return repeatMode == 1 || byUser ? 0 : -1;
    }

    /** Opens index (playing it or not), remembering the current entry for shuffle's previous(). */
    private void goTo(int index, boolean play) {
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
        playing = open(index);
        if (playing) {
            player.start();
        }
        if (wasPlaying != playing) {
            sendChange(PLAYSTATE_CHANGED);
        }
    }

    /** Makes the entry at index current and prepares its file; false when it can't be played. */
    private boolean open(int index) {
        queuePosition = index;
        audioId = queue.get(index);
        loadMetadata();
        player.reset();
        prepared = false;
        if (path != null) {
            try {
                player.setDataSource(path);
                player.prepare();
                player.setVolume(volume, volume);
                prepared = true;
            } catch (IOException | RuntimeException e) {
                Log.w("MusicService", "Cannot play " + path, e);
                player.reset();
            }
        }
        sendChange(META_CHANGED);
        return prepared;
    }

    private void loadMetadata() {
        title = artist = album = path = null;
        artistId = albumId = -1;
        if (audioId < 0) {
            return;
        }
        Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST_ID,
                        MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA},
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(audioId)}, null);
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

    @Override
    public synchronized void seek(int position) {
        if (prepared) {
            player.seekTo(position);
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
        goTo(index, true);
    }

    @Override
    public synchronized int moveQueueEntry(int from, int to) {
        queue.add(to, queue.remove(from));
        if (from == queuePosition) {
            queuePosition = to;
        } else if (from < queuePosition && to >= queuePosition) {
            queuePosition--;
        } else if (from > queuePosition && to <= queuePosition) {
            queuePosition++;
        }
        history.clear();
        return queuePosition;
    }

    @Override
    public synchronized void removeQueueEntry(int index) {
        queue.remove(index);
        history.clear();
        if (queue.isEmpty()) {
            emptyQueue();
            return;
        } else if (index < queuePosition) {
            queuePosition--;
        } else if (index == queuePosition) {
            queuePosition = -1;
            goTo(index < queue.size() ? index : 0, playing);
        }
        sendChange(QUEUE_CHANGED);
    }

    @Override
    public synchronized void emptyQueue() {
        stop();
        queue.clear();
        history.clear();
        queuePosition = -1;
        audioId = -1;
        loadMetadata();
        sendChange(QUEUE_CHANGED);
        sendChange(META_CHANGED);
    }

    @Override
    public synchronized void cycleShuffle() {
        shuffleMode = 1 - shuffleMode;
        history.clear();
        sendChange(MODE_CHANGED);
    }

    @Override
    public synchronized int getShuffleMode() {
        return shuffleMode;
    }

    @Override
    public synchronized void cycleRepeat() {
        repeatMode = (repeatMode + 1) % 3;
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
        this.volume = volume;
        if (prepared) {
            player.setVolume(volume, volume);
        }
        sendChange(VOLUME_CHANGED);
    }

    @Override
    public synchronized float getPlayerVolume() {
        return volume;
    }

    @Override
    public synchronized int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    @Override
    public synchronized void setRating(float rating) {
        if (audioId >= 0) {
            trackData.edit().putFloat("rating_" + audioId, rating).apply();
        }
    }

    @Override
    public float getRating(long id) {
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
        trackData.edit().putBoolean("favorite_" + id, favorite).apply();
    }

    @Override
    public synchronized boolean isFavorite() {
        return audioId >= 0 && trackData.getBoolean("favorite_" + audioId, false);
    }

    @Override
    public void setSleepTimer(int minutes) {
        handler.removeCallbacks(sleepAction);
        if (minutes > 0) {
            handler.postDelayed(sleepAction, minutes * 60000L);
        }
    }

    @Override
    public synchronized void setPreference(String key, Object value) {
        preferences.put(key, value);
    }

    private boolean stopAfterEachSong() {
        Object value = preferences.get("stop_after_each_song");
        return value != null ? (Boolean) value : AppPreferences.getInstance(this).stopAfterEachSong();
    }

    private void onDeviceEvent(Intent intent) {
        switch (String.valueOf(intent.getAction())) {
            case SYSTEM_VOLUME_CHANGED:
                // the screens' volume bars follow the system music volume
                if (intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) == AudioManager.STREAM_MUSIC) {
                    sendChange(VOLUME_CHANGED);
                }
                break;
        }
    }

    private void sendChange(String what) {
        sendBroadcast(new Intent(what).setPackage(getPackageName()).putExtra("id", audioId)
                .putExtra("repeat_mode", repeatMode).putExtra("shuffle_mode", shuffleMode));
        if (PLAYSTATE_CHANGED.equals(what) || META_CHANGED.equals(what)) {
            updateNotification();
        }
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /** Shows the current track (foreground while playing); the tap opens MainActivity with notify=true. */
    private void updateNotification() {
        if (audioId < 0) {
            stopForeground(true);
            notificationManager().cancel(NOTIFICATION_ID);
            return;
        }
        Intent open = new Intent(this, MainActivity.class).putExtra("notify", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(title)
                .setContentText(artist)
                .setShowWhen(false)
                .setOngoing(playing)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
        if (playing) {
            startForeground(NOTIFICATION_ID, builder.build());
        } else {
            stopForeground(false);
            notificationManager().notify(NOTIFICATION_ID, builder.build());
        }
    }
}
