package us.syvitro.marine.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import us.syvitro.liquidpro.R;
import us.syvitro.marine.service.MusicService;
import us.syvitro.marine.service.MusicServiceStubs;

/**
 * Static facade over the bound {@link MusicService}; while nothing is bound the getters report an
 * empty, stopped player and the commands do nothing.
 */
public final class PlaybackController {

    private static MusicServiceStubs service;

    private PlaybackController() {
    }

    /** A screen's binding: its context and the connection wrapping its own. */
    public static final class ServiceToken {
        final Context context;
        final ServiceConnection connection;

        ServiceToken(Context context, ServiceConnection connection) {
            this.context = context;
            this.connection = connection;
        }
    }

    /** Starts and binds the service; callback hears of the connection once this class holds the service. */
    public static ServiceToken bindToService(Context context, final ServiceConnection callback, Intent intent) {
        context.startService(new Intent(context, MusicService.class));
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = MusicServiceStubs.Stub.asInterface(binder);
                callback.onServiceConnected(name, binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
                callback.onServiceDisconnected(name);
            }
        };
        return context.bindService(new Intent(context, MusicService.class), connection, Context.BIND_AUTO_CREATE)
                ? new ServiceToken(context, connection) : null;
    }

    public static void unbindFromService(ServiceToken token) {
        if (token != null) token.context.unbindService(token.connection);
    }

    /** Action 0 plays ids from position, 1 plays them next, 2 adds them at the end, 3 plays them shuffled. */
    public static void play(long[] ids, int action, int position) {
        if (service != null) service.play(ids, action, position);
    }

    /** Resumes the current track. */
    public static void play() {
        if (service != null) service.play();
    }

    /** Adds ids at the end of the queue and says how many were added. */
    public static void addToQueue(Context context, long[] ids) {
        if (service != null) {
            service.play(ids, 2, 0);
            Toast.makeText(context, context.getResources().getQuantityString(R.plurals.tracks_added_to_queue,
                    ids.length, ids.length), Toast.LENGTH_SHORT).show();
        }
    }

    public static void playOrPause() {
        if (service != null) service.playOrPause();
    }

    public static void stop() {
        if (service != null) service.stop();
    }

    public static void next() {
        if (service != null) service.next();
    }

    public static void previous() {
        if (service != null) service.previous();
    }

    public static void seek(int position) {
        if (service != null) service.seek(position);
    }

    public static int getPosition() {
        return service != null ? service.getPosition() : 0;
    }

    public static int getDuration() {
        return service != null ? service.getDuration() : 0;
    }

    public static boolean isPlaying() {
        return service != null && service.isPlaying();
    }

    public static long[] getQueue() {
        return service != null ? service.getQueue() : new long[0];
    }

    public static int getQueueSize() {
        return service != null ? service.getQueueSize() : 0;
    }

    public static int getQueuePosition() {
        return service != null ? service.getQueuePosition() : -1;
    }

    /** Plays the queue entry at index. */
    public static void setQueuePosition(int index) {
        if (service != null) service.setQueuePosition(index);
    }

    /** Moves a queue entry and returns the current track's index afterwards. */
    public static int moveQueueEntry(int from, int to) {
        return service != null ? service.moveQueueEntry(from, to) : -1;
    }

    public static void removeQueueEntry(int index) {
        if (service != null) service.removeQueueEntry(index);
    }

    public static void emptyQueue() {
        if (service != null) service.emptyQueue();
    }

    /** Shuffle: 0 off, 1 on. */
    public static void cycleShuffle() {
        if (service != null) service.cycleShuffle();
    }

    public static int getShuffleMode() {
        return service != null ? service.getShuffleMode() : 0;
    }

    /** Repeat: 0 off, 1 all, 2 current track. */
    public static void cycleRepeat() {
        if (service != null) service.cycleRepeat();
    }

    public static int getRepeatMode() {
        return service != null ? service.getRepeatMode() : 0;
    }

    public static long getAudioId() {
        return service != null ? service.getAudioId() : -1;
    }

    public static String getTrackName() {
        return service != null ? service.getTrackName() : null;
    }

    public static String getArtistName() {
        return service != null ? service.getArtistName() : null;
    }

    public static String getAlbumName() {
        return service != null ? service.getAlbumName() : null;
    }

    public static long getArtistId() {
        return service != null ? service.getArtistId() : -1;
    }

    public static long getAlbumId() {
        return service != null ? service.getAlbumId() : -1;
    }

    public static String getFilePath() {
        return service != null ? service.getFilePath() : null;
    }

    /** The current track's MediaStore content URI. */
    public static String getTrackUri() {
        return service != null ? service.getTrackUri() : null;
    }

    /** Player volume, 0 to 1. */
    public static void setPlayerVolume(float volume) {
        if (service != null) service.setPlayerVolume(volume);
    }

    public static float getPlayerVolume() {
        return service != null ? service.getPlayerVolume() : 1f;
    }

    /** Saves the current track's rating. */
    public static void setRating(float rating) {
        if (service != null) service.setRating(rating);
    }

    /** A track's saved rating, 0 when none. */
    public static float getRating(long audioId) {
        return service != null ? service.getRating(audioId) : 0f;
    }

    /** Adds the current track to the favourites or takes it out. */
    public static void toggleFavorite() {
        if (service != null) service.toggleFavorite();
    }

    public static void setFavorite(long audioId, boolean favorite) {
        if (service != null) service.setFavorite(audioId, favorite);
    }

    public static boolean isFavorite() {
        return service != null && service.isFavorite();
    }

    public static int getAudioSessionId() {
        return service != null ? service.getAudioSessionId() : 0;
    }

    /** Pauses playback after minutes; 0 cancels. */
    public static void setSleepTimer(int minutes) {
        if (service != null) service.setSleepTimer(minutes);
    }

    /** Hands a changed preference to the service. */
    public static void setPreference(String key, Object value) {
        if (service != null) service.setPreference(key, value);
    }
}
