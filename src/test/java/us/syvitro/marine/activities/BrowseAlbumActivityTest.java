/*
 * Robolectric tests drive BrowseAlbumActivity for artist 1 over a four-song library that
 * Host.setUp installs, checking list order, taps and popups, the sort menu, the home-screen
 * shortcut, selection mode and broadcast reloads. The static helpers here are also statically
 * imported by BrowseTrackActivityTest, so a change to them affects both classes. Each test starts
 * from setUp, which rebuilds the library, opens the activity and waits in settle before the
 * RecyclerView is read. queue() reads PlaybackController's static queue, so the expected queues
 * build on earlier steps in the same test.
 */
package us.syvitro.marine.activities;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import us.syvitro.liquidpro.R;
import us.syvitro.marine.Host;
import us.syvitro.marine.adapters.ItemAdapter;
import us.syvitro.marine.helpers.PlaybackController;
import us.syvitro.model.Song;
import us.syvitro.utils.AppPreferences;
import us.syvitro.utils.ThemeProvider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 2000dp-tall screen lets rows far down the list, such as position 5, be laid out, so row()
 * can find a view holder for them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BrowseAlbumActivityTest {
    static final android.net.Uri MEDIA = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    /**
     * Static so that the static helpers, such as pinnedShortcut, can reach it; library() sets it
     * again before each test.
     */
    static Application app;
    BrowseAlbumActivity a;
    RecyclerView rv;

    /** Artist A (id 1): Album One (Alpha, Beta), Album Two; Artist B; folders a, b. */
    static void library() {
        app = RuntimeEnvironment.getApplication();
        // Songs get ids 1 to 4 in this row order, as the queue checks show: Beta, Alpha, Gamma is
        // [2, 1, 3]. Within Album One the fifth value puts Beta (1) before Alpha (2).
        Host.setUp(app, new String[]{"Alpha", "Artist A", "Album One", "2019", "2", "180000", "/music/a/alpha.mp3"},
                new String[]{"Beta", "Artist A", "Album One", "2019", "1", "190000", "/music/a/beta.mp3"},
                new String[]{"Gamma", "Artist A", "Album Two", "2021", "1", "200000", "/music/b/gamma.mp3"},
                new String[]{"Delta", "Artist B", "Album Three", "2020", "1", "210000", "/music/b/delta.mp3"});
    }

    @Before
    public void setUp() throws Exception {
        library();
        a = Robolectric.buildActivity(BrowseAlbumActivity.class, new Intent(app, BrowseAlbumActivity.class)
                .putExtra("artist_id", 1L).putExtra("artist", "Artist A")).setup().get();
        // The list's loaders run off the main thread, so rows are only there once settle has
        // waited them out.
        settle(a);
        rv = a.findViewById(R.id.recyclerview_items);
    }

    static void settle(FragmentActivity a) throws Exception {
        // Each round sleeps 5 ms so the loader threads can progress, then idles the main looper so
        // their results are delivered. The do-while makes at least one idle pass even if no loader
        // is running. There is no time limit: a loader that never finishes hangs the test.
        do {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        } while (a.getSupportLoaderManager().hasRunningLoaders());
    }

    /** Clicks item pos of the last popup. */
    static void pick(int pos) throws Exception {
        // Reaches WindowManagerGlobal's list of window root views by reflection; the last one is
        // the most recently added window, the popup just opened. The walk then follows first
        // children down to its ListView.
        List<View> roots = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
                Class.forName("android.view.WindowManagerGlobal"), "getInstance"), "mViews");
        View v = roots.get(roots.size() - 1);
        while (!(v instanceof ListView)) v = ((ViewGroup) v).getChildAt(0);
        ((ListView) v).performItemClick(null, pos, 0);
        // Runs the work the item click posted before the caller checks its effect.
        ShadowLooper.idleMainLooper();
    }

    static String titles(RecyclerView rv) {
        StringBuilder b = new StringBuilder();
        // Reads the adapter's items list directly, so the result is the adapter's song order, not
        // the laid-out row positions.
        for (Song s : ((ItemAdapter) rv.getAdapter()).items) b.append(s.getTitle()).append(' ');
        return b.toString().trim();
    }

    static String queue() {
        return Arrays.toString(PlaybackController.getQueue());
    }

    /**
     * Idles first so pending layout has run; a position without a view holder makes this throw.
     */
    static View row(RecyclerView rv, int position, int id) {
        ShadowLooper.idleMainLooper();
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    static ActionMode actionMode(FragmentActivity a) {
        // Depends on the activity's private field actionMode and that object's field mode by name.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(a, "actionMode"), "mode");
    }

    static Intent pinnedShortcut() throws Exception {
        ShortcutManager m = app.getSystemService(ShortcutManager.class);
        // Pinning completes asynchronously, so this polls up to 200 times at 10 ms, about 2 s;
        // get(0) then throws if nothing was pinned.
        for (int i = 0; i < 200 && m.getPinnedShortcuts().isEmpty(); i++) Thread.sleep(10);
        return m.getPinnedShortcuts().get(0).getIntent();
    }

    @Test
    public void artistPageListsSongsAlbumByAlbumAndPlaysThem() throws Exception {
        assertEquals("Artist A", a.getSupportActionBar().getTitle());
        assertEquals("3 songs", ((TextView) row(rv, 0, R.id.header_count)).getText().toString());
        // Album One's songs come first in their fifth-value order, then Album Two's Gamma.
        assertEquals("Beta Alpha Gamma", titles(rv));
        row(rv, 2, R.id.track_container).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Alpha", PlaybackController.getTrackName());
        row(rv, 0, R.id.option).performClick();
        // The expected queue holds the artist's ids 2, 1, 3 twice.
        pick(2);
        assertEquals("[2, 1, 3, 2, 1, 3]", queue());
        row(rv, 0, R.id.albumart).performClick();
        // Tapping the album art must start BrowseTrackActivity scoped to the same artist id.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BrowseTrackActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1L, next.getLongExtra("artist_id", 0));
        // Without an artist the popup's play does nothing, as the play button does.
        a = Robolectric.buildActivity(BrowseAlbumActivity.class).setup().get();
        settle(a);
        row(a.findViewById(R.id.recyclerview_items), 0, R.id.option).performClick();
        pick(0);
        // The queue is unchanged from the assertion above.
        assertEquals("[2, 1, 3, 2, 1, 3]", queue());
    }

    @Test
    public void sortMenuSavesTheAlbumOrderAndShortcutReopensTheList() throws Exception {
        shadowOf(a).clickMenuItem(R.id.menu_sort_by_year);
        settle(a);
        // The year sort is saved as "minyear DESC", so Album Two (2021) now comes before Album One
        // (2019).
        assertEquals("minyear DESC", AppPreferences.getInstance(a).getString("album_sort_order", null));
        assertEquals("Gamma Beta Alpha", titles(rv));
        shadowOf(a).clickMenuItem(R.id.menu_add_to_homescreen);
        Intent reopen = pinnedShortcut();
        assertEquals(BrowseAlbumActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals(1L, reopen.getLongExtra("artist_id", 0));
    }

    @Test
    public void selectionModeAndAlbumPopup() throws Exception {
        // The long click starts selection with one row chosen, so the title is "1".
        row(rv, 1, R.id.track_container).performLongClick();
        assertEquals("1", actionMode(a).getTitle());
        actionMode(a).getMenu().performIdentifierAction(R.string.select_all, 0);
        assertEquals("3", actionMode(a).getTitle());
        row(rv, 2, R.id.track_container).performClick();
        // Tapping a row while selecting toggles it off: three selected minus one gives "2".
        assertEquals("2", actionMode(a).getTitle());
        actionMode(a).getMenu().performIdentifierAction(R.string.add_to_queue, 0);
        ShadowLooper.idleMainLooper();
        // Only Beta (2) and Gamma (3) are left selected, so the row tapped above was Alpha.
        assertEquals("[2, 3]", queue());
        row(rv, 3, R.id.song_album_menu).performClick();
        pick(0);
        // The album menu's first item replaces the queue with Album Two's only song, Gamma.
        assertEquals("[3]", queue());
    }

    @Test
    public void broadcastsReloadTheListAndMoveTheMarker() throws Exception {
        ContentValues v = new ContentValues();
        v.put("artist", "Artist A");
        v.put("album", "Album Two");
        for (String action : new String[]{"MusicService.REFRESH", "Main1.UPDATE_PLAYLIST_TRACK"}) {
            // Each broadcast gets its own new Album Two song, titled by the action's first four
            // letters, "Musi" and "Main", so the final list proves that both broadcasts reloaded
            // it.
            v.put("title", action.substring(0, 4));
            app.getContentResolver().insert(MEDIA, v);
            app.sendBroadcast(new Intent(action));
            settle(a);
        }
        assertEquals("Beta Alpha Main Musi Gamma", titles(rv));
        PlaybackController.play(new long[]{3}, 0, 0);
        settle(a);
        // Playing Gamma (id 3) must colour its title, at position 5, with the accent colour.
        assertEquals(ThemeProvider.getInstance().getAccentColor(),
                ((TextView) row(rv, 5, R.id.track_title)).getCurrentTextColor());
    }
}
