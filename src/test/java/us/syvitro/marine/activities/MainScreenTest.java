/*
 * Tests MainActivity's library list, the drawers of the main and browse screens, settings reaching
 * the service, the refresh run on resume, the options menu and the blacklist. setUp installs two
 * songs and a playlist Mix, keeps the MusicService that Host.setUp returns, and builds
 * MainActivity. idle() and tap() wait on front, the activity whose loaders and sliding panel are
 * current; browseScreenDrawerRows points it at a browse screen.
 */
package us.syvitro.marine.activities;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import us.syvitro.liquidpro.R;
import us.syvitro.loaders.AllTracksLoader;
import us.syvitro.marine.Host;
import us.syvitro.marine.d.EqualizerDatabase;
import us.syvitro.marine.dialogs.SleepTimerDialog;
import us.syvitro.marine.fragments.FoldersFragment;
import us.syvitro.marine.fragments.LibraryFragment;
import us.syvitro.marine.helpers.PlaybackController;
import us.syvitro.marine.service.MusicService;
import us.syvitro.model.Song;
import us.syvitro.utils.AppPreferences;
import us.syvitro.utils.FragmentHelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Matches song 1 of the library, so blacklisting it removes "One".
     */
    private static final Song ONE = new Song(1, "One", "Artist A", "Album A", 0, 0, 0, "/music/a/one.mp3", 1, 2020);
    private static final String MORE_APPS = "market://search?q=pub:Syvitro";
    private Application app;
    private MusicService service;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Set to main in setUp; a test that opens another screen assigns it so idle() watches that
     * screen.
     */
    private PlayQueueActivity front;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The returned service is kept so its private preference map can be read later.
        service = Host.setUp(app,
                new String[]{"One", "Artist A", "Album A", "2020", "1", "180000", "/music/a/one.mp3"},
                new String[]{"Two", "Artist B", "Album B", "2021", "1", "200000", "/music/b/two.mp3"});
        ContentValues playlist = new ContentValues();
        playlist.put(MediaStore.Audio.Playlists.NAME, "Mix");
        // Mix becomes the row after the five built-in rows of the library list.
        app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlist);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        front = main;
    }

    /** Lets the loaders' threads deliver and the panel slide (drawing would move it on). */
    /** Runs the main looper until the loaders (on other threads) are done, 5 s at most. */
    private void idle() {
        // Up to 250 rounds, each sleeping 20 ms, hence the 5 s bound; reaching it ends the wait
        // without failing.
        for (int i = 0; i < 250; i++) {
            // Advances the looper clock by 300 ms and runs what falls due, so delayed posts and
            // the panel's slide move on.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            front.slidingPanel.computeScroll();
            boolean running = front.getSupportLoaderManager().hasRunningLoaders();
            for (Fragment f : front.getSupportFragmentManager().getFragments()) {
                // Fragment loaders are checked too, since lists such as the folders list load
                // through them.
                running |= f.isAdded() && f.getLoaderManager().hasRunningLoaders();
            }
            // At least five rounds run even when nothing is loading, so work posted after loaders
            // finish is still delivered.
            if (i >= 4 && !running) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static ListView list(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(R.id.list);
    }

    private static ListView drawer(Activity activity) {
        return (ListView) activity.findViewById(R.id.drawer_list);
    }

    /** Taps the row; returns the activity it started, if any. */
    private Intent tap(ListView list, int position) {
        // Idles first so the list's rows exist before the click.
        idle();
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
        // Returns null when the tap started nothing; reading it also removes it, so each started
        // intent is seen once.
        return shadowOf((Activity) list.getContext()).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        // Keeps only the simple class name with a leading dot, e.g. ".BrowseTrackActivity".
        return intent.getComponent().getClassName().replaceAll(".*\\.", ".");
    }

    @Test
    public void startShowsTheLibrary() {
        assertTrue(AppPreferences.getInstance(app).isProVersion());
        assertEquals(16, EqualizerDatabase.open(app).getPresets().getCount());
        ListView rows = list(shown(main));
        for (int i = 0; i < 5; i++) {
            Intent intent = tap(rows, i);
            assertEquals(".BrowseTrackActivity", screen(intent));
            // Row i opens built-in playlist -1 - i: row 0 gives -1, row 4 gives -5.
            assertEquals(-1 - i, intent.getLongExtra("playlist_id", 0));
        }
        Intent mix = tap(rows, 5);
        assertEquals(".PlaylistTrackActivity", screen(mix));
        assertEquals("Mix", mix.getStringExtra("playlist"));
        // genres with songs follow, once the library changes
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Genres.NAME, "Ambient");
        app.getContentResolver().insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, values);
        values.clear();
        values.put("genre", "Rock");
        // Ambient has no songs; only Rock, now holding song 1, should add a row.
        app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, "_id = 1", null);
        app.sendBroadcast(new Intent(MusicService.REFRESH));
        idle();
        // Six rows plus Rock make 7.
        assertEquals(7, rows.getCount());
        Intent rock = tap(rows, 6);
        assertEquals(".BrowseTrackActivity", screen(rock));
        assertEquals("Rock", rock.getStringExtra("genre"));
        // Rock's genre_id is 2.
        assertEquals(2L, rock.getLongExtra("genre_id", 0));
        // a genre whose songs are all blacklisted leaves
        AppPreferences.addToBlacklist(ONE, app, false);
        app.sendBroadcast(new Intent(MusicService.REFRESH));
        idle();
        // Blacklisting One empties Rock, so the count goes back to 6.
        assertEquals(6, rows.getCount());
    }

    @Test
    public void mainDrawerRowsReachTheirJobs() {
        ListView drawer = drawer(main);
        assertEquals(10, drawer.getCount());
        tap(drawer, 0);
        // With nothing playing, row 0 only shows this toast.
        assertEquals(app.getString(R.string.nothing_is_playing_or_queued_play_songs_to_see_this), ShadowToast.getTextOfLatestToast());
        tap(drawer, 2);
        // Row 2 shows a list whose row 1 plays Two.
        tap(list(shown(main)), 1);
        assertEquals("Two", PlaybackController.getTrackName());
        assertEquals("Two", ((TextView) main.findViewById(R.id.drawer_header_title)).getText().toString());
        tap(drawer, 0);
        // Now that a song plays, the same row 0 expands the sliding panel.
        assertTrue(main.slidingPanel.isPanelExpanded());
        tap(drawer, 1);
        assertTrue(shown(main) instanceof LibraryFragment);
        assertEquals(".SettingsActivity", screen(tap(drawer, 3)));
        assertEquals(".EqualizerActivity", screen(tap(drawer, 4)));
        tap(drawer, 5);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("Diag") instanceof SleepTimerDialog);
        assertEquals(Intent.ACTION_CHOOSER, tap(drawer, 6).getAction());
        // The mail row's address equals the dev_email resource.
        assertEquals(app.getString(R.string.dev_email), tap(drawer, 7).getData().getSchemeSpecificPart());
        assertEquals(MORE_APPS, tap(drawer, 8).getDataString());
        assertEquals(2, tap(drawer, 9).getIntExtra("type", 0));
    }

    @Test
    public void browseScreenDrawerRows() {
        // Playing first lets the browse drawer's row 1 expand the panel.
        PlaybackController.play(new long[]{1}, 0, 0);
        front = Robolectric.buildActivity(BrowseAlbumActivity.class, new Intent(app, BrowseAlbumActivity.class)
                .putExtra("artist_id", 1L).putExtra("artist", "Artist A")).setup().get();
        ListView drawer = drawer(front);
        // The browse screen's drawer has 12 rows, in another order than the main drawer's 10.
        assertEquals(12, drawer.getCount());
        tap(drawer, 1);
        assertTrue(front.slidingPanel.isPanelExpanded());
        tap(drawer, 2);
        // Row 2's list has folder /music/a first, and tapping it opens that folder.
        assertEquals("/music/a", tap(list(shown(front)), 0).getStringExtra("folder_path"));
        assertEquals("market://details?id=us.syvitro.musictagger", tap(drawer, 3).getDataString());
        assertEquals(".SettingsActivity", screen(tap(drawer, 4)));
        assertEquals(".EqualizerActivity", screen(tap(drawer, 5)));
        tap(drawer, 6);
        assertEquals(app.getString(R.string.appturbo_popup), ShadowToast.getTextOfLatestToast());
        tap(drawer, 7);
        assertTrue(front.getSupportFragmentManager().findFragmentByTag("Diag") instanceof SleepTimerDialog);
        assertEquals(Intent.ACTION_CHOOSER, tap(drawer, 8).getAction());
        assertEquals("market://details?id=" + app.getPackageName(), tap(drawer, 9).getDataString());
        assertEquals(MORE_APPS, tap(drawer, 10).getDataString());
        assertEquals(Intent.ACTION_CHOOSER, tap(drawer, 11).getAction());
        tap(drawer, 0);
        assertTrue(shown(front) instanceof LibraryFragment);
    }

    @Test
    public void settingsRecolourTheMainScreenAndReachTheService() {
        // The settings screen holds a platform PreferenceFragment, reached through the platform
        // fragment manager.
        PreferenceFragment settings = (PreferenceFragment) Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .getFragmentManager().findFragmentById(R.id.fragment_container);
        for (String key : new String[]{"theme_color", "accent_color"}) {
            Preference colour = settings.findPreference(key);
            // Calling the listeners directly with "3" picks colour index 3 for both keys.
            colour.getOnPreferenceChangeListener().onPreferenceChange(colour, "3");
        }
        ((CheckBoxPreference) settings.findPreference("pause_on_phone_call")).setChecked(false);
        idle();
        // Read by reflection from the service's private field; the theme colour arrives under
        // "theme_color_new", not its preference key.
        Map<String, Object> handed = ReflectionHelpers.getField(service, "preferences");
        assertEquals(AppPreferences.THEME_COLORS[3], handed.get("theme_color_new"));
        assertEquals(AppPreferences.ACCENT_COLORS[3], handed.get("accent_color"));
        assertEquals(false, handed.get("pause_on_phone_call"));
        // The toolbar of the already open main screen takes the new theme colour.
        assertEquals(AppPreferences.THEME_COLORS[3], ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());
    }

    @Test
    public void libraryRefreshRunsWhenMainComesBack() {
        controller.pause();
        AppPreferences.addToBlacklist(ONE, app, false);
        // While paused, a blacklist change only marks a refresh as pending.
        assertTrue((Boolean) ReflectionHelpers.getField(main, "refreshPending"));
        PlaybackController.play(new long[]{2}, 0, 0);
        controller.resume();
        idle();
        assertFalse((Boolean) ReflectionHelpers.getField(main, "refreshPending"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Resuming runs the pending refresh, which sends REFRESH as the last broadcast.
        assertEquals(MusicService.REFRESH, sent.get(sent.size() - 1).getAction());
        // The mini player shows Two, which was played while the screen was paused.
        assertEquals("Two", ((TextView) main.findViewById(R.id.mini_songTitle)).getText().toString());
    }

    @Test
    public void optionsMenu() {
        // The search field's job is tested in SearchActivityTest, through this screen's field.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_rate));
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.playall));
        // Play all queues both library songs.
        assertEquals(2, PlaybackController.getQueueSize());
    }

    @Test
    public void blacklistedSongsStayOutUntilRemoved() {
        AppPreferences.addToBlacklist(ONE, app, false);
        // The loader leaves blacklisted songs out, so 1 of the 2 remains.
        assertEquals(1, new AllTracksLoader(app).loadInBackground().size());
        FragmentHelper.show(main, new FoldersFragment());
        idle();
        // Only folder /music/b still has a song.
        assertEquals(1, list(shown(main)).getCount());
        ActivityController<ExcludedPathActivity> excluded = Robolectric.buildActivity(ExcludedPathActivity.class,
                tap(drawer(main), 9)).setup();
        idle();
        ListView rows = (ListView) excluded.get().findViewById(R.id.list);
        assertEquals(1, rows.getCount());
        rows.getChildAt(0).findViewById(R.id.row_icon).performClick();
        // Tapping the row's icon removes One from the blacklist, leaving no rows.
        assertEquals(0, rows.getCount());
        excluded.pause().stop().destroy();
        controller.pause().resume();
        idle();
        // After the main screen resumes, both folders are listed again.
        assertEquals(2, list(shown(main)).getCount());
    }
}
