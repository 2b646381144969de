/*
 * Drives the search screen under Robolectric against a small library of three songs and one
 * playlist, checking the mixed result list, its highlighted matches, its taps and its option
 * popups. The nested shadow lets the search field find its searchable configuration in the
 * manifest. start builds the screen from an intent and waits for its loaders, and row lays the
 * list out so any result position can be fetched and clicked. Each test reads playback results
 * back through PlaybackController.
 */
package us.syvitro.marine.activities;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import us.syvitro.liquidpro.R;
import us.syvitro.marine.Host;
import us.syvitro.marine.helpers.PlaybackController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.ReflectionHelpers.callStaticMethod;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchActivityTest.HostSearchables.class)
public class SearchActivityTest {

    /** The host's SearchManager: reads the manifest. */
    @Implements(SearchManager.class)
    public static class HostSearchables {
        /**
         * Resolves the searchable info from the manifest: it reads the asked activity's meta-data,
         * follows its default_searchable reference when one is given, and builds the info through
         * SearchableInfo's hidden static parser.
         */
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName c) throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            PackageManager pm = app.getPackageManager();
            ActivityInfo ai = pm.getActivityInfo(c, PackageManager.GET_META_DATA);
            String ref = ai.metaData.getString("android.app.default_searchable");
            // Without a reference, the asked activity itself is taken as the one declaring the
            // search.
            ai = ref == null ? ai : pm.getActivityInfo(new ComponentName(app, ref), PackageManager.GET_META_DATA);
            // The last argument is the user id, 0 for the single user Robolectric runs.
            return callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                    from(Context.class, app), from(ActivityInfo.class, ai), from(int.class, 0));
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The song ids follow the row order 1, 2, 3, as the later play of id 2 showing 'Red Sun'
        // confirms; titles, the artist 'Blue Band' and the album 'Ocean Blue' all match 'blue'.
        Host.setUp(app,
                new String[]{"Blue Sky", "A", "Ocean Blue", "2020", "1", "1000", "/m/1.mp3"},
                new String[]{"Red Sun", "Blue Band", "B", "2021", "1", "1000", "/m/2.mp3"},
                new String[]{"Deep blue", "A", "Ocean Blue", "2020", "2", "1000", "/m/3.mp3"});
        // The playlist tap later expects id 1 for this 'Blue Mix' row.
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Playlists.NAME, "Blue Mix");
        app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v);
    }

    /** Idles until done (loaders run on other threads). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about five seconds, idling the main looper
        // each round so results posted back from background loaders are delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    private ActivityController<SearchActivity> controller;

    private SearchActivity start(Intent intent) throws InterruptedException {
        // setup() runs create, start, post-create, resume and visible, so the toolbar menu and the
        // list exist before any lookup.
        controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        SearchActivity a = controller.get();
        // Returns only once every loader has delivered, so the list already holds the results.
        await(() -> !a.getSupportLoaderManager().hasRunningLoaders());
        return a;
    }

    private static MenuItem field(Activity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
    }

    private static View row(SearchActivity a, int position) {
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // A manual measure and a 1000 by 3000 layout make the list bind its view holders; without
        // them findViewHolderForAdapterPosition has no holder to return.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static CharSequence title(SearchActivity a, int position) {
        return ((TextView) row(a, position).findViewById(R.id.track_title)).getText();
    }

    @Test
    public void mainFieldSearchListsMarkedResultsAndReloadsOnNewText() throws Exception {
        // The main screen is started first so the search is launched from its toolbar field.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Expanding the item and submitting 'blue' makes the main screen start the search screen,
        // whose intent is then replayed to build it.
        field(main).expandActionView();
        ((SearchView) field(main).getActionView()).setQuery("blue", true);
        SearchActivity a = start(shadowOf(main).getNextStartedActivity());

        RecyclerView list = a.findViewById(R.id.recycler_view);
        StringBuilder types = new StringBuilder();
        // Collects each row's view type so the layout of the whole list is checked in one string.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            types.append(list.getAdapter().getItemViewType(i));
        }
        // One type 0 row, four type 2 rows (position 2 is the song 'Deep blue', 3 the album, 4 the
        // artist), then the type 1 playlist row.
        assertEquals("022221", types.toString());
        assertEquals("Blue Mix", title(a, 5).toString());
        Spanned marked = (Spanned) title(a, 2);
        // The style span marks the match: in 'Deep blue' the word 'blue' starts at index 5, after
        // the five characters 'Deep ', and spans are searched over all 9 characters.
        assertEquals(5, marked.getSpanStart(marked.getSpans(0, 9, StyleSpan.class)[0]));
        // Playing song 2 must refresh this screen's mini player with the title 'Red Sun'.
        PlaybackController.play(new long[]{2}, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Red Sun", ((TextView) a.findViewById(R.id.mini_songTitle)).getText().toString());

        SearchView searchView = (SearchView) field(a).getActionView();
        // Loader 154 runs the search; holding its instance shows whether a query change restarted
        // it.
        Object loader = a.getSupportLoaderManager().getLoader(154);
        searchView.setQuery("blue", false);
        // Setting the same text again keeps the loader, so an unchanged query is not searched
        // again.
        assertSame(loader, a.getSupportLoaderManager().getLoader(154));
        searchView.setQuery("nothing like it", false);
        // A query that matches nothing reloads and leaves no rows, which shows the empty view with
        // the empty_search text.
        await(() -> !a.getSupportLoaderManager().hasRunningLoaders());
        TextView empty = a.findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.empty_search), empty.getText().toString());
        // touching the list hides the keyboard
        assertTrue(searchView.hasFocus());
        // A single down event at (10, 10) inside the list is enough to take focus from the field.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(searchView.hasFocus());
        // Collapsing the field closes the whole search screen.
        field(a).collapseActionView();
        assertTrue(a.isFinishing());
        // the main screen keeps the service when the search screen goes
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertEquals("Red Sun", PlaybackController.getTrackName());
    }

    /**
     * Takes the next started intent and asserts which screen it targets before its extras are
     * read.
     */
    private static Intent next(Activity a, Class<?> screen) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void tapsPlayTheFoundSongsOrOpenAlbumArtistAndPlaylist() throws Exception {
        SearchActivity a = start(new Intent(app, SearchActivity.class).putExtra("query", "blue"));
        // Clicks the playlist, artist and album rows in that order, starting three screens without
        // leaving this one.
        for (int position : new int[]{5, 4, 3}) {
            row(a, position).performClick();
        }
        // last started comes first
        assertEquals("Ocean Blue", next(a, BrowseTrackActivity.class).getStringExtra("album"));
        assertEquals("Blue Band", next(a, BrowseAlbumActivity.class).getStringExtra("artist"));
        // -1 is the fallback for a missing extra, so an absent id fails the check.
        assertEquals(1, next(a, BrowseTrackActivity.class).getLongExtra("playlist_id", -1));

        // Tapping a song row plays it and closes the screen; the wait covers the work posted from
        // the click.
        row(a, 2).performClick();
        await(a::isFinishing);
        // The queue holds both matching songs, 1 and 3, with the tapped 'Deep blue' current.
        assertArrayEquals(new long[]{1, 3}, PlaybackController.getQueue());
        assertEquals("Deep blue", PlaybackController.getTrackName());
    }

    /** Opens the row's popup, checks its size, picks the entry. */
    private void pick(SearchActivity a, int position, int count, int id) {
        // The row's option button opens a popup window whose content is a ListView of menu items.
        row(a, position).findViewById(R.id.optionbutton).performClick();
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(count, menu.getAdapter().getCount());
        // Entries are matched by item id, which the menus set to the string resource of their
        // label.
        for (int i = 0; i < count; i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == id) {
                menu.performItemClick(null, i, 0);
            }
        }
        // Idling lets the chosen action reach the playback service before the next check.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void optionPopupsQueueSongsAlbumsAndArtists() throws Exception {
        SearchActivity a = start(new Intent(app, SearchActivity.class).putExtra("query", "blue"));
        // Song rows offer four entries, album and artist rows five.
        pick(a, 1, 4, R.string.play);
        pick(a, 3, 5, R.string.add_to_queue);
        pick(a, 4, 5, R.string.play_next);
        // Trace: playing song 1 gives {1}; queueing the album 'Ocean Blue' appends 1 and 3, giving
        // {1, 1, 3}; playing the artist 'Blue Band' next inserts 2 after the current song, giving
        // {1, 2, 1, 3}.
        assertArrayEquals(new long[]{1, 2, 1, 3}, PlaybackController.getQueue());
        // Shuffling the album replaces the queue with its two songs.
        pick(a, 3, 5, R.string.shuffle_all);
        assertEquals(2, PlaybackController.getQueueSize());
        pick(a, 4, 5, R.string.add_to_playlist);
        ListView playlists = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The playlist chooser lists 'Blue Mix' at index 1, after the chooser's first entry.
        assertEquals("Blue Mix", playlists.getAdapter().getItem(1));
    }
}
