/*
 * Tests the playlist screen against the media store seeded by Host.setUp. It covers showing and
 * playing a playlist, drag reordering and swipe removal, the empty state with add-tracks and
 * delete, menu actions such as queueing, sorting and duplicate removal, selection mode and row
 * popups, and the add-to-playlist dialog. setUp runs async tasks inline and creates playlist Road
 * in order 3, 1, 2. open starts the screen with an id and name, and settle waits for its loaders,
 * which run on other threads. Gestures are fed through step, because idling the looper never
 * returns while a drag runs.
 */
package us.syvitro.marine.activities;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore.Audio.Playlists;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import us.syvitro.liquidpro.R;
import us.syvitro.marine.Host;
import us.syvitro.marine.actionmode.ActionModeController;
import us.syvitro.marine.helpers.PlaybackController;
import us.syvitro.utils.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTrackActivityTest {
    private Application app;
    /**
     * Id of the Road playlist created in setUp.
     */
    private long road;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The tests treat One, Two and Three as ids 1, 2 and 3, so Road's order 3, 1, 2 lists
        // Three first.
        Host.setUp(app, song("One"), song("Two"), song("Three"));
        // The background part of each async task runs inline on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        road = playlist("Road", 3, 1, 2);
    }

    private static String[] song(String t) {
        return new String[]{t, "Artist " + t, "Album " + t, "2020", "1", "180000", "/music/" + t + ".mp3"};
    }

    private long playlist(String name, long... ids) {
        ContentValues v = new ContentValues();
        v.put(Playlists.NAME, name);
        Uri uri = app.getContentResolver().insert(Playlists.EXTERNAL_CONTENT_URI, v);
        // The new playlist's id is the last path segment of the returned uri.
        long id = Long.parseLong(uri.getLastPathSegment());
        for (int i = 0; i < ids.length; i++) {
            ContentValues m = new ContentValues();
            m.put(Playlists.Members.AUDIO_ID, ids[i]);
            // Play order is 1-based in the order the ids are given; an id may repeat, as in Dup.
            m.put(Playlists.Members.PLAY_ORDER, i + 1);
            app.getContentResolver().insert(Playlists.Members.getContentUri("external", id), m);
        }
        return id;
    }

    private List<String> members(long id) {
        List<String> titles = new ArrayList<>();
        // Only titles are read, sorted by play order, which is the order the assertions compare.
        try (Cursor c = app.getContentResolver().query(Playlists.Members.getContentUri("external", id),
                new String[]{"title"}, null, null, Playlists.Members.PLAY_ORDER)) {
            while (c.moveToNext()) {
                titles.add(c.getString(0));
            }
        }
        return titles;
    }

    private PlaylistTrackActivity open(long id, String name) {
        Intent i = new Intent(app, PlaylistTrackActivity.class).putExtra("playlist_id", id).putExtra("playlist", name);
        return settle(Robolectric.buildActivity(PlaylistTrackActivity.class, i).setup().get());
    }

    /** Idles until the screen's loaders have delivered (they load on other threads). */
    private static <T extends FragmentActivity> T settle(T a) {
        // Always idles at least once, then continues while loaders run, for at most 2000 rounds of
        // 5 ms (about 10 s); it returns without failing if loaders are still busy.
        for (int i = 0; i < 2000 && (i == 0 || a.getSupportLoaderManager().hasRunningLoaders()); i++) {
            LockSupport.parkNanos(5_000_000);
            ShadowLooper.idleMainLooper();
        }
        return a;
    }

    private static String title(RecyclerView rv, int row) {
        return ((TextView) rv.getChildAt(row).findViewById(R.id.track_title)).getText().toString();
    }

    /** A finger put down at (x, y) on the list, moved by (dx, dy) in steps, then lifted. */
    private static void gesture(RecyclerView rv, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            // Event 0 is down, 11 is up and the rest are moves; f grows by 0.1 per event and stays
            // 1 for the up, so the finger ends at (x+dx, y+dy), with events 20 ms apart.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = Math.min(i, 10) / 10f;
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, x + dx * f, y + dy * f, 0));
            // Three tasks between events keep the drag moving; the 300 after the up let the drop
            // or swipe animation complete.
            step(i == 11 ? 300 : 3);
        }
    }

    /** Runs the main looper's next n tasks (idling never ends while a drag runs). */
    private static void step(int n) {
        for (int i = 0; i < n; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void showsThePlaylistPlaysReordersAndSwipesAway() {
        PlaylistTrackActivity a = open(road, "Road");
        // The title is the playlist name followed by its song count.
        assertEquals("Road - 3 songs", a.getSupportActionBar().getTitle().toString());
        RecyclerView rv = a.findViewById(R.id.recyclerview_items);
        // Road's order 3, 1, 2 puts Three in row 0 and One in row 1.
        assertEquals("Three", title(rv, 0));
        assertEquals("One", title(rv, 1));
        rv.getChildAt(1).findViewById(R.id.track_container).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("One", PlaybackController.getTrackName());

        int h = rv.getChildAt(0).getHeight(), w = rv.getWidth();
        // Dragging row 0 (Three) down by 1.2 rows drops it below One, so the stored order becomes
        // One, Three, Two.
        gesture(rv, 10, h / 2, 0, h * 1.2f);
        assertEquals(List.of("One", "Three", "Two"), members(road));
        // Swiping row 2 (Two) right by 70% of the width removes it from the playlist.
        gesture(rv, w / 4, h * 2.5f, w * 0.7f, 0);
        assertEquals(List.of("One", "Three"), members(road));
        // settle lets the reload after the change finish, so the title reads 2 songs.
        assertEquals("Road - 2 songs", settle(a).getSupportActionBar().getTitle().toString());
        // Swiping row 0 (One) left removes it too, leaving only Three.
        gesture(rv, w * 0.9f, h * 0.5f, -w * 0.7f, 0);
        assertEquals(List.of("Three"), members(road));

        // Ids -1 and -2 open the All and New lists, and each covers all three songs here.
        assertEquals("All - 3 songs", open(-1, "All").getSupportActionBar().getTitle().toString());
        assertEquals("New - 3 songs", open(-2, "New").getSupportActionBar().getTitle().toString());
    }

    @Test
    public void emptyPlaylistAddsTracksOrDeletesItself() {
        long empty = playlist("Empty");
        PlaylistTrackActivity a = open(empty, "Empty");
        // With no members, the empty-state text is shown.
        assertEquals(app.getString(R.string.no_tracks_found), ((TextView) a.findViewById(R.id.empty)).getText().toString());
        a.findViewById(R.id.btn_add_tracks).performClick();
        AddTracksToPlaylistActivity add = settle(Robolectric.buildActivity(AddTracksToPlaylistActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get());
        ((ListView) add.findViewById(R.id.list)).performItemClick(null, 2, 2);
        // List position 2 (Two) was picked before this confirmation, so Two becomes the playlist's
        // only member.
        add.findViewById(R.id.list_action).performClick();
        settle(a);
        // Confirming finishes the add screen, and the title uses the singular form, 1 song.
        assertTrue(add.isFinishing());
        assertEquals(List.of("Two"), members(empty));
        assertEquals("Empty - 1 song", a.getSupportActionBar().getTitle().toString());
        ((RecyclerView) a.findViewById(R.id.recyclerview_items)).getChildAt(0).findViewById(R.id.track_container).performClick();
        // Tapping the single row plays Two.
        ShadowLooper.idleMainLooper();
        assertEquals("Two", PlaybackController.getTrackName());

        long gone = playlist("Gone");
        PlaylistTrackActivity b = open(gone, "Gone");
        b.findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming deletion finishes the screen, and no playlist row with that id remains.
        ShadowLooper.idleMainLooper();
        assertTrue(b.isFinishing());
        try (Cursor c = app.getContentResolver().query(Playlists.EXTERNAL_CONTENT_URI, null, "_id=?", new String[]{String.valueOf(gone)}, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void menusQueueSortAndRemoveDuplicates() {
        // Dup holds Two, One, Two, Two, which is two extra copies of Two.
        long dup = playlist("Dup", 2, 1, 2, 2);
        PlaylistTrackActivity a = open(dup, "Dup");
        shadowOf(a).clickMenuItem(R.id.play);
        shadowOf(a).clickMenuItem(R.id.add_to_queue);
        ShadowLooper.idleMainLooper();
        // Play queues the four members, and add-to-queue appends them again: 8 entries, starting
        // with Two.
        assertEquals(8, PlaybackController.getQueueSize());
        assertEquals("Two", PlaybackController.getTrackName());
        // The title sort puts One first; remove_duplicate then drops the two extra Twos, leaving
        // Two, One in play order.
        shadowOf(a).clickMenuItem(R.id.menu_sort_by_az);
        settle(a);
        RecyclerView rv = a.findViewById(R.id.recyclerview_items);
        assertEquals("One", title(rv, 0));
        shadowOf(a).clickMenuItem(R.id.remove_duplicate);
        settle(a);
        assertEquals("2 duplicates removed", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Two", "One"), members(dup));
        assertEquals("Dup - 2 songs", a.getSupportActionBar().getTitle().toString());
        shadowOf(a).clickMenuItem(R.id.menu_sort_by_default);
        settle(a);
        assertEquals("Two", title(rv, 0));

        // Sorted by title (One, Three, Two), Two dropped on Three takes Three's place in play order.
        shadowOf(a).clickMenuItem(R.id.menu_sort_by_az);
        // The title sort was chosen on the Dup screen, and Road opened afterwards lists One,
        // Three, Two, so the choice carries over.
        rv = open(road, "Road").findViewById(R.id.recyclerview_items);
        int h = rv.getChildAt(0).getHeight();
        // Dragging row 2 (Two) up by 1.2 rows onto row 1 (Three) turns the stored order 3, 1, 2
        // into 2, 3, 1.
        gesture(rv, 10, h * 2.5f, 0, -h * 1.2f);
        assertEquals(List.of("Two", "Three", "One"), members(road));
    }

    /** Picks an entry of the shown dialog's list. */
    private static void choose(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
    }

    /** Picks the item of the shown popup menu. */
    private static void pick(int id) {
        View c = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup content is either the list itself or a container whose first child is the
        // list.
        ListView l = c instanceof ListView ? (ListView) c : (ListView) ((ViewGroup) c).getChildAt(0);
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            if (((MenuItem) l.getAdapter().getItem(i)).getItemId() == id) {
                l.performItemClick(null, i, 0);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static Object field(Object o, Class<?> c, String name) throws Exception {
        // Looks the field up on the given class c, so a field declared on a superclass of o's
        // runtime class can still be read.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void selectionModeAndRowMenuActOnSongs() throws Exception {
        PlaylistTrackActivity a = open(road, "Road");
        RecyclerView rv = a.findViewById(R.id.recyclerview_items);
        // The first pass long-presses one row and queues one song; the second selects all three.
        // The queue is emptied between passes.
        for (int queued : new int[]{1, 3}) {
            rv.getChildAt(1).findViewById(R.id.track_container).performLongClick();
            // The action mode lives in a private field of the activity's ActionModeController and
            // is reached by reflection.
            ActionMode mode = (ActionMode) field(field(a, PlaylistTrackActivity.class, "actionMode"), ActionModeController.class, "mode");
            assertEquals("1", mode.getTitle().toString());
            MenuBuilder menu = (MenuBuilder) mode.getMenu();
            if (queued == 3) {
                menu.performItemAction(menu.findItem(R.string.select_all), 0);
                assertEquals("3", mode.getTitle().toString());
            }
            menu.performItemAction(menu.findItem(R.string.add_to_queue), 0);
            ShadowLooper.idleMainLooper();
            // Only the selected songs are queued.
            assertEquals(queued, PlaybackController.getQueueSize());
            PlaybackController.emptyQueue();
        }
        long mix = playlist("Mix");
        // Row 1 is One; choosing entry 1 of the dialog makes it Mix's only member.
        rv.getChildAt(1).findViewById(R.id.track_container).performLongClick();
        MenuBuilder menu = (MenuBuilder) ((ActionMode) field(field(a, PlaylistTrackActivity.class, "actionMode"), ActionModeController.class, "mode")).getMenu();
        menu.performItemAction(menu.findItem(R.string.add_to_playlist), 0);
        choose(1);
        settle(a);
        assertEquals(List.of("One"), members(mix));

        rv.getChildAt(0).findViewById(R.id.optionbutton).performClick();
        pick(R.string.go_album);
        assertEquals(BrowseTrackActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        rv.getChildAt(0).findViewById(R.id.optionbutton).performClick();
        // Blacklisting row 0 (Three) removes it from the list, leaving One first and two rows.
        pick(R.string.add_to_blacklist);
        assertEquals("One", title(rv, 0));
        assertEquals(2, rv.getAdapter().getItemCount());
        // Song 3 is taken off the blacklist again so it does not stay hidden in later tests.
        AppPreferences.getInstance(app).removeFromBlacklist(3);
    }

    @Test
    public void addToPlaylistDialogAddsToAPlaylistOrANewOne() {
        long mix = playlist("Mix", 1);
        PlaylistTrackActivity a = open(road, "Road");
        ((RecyclerView) a.findViewById(R.id.recyclerview_items)).getChildAt(0).findViewById(R.id.optionbutton).performClick();
        // Row 0 is Three; picking entry 1 appends it after One in Mix.
        pick(R.string.add_to_playlist);
        choose(1);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("One", "Three"), members(mix));
        assertEquals("1 songs added to Mix", ShadowToast.getTextOfLatestToast());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent announces the playlist change.
        assertEquals("Main1.UPDATE_PLAYLIST_TRACK", sent.get(sent.size() - 1).getAction());
        // Play queues Road (Three, One, Two), and save_queue appends the whole queue to Mix.
        shadowOf(a).clickMenuItem(R.id.play);
        a.showPlayViewPopup(a.findViewById(R.id.playoption));
        pick(R.string.save_queue);
        choose(1);
        assertEquals(List.of("One", "Three", "Three", "One", "Two"), members(mix));

        shadowOf(a).clickMenuItem(R.id.add_to_playlist);
        // Entry 0 asks for a new playlist name instead of using an existing list.
        choose(0);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) name.findViewById(R.id.custom)).getChildAt(0)).setText("Trip");
        // Trip is expected at Mix's id plus one and receives Road's songs in play order.
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Three", "One", "Two"), members(mix + 1));
    }
}
