/*
 * Exercises the music service through the static PlaybackController calls the screens use. The
 * library holds three 10-second songs, A, B and C, all by artist X, and the tests check how
 * playback reacts to settings, elapsed time, system broadcasts, audio focus, sensors, headset
 * keys, notification buttons and the lock-screen session. setUp binds to the service that
 * Host.setUp returns, and idle advances the main looper's clock so delayed work such as fades,
 * timeouts and track ends runs on demand. The service's private player and session are read by
 * reflection. The nested MediaPlayer shadow starts a chained next player on completion, so the
 * gapless hand-over can be seen.
 */
package us.syvitro.marine.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import us.syvitro.marine.Host;
import us.syvitro.model.Song;
import us.syvitro.utils.AppPreferences;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static us.syvitro.marine.helpers.PlaybackController.*;

/** The music service as the screens bind it, acting on the settings it is handed or has saved. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicServiceTest.ChainingMediaPlayer.class)
public class MusicServiceTest {

    /** As on a device, a player chained with setNextMediaPlayer starts when the current one ends. */
    @Implements(MediaPlayer.class)
    public static class ChainingMediaPlayer extends ShadowMediaPlayer {
        /**
         * The player last handed to setNextMediaPlayer, or null when none is chained; tests read
         * it to see what the service lined up.
         */
        MediaPlayer next;

        @Implementation
        protected void setNextMediaPlayer(MediaPlayer next) {
            this.next = next;
        }

        @Override
        public void invokeCompletionListener() {
            // Starting the chained player before the completion listener runs means the service
            // finds the next track already playing when it handles the end.
            if (next != null) {
                next.start();
            }
            super.invokeCompletionListener();
        }
    }

    Application app;
    MusicService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Songs A, B and C get ids 1, 2 and 3 and last 10000 ms each, which the timing checks rely
        // on.
        service = Host.setUp(app, new String[]{"A", "X", "Y", "2020", "1", "10000", "/m/a.mp3"},
                new String[]{"B", "X", "Y", "2020", "2", "10000", "/m/b.mp3"},
                new String[]{"C", "X", "Y", "2020", "3", "10000", "/m/c.mp3"});
        // The callbacks do nothing; the bind only has to happen so the controller calls reach the
        // service.
        bindToService(app, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, new Intent());
        // Runs the work posted by the bind before any test starts.
        idle(0);
    }

    /**
     * Advances the main looper's clock by ms and runs every task due by then; 0 runs only what is
     * already due.
     */
    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Saves a setting as the settings screen does. */
    void save(String key, Object value) {
        (value instanceof Boolean ? PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value)
                : PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, "" + value)).commit();
    }

    MediaPlayer player() {
        // Reads the service's current player field, which changes when a chained player takes
        // over.
        return ReflectionHelpers.getField(service, "player");
    }

    ChainingMediaPlayer shadow() {
        return Shadow.extract(player());
    }

    @Test
    public void previousRestartsATrackPlayedLongerThanItsSeconds() {
        // Saved as the text '3'; the timing below shows it is a threshold in seconds.
        save("previous", 3);
        // The last argument is the queue index, so B starts.
        play(new long[]{1, 2}, 0, 1);
        idle(5000);
        previous();
        idle(0);
        assertEquals("B", getTrackName());
        // After 5 s of play, past the 3 s threshold, previous seeks B back near 0 instead of
        // changing track.
        assertTrue(getPosition() < 1000);
        idle(2000);
        previous();
        // Only 2 s have played since the restart, under 3 s, so previous now moves to A.
        assertEquals("A", getTrackName());
    }

    @Test
    public void playRandomAddsALibrarySongAtTheEnd() {
        setPreference("play_random", true);
        // Blacklisting songs 2 and 3 leaves song 1 as the only library song a random pick can add.
        for (long id : new long[]{2, 3}) {
            AppPreferences.addToBlacklist(new Song(id, "", "", "", 0, 0, 0, "", 0, 0), app, false);
        }
        play(new long[]{1}, 0, 0);
        // 10500 ms passes the 10000 ms end of the only queued song, so the random addition is made
        // and plays.
        idle(10500);
        assertArrayEquals(new long[]{1, 1}, getQueue());
        assertEquals(1, getQueuePosition());
        assertTrue(isPlaying());
    }

    @Test
    public void pausedServiceTimesOutAndPlayStartsIt() {
        // Saved as '1'; the checks below show it means 60 s of pause.
        save("service_timeout", 1);
        play(new long[]{1}, 0, 0);
        idle(4000);
        playOrPause();
        idle(30000);
        setPreference("shake", false); // only the pause counts
        idle(29000);
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Paused at 4000 ms, then 30000 plus 29000 ms is just short of a minute; this last 1000 ms
        // reaches 60000 ms, so the service stops itself and leaves the foreground.
        idle(1000);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        // After the stop, a setting change must not post a new notification.
        setPreference("shake", false);
        assertEquals(0, shadowOf(service.getSystemService(android.app.NotificationManager.class)).size());
        play();
        idle(0);
        assertTrue(isPlaying());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow().getState());
        // Play resumes from the paused position, 4000 ms, within 100 ms.
        assertEquals(4000, getPosition(), 100);
        assertNotNull(notification());
        idle(6000); // the queue ends: paused at the song's end, which does not resume
        idle(60000);
        // After the end plus a further minute, playOrPause starts the song over, below 1000 ms.
        playOrPause();
        idle(0);
        assertTrue(isPlaying());
        assertTrue(getPosition() < 1000);
    }

    @Test
    public void gaplessChainsTheNextTrack() {
        play(new long[]{1, 2}, 0, 0);
        // B's player is chained as soon as A starts, before A ends.
        MediaPlayer next = shadow().next;
        assertEquals(DataSource.toDataSource("/m/b.mp3"), shadowOf(next).getDataSource());
        idle(10000);
        assertEquals("B", getTrackName());
        // After A's 10000 ms the chained player has become the service's player, so no new player
        // was created for B.
        assertSame(next, player());
        assertTrue(isPlaying());
        setPreference("gapless", false);
        previous();
        // With gapless off, a track change leaves no player chained.
        assertNull(shadow().next);
    }

    @Test
    public void crossFadeFadesPausePlayAndTrackChanges() {
        setPreference("cross_fade", true);
        // The duration is given as the string '1000' ms, so the halfway point of a fade is 500 ms.
        setPreference("cross_fade_duration", "1000");
        setPlayerVolume(0.8f);
        play(new long[]{1, 2}, 0, 0);
        assertEquals(0.8f, shadow().getLeftVolume(), 0.01f);
        playOrPause();
        idle(500);
        // Halfway through the pause fade, volume 0.8 has fallen to about 0.4 and the player still
        // runs.
        assertEquals(0.4f, shadow().getLeftVolume(), 0.05f);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow().getState());
        idle(600);
        // Only once the fade is over, 1100 ms in, is the player really paused.
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadow().getState());
        playOrPause();
        // Resuming starts at volume 0 and climbs back to 0.8 over the fade.
        assertEquals(0f, shadow().getLeftVolume(), 0.05f);
        idle(1100);
        assertEquals(0.8f, shadow().getLeftVolume(), 0.01f);
        // songs: a change fades in, a natural end fades out
        setPreference("cross_fade_songs", true);
        next();
        assertEquals(0f, shadow().getLeftVolume(), 0.05f);
        idle(1100);
        assertEquals(0.8f, shadow().getLeftVolume(), 0.01f);
        idle(8400);
        // B started 1100 plus 8400 ms ago, at 9500 of its 10000 ms: halfway through the last 1000
        // ms, so the fade-out has reached about 0.4.
        assertEquals(0.4f, shadow().getLeftVolume(), 0.05f);
    }

    @Test
    public void audioFocusLossPausesAndATransientOneResumes() {
        ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
        // With other apps ignored, play asks for no audio focus at all.
        setPreference("ignore_other_apps", true);
        play(new long[]{1}, 0, 0);
        assertNull(audio.getLastAudioFocusRequest());
        setPreference("ignore_other_apps", false);
        // Pausing and playing again after the setting change makes the service request focus,
        // whose listener is then driven directly.
        playOrPause();
        playOrPause();
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(isPlaying());
        // With pausing on focus loss off, even a permanent loss keeps playback running.
        setPreference("pause_on_focus_lost", false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(isPlaying());
    }

    void broadcast(Intent intent) {
        // Idling right after sending lets the service's receiver run before the checks.
        app.sendBroadcast(intent);
        idle(0);
    }

    @Test
    public void headsetAndBluetoothPlugsPauseResumeAndSetTheVolume() {
        play(new long[]{1}, 0, 0);
        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertFalse(isPlaying());
        save("resume_on_connect", true);
        // Saved as '40'; the plug then sets the music stream to 6, which is 40 percent of the 15
        // steps Robolectric gives that stream by default.
        save("headset_connect_volume", 40);
        // state 1 marks the headset as plugged in, which resumes because of resume_on_connect.
        broadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(isPlaying());
        assertEquals(6, app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
        // A Bluetooth link drop pauses just as a headset unplug does.
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        assertFalse(isPlaying());
    }

    @Test
    public void aCallPausesAndItsEndResumes() {
        play(new long[]{1}, 0, 0);
        // One intent is reused; each putExtra replaces the state before the next broadcast.
        Intent call = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        broadcast(call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertFalse(isPlaying());
        broadcast(call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        // Answering and then ending the call resumes the playback the ring paused.
        broadcast(call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        assertTrue(isPlaying());
    }

    MediaSessionCompat session() {
        return ReflectionHelpers.getField(service, "session");
    }

    /** What the system calls on the session (the framework session's callback). */
    MediaSession.Callback sessionCallback() {
        // The compat session wraps a framework session whose callback field holds a wrapper; that
        // wrapper's own mCallback is the callback the system would call.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session().getMediaSession(), "mCallback"), "mCallback");
    }

    /** Hands headset presses to the session, as the system does. */
    void press(int times) {
        MediaSession.Callback callback = sessionCallback();
        for (int i = 0; i < times; i++) {
            // Each press is a down event followed by an up event on the headset hook key.
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)));
            }
        }
        // Idling 600 ms after the presses lets the service act on the counted presses before the
        // checks.
        idle(600);
    }

    @Test
    public void headsetPressesRunTheirCountsSetting() throws Exception {
        play(new long[]{1, 2, 3}, 0, 0);
        // Two presses skip from A to B, three go back to A, and one pauses.
        press(2);
        assertEquals("B", getTrackName());
        press(3);
        assertEquals("A", getTrackName());
        press(1);
        assertFalse(isPlaying());
        // with the lock screen off the system fills the key into the service's media-button intent
        // (which onStartCommand hands to the session's controller, a dead end under Robolectric)
        setPreference("enable_lockscreen", false);
        // FLAG_NO_CREATE fetches the service's existing media-button PendingIntent; if none was
        // registered the result is null and the send below fails.
        PendingIntent receiver = PendingIntent.getService(app, 0, new Intent(Intent.ACTION_MEDIA_BUTTON, null, app,
                MusicService.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // Clearing started services makes getNextStartedService return the start caused by this
        // send.
        shadowOf(app).clearStartedServices();
        // The sent extras are filled into the saved intent, so the started service intent carries
        // the key event.
        receiver.send(app, 0, new Intent().putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        assertNotNull(shadowOf(app).getNextStartedService().getParcelableExtra(Intent.EXTRA_KEY_EVENT));
        setPreference("obey_headset", false);
        // With headset keys ignored, a single press no longer resumes the paused playback.
        press(1);
        assertFalse(isPlaying());
    }

    @Test
    public void faceDownPausesAndAShakeSkips() {
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        play(new long[]{1, 2}, 0, 0);
        // No sensor listener is registered until one of the motion settings is on.
        assertTrue(sensors.getListeners().isEmpty());
        setPreference("flip_to_pause", true);
        setPreference("shake", true);
        // An acceleration of 25 along z counts as a shake and skips to B.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 25}).build());
        assertEquals("B", getTrackName());
        // A z reading of -9.8, gravity pulling with the screen facing down, pauses, and pausing
        // also unregisters the sensor listener.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, -9.8f}).build());
        assertFalse(isPlaying());
        assertTrue(sensors.getListeners().isEmpty());
    }

    Notification notification() {
        // The player notification is posted with id 1.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    /** Taps the notification's button: the system starts the service with its intent. */
    void tap(int button) {
        // Feeds the action's saved intent straight to onStartCommand with start id 1, as the
        // system would start the service.
        service.onStartCommand(shadowOf(notification().actions[button].actionIntent).getSavedIntent(), 0, 1);
    }

    @Test
    public void notificationButtonsActOnTheService() {
        play(new long[]{1, 2, 3}, 0, 1);
        // Three buttons: previous at index 0, play-pause at 1 and next at 2, as the taps below
        // show.
        assertEquals(3, notification().actions.length);
        tap(2);
        assertEquals("C", getTrackName());
        tap(0);
        assertEquals("B", getTrackName());
        tap(1);
        assertFalse(isPlaying());
        setPreference("previous_track_button", false);
        // Without the previous button only play-pause and next remain, so index 0 now resumes
        // play.
        assertEquals(2, notification().actions.length);
        tap(0);
        assertTrue(isPlaying());
    }

    @Test
    public void notificationShowsPositionColourAndPriority() {
        play(new long[]{1, 2, 3}, 0, 1);
        // By default there is no position text, and both the notification and its channel use high
        // priority.
        assertNull(notification().extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        assertEquals(Notification.PRIORITY_HIGH, notification().priority);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(notification().getChannelId()).getImportance());
        setPreference("show_total_tracks", true);
        setPreference("high_priority_mode", false);
        // Index 1 of 3 shows as '2/3', counted from 1.
        assertEquals("2/3", notification().extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals(Notification.PRIORITY_DEFAULT, notification().priority);
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(notification().getChannelId()).getImportance());
        // Moving A from index 0 to 2 gives B, C, A with B current at index 0, so '1/3'.
        moveQueueEntry(0, 2);
        assertEquals("1/3", notification().extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        // Removing A at index 2 leaves B and C.
        removeQueueEntry(2);
        assertEquals("1/2", notification().extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals(Notification.COLOR_DEFAULT, notification().color);
        setPreference("tint_notification", true);
        int theme = AppPreferences.getInstance(app).getThemeColor();
        assertEquals(theme, notification().color);
        setPreference("invert_notification", true);
        // Inversion XORs the RGB bits and keeps alpha; for example 0xFF3F51B5 becomes 0xFFC0AE4A.
        assertEquals(theme ^ 0xFFFFFF, notification().color);
    }

    /** The session's metadata (under Robolectric its controller does not read it back). */
    MediaMetadataCompat metadata() {
        // Reads the metadata field inside the compat session's implementation directly.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session(), "mImpl"), "mMetadata");
    }

    /** The lock screen art, once its thread has loaded it. */
    Bitmap art() throws InterruptedException {
        // Waits up to 300 rounds of 10 ms for the art thread to set the bitmap, returning null if
        // it never does.
        for (int i = 0; i < 300 && metadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART) == null; i++) {
            Thread.sleep(10);
            idle(0);
        }
        return metadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
    }

    @Test
    public void lockScreenSessionCarriesTheTrackItsArtAndControls() throws Exception {
        // song C's album Z has art, half red and half blue; A's album has none
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.ALBUM, "Z");
        // Song 3, C, is moved to album Z.
        app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, "_id = 3", null);
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        int[] blue = new int[20 * 40];
        Arrays.fill(blue, Color.BLUE);
        // Writes blue into columns 20 to 39 of every row, so the right half is blue and pixel (20,
        // 20) sits on the first blue column beside the red half.
        picture.setPixels(blue, 0, 20, 20, 0, 20, 40);
        File file = File.createTempFile("art", ".png");
        picture.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
        values.clear();
        values.put(MediaStore.Audio.Albums.ALBUM_ART, file.getPath());
        // Album row 2 gets the PNG's path as its art.
        app.getContentResolver().update(Uri.withAppendedPath(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "2"), values, null, null);

        play(new long[]{1, 3}, 0, 0);
        assertEquals("A", metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("X", metadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals(10000, metadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session().getController().getPlaybackState().getState());
        // A's album has no art, so the lock-screen bitmap stays unset for the whole wait.
        assertNull(art());
        setPreference("use_artist_image_lock_screen", true);
        // With artist images on, A's art comes from artist X, whose album Z holds the picture, so
        // (20, 20) is blue.
        assertEquals(Color.BLUE, art().getPixel(20, 20));
        setPreference("blur_album_art_lock_screen", true);
        // Blurring mixes the red column beside x = 20 into that pixel, so it is no longer pure
        // blue.
        assertNotEquals(Color.BLUE, art().getPixel(20, 20));

        // Calls the session callback as a lock-screen next button would.
        sessionCallback().onSkipToNext();
        assertEquals("C", getTrackName());
        sessionCallback().onPause();
        assertFalse(isPlaying());
        // Pausing keeps the session active; turning the lock-screen setting off deactivates it.
        assertTrue(session().isActive());
        setPreference("enable_lockscreen", false);
        assertFalse(session().isActive());
    }
}
