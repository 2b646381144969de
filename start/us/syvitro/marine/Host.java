package us.syvitro.marine;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

import us.syvitro.marine.d.EqualizerDatabase;
import us.syvitro.marine.e.ArtworkLoader;
import us.syvitro.marine.helpers.PlaybackController;
import us.syvitro.marine.service.MusicService;
import us.syvitro.stubs.StandInMediaProvider;
import us.syvitro.utils.AppPreferences;
import us.syvitro.utils.ThemeProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, done by the start command and the tests (the app does none of it): registers
 * the stand-in media library, fills it with songs, tells ShadowMediaPlayer each song's duration,
 * and hands the music service's binder to bindService.
 */
public final class Host {

    /** The library registered last, closed when a new one replaces it. */
    private static StandInMediaProvider provider;

    private Host() {
    }

    /**
     * Sets the host up with the given songs, each {title, artist, album, year, track, duration ms,
     * path}, and returns the created music service.
     */
    public static MusicService setUp(Application app, String[]... songs) {
        // An earlier application's background work ends (up to 5 s) and its databases close, so
        // none is left to the finalizer or runs on into this one.
        for (String pool : new String[]{"android.os.AsyncTask", "android.support.v4.content.ModernAsyncTask"}) {
            ThreadPoolExecutor executor = ReflectionHelpers.getStaticField(
                    ReflectionHelpers.loadClass(Host.class.getClassLoader(), pool), "THREAD_POOL_EXECUTOR");
            for (int i = 0; i < 500 && executor.getActiveCount() + executor.getQueue().size() > 0; i++) {
                LockSupport.parkNanos(10_000_000);
            }
        }
        EqualizerDatabase equalizer = ReflectionHelpers.getStaticField(EqualizerDatabase.class, "instance");
        if (equalizer != null) {
            equalizer.close();
        }
        if (provider != null) {
            provider.shutdown();
        }
        // The app's singletons would keep an earlier test's application.
        for (Class<?> c : new Class<?>[]{AppPreferences.class, ArtworkLoader.class, EqualizerDatabase.class,
                ThemeProvider.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ReflectionHelpers.setStaticField(PlaybackController.class, "service", null);
        // As on a device, unbinding does not call the connection's onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ThemeProvider.init(app);
        provider = Robolectric.setupContentProvider(StandInMediaProvider.class, "media");
        final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
        for (String[] song : songs) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.TITLE, song[0]);
            values.put(MediaStore.Audio.Media.ARTIST, song[1]);
            values.put(MediaStore.Audio.Media.ALBUM, song[2]);
            values.put(MediaStore.Audio.Media.YEAR, Integer.parseInt(song[3]));
            values.put(MediaStore.Audio.Media.TRACK, Integer.parseInt(song[4]));
            values.put(MediaStore.Audio.Media.DURATION, Long.parseLong(song[5]));
            values.put(MediaStore.Audio.Media.DATA, song[6]);
            app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            media.put(DataSource.toDataSource(song[6]),
                    new ShadowMediaPlayer.MediaInfo(Integer.parseInt(song[5]), 0));
        }
        ShadowMediaPlayer.setMediaInfoProvider(media::get);
        Intent intent = new Intent(app, MusicService.class);
        MusicService service = Robolectric.buildService(MusicService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.onBind(intent));
        return service;
    }
}
