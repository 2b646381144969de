package us.syvitro.marine.service;

import android.os.Binder;
import android.os.IBinder;

/** The music service's API for clients in the app's process; see PlaybackController for meanings. */
public interface MusicServiceStubs {
    void play(long[] ids, int action, int position);
    void play();
    void playOrPause();
    void stop();
    void next();
    void previous();
    void seek(int position);
    int getPosition();
    int getDuration();
    boolean isPlaying();
    long[] getQueue();
    int getQueueSize();
    int getQueuePosition();
    void setQueuePosition(int index);
    int moveQueueEntry(int from, int to);
    void removeQueueEntry(int index);
    void emptyQueue();
    void cycleShuffle();
    int getShuffleMode();
    void cycleRepeat();
    int getRepeatMode();
    long getAudioId();
    String getTrackName();
    String getArtistName();
    String getAlbumName();
    long getArtistId();
    long getAlbumId();
    String getFilePath();
    String getTrackUri();
    void setPlayerVolume(float volume);
    float getPlayerVolume();
    void setRating(float rating);
    float getRating(long audioId);
    void toggleFavorite();
    void setFavorite(long audioId, boolean favorite);
    boolean isFavorite();
    int getAudioSessionId();
    void setSleepTimer(int minutes);
    void setPreference(String key, Object value);

    /** The service's binder: it carries the service itself, so no marshalling is needed. */
    class Stub extends Binder {
        private final MusicServiceStubs service;

        public Stub(MusicServiceStubs service) {
            this.service = service;
        }

        /** The service behind a binder from the music service, or null for any other binder. */
        public static MusicServiceStubs asInterface(IBinder obj) {
            return obj instanceof Stub ? ((Stub) obj).service : null;
        }
    }
}
