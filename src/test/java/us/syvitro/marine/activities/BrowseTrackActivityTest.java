/*
 * Tests BrowseTrackActivity opened from each kind of source extra over the BrowseAlbumActivityTest
 * library, with genres and a playlist added in setUp. The helpers, app and MEDIA come from that
 * class through a static import. open() builds the activity from a bare intent, waits for its
 * loaders and stores the activity and RecyclerView in the fields that header() and the assertions
 * read; each call replaces them.
 */
package us.syvitro.marine.activities;

import android.app.Dialog;
import android.content.*;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.provider.MediaStore.Audio.Playlists;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import us.syvitro.liquidpro.R;
import us.syvitro.marine.helpers.PlaybackController;
import us.syvitro.utils.AppPreferences;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static us.syvitro.marine.activities.BrowseAlbumActivityTest.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BrowseTrackActivityTest {
    BrowseTrackActivity a;
    RecyclerView rv;

    /** Adds genres Rock (Alpha, Delta) and Jazz (Gamma), and playlist Mix (Delta, Beta). */
    @Before
    public void setUp() {
        // Rock gets Alpha (1) and Delta (4), Jazz gets Gamma (3); Beta has no genre.
        library();
        ContentValues v = new ContentValues();
        v.put("genre", "Rock");
        app.getContentResolver().update(MEDIA, v, "_id IN (1, 4)", null);
        v.put("genre", "Jazz");
        app.getContentResolver().update(MEDIA, v, "_id = 3", null);
        v.clear();
        v.put(Playlists.NAME, "Mix");
        // Mix is the first playlist inserted, so it gets id 1, which the member URI below and the
        // intents rely on.
        app.getContentResolver().insert(Playlists.EXTERNAL_CONTENT_URI, v);
        // Members are added Delta first, then Beta, which is the order the Mix list expects.
        for (long id : new long[]{4, 2}) {
            v.clear();
            v.put(Playlists.Members.AUDIO_ID, id);
            app.getContentResolver().insert(Playlists.Members.getContentUri("external", 1), v);
        }
    }

    ActivityController<BrowseTrackActivity> open(Intent i) throws Exception {
        ActivityController<BrowseTrackActivity> c = Robolectric.buildActivity(BrowseTrackActivity.class,
                i.setClass(app, BrowseTrackActivity.class)).setup();
        a = c.get();
        settle(a);
        rv = a.findViewById(R.id.recyclerview_items);
        return c;
    }

    String header(int id) {
        // Header views sit in the row at position 0.
        return ((TextView) row(rv, 0, id)).getText().toString();
    }

    @Test
    public void eachSourceListsItsSongsUnderItsHeader() throws Exception {
        Intent[] sources = {new Intent().putExtra("album_id", 1L).putExtra("album", "Album One"),
                new Intent().putExtra("artist_id", 2L).putExtra("artist", "Artist B"),
                new Intent().putExtra("genre_id", 1L).putExtra("genre", "Rock"),
                new Intent().putExtra("playlist_id", 1L).putExtra("playlist", "Mix"),
                new Intent().putExtra("playlist_id", -2L).putExtra("playlist", "Recent"),
                new Intent().putExtra("playlist_id", -4L).putExtra("playlist", "Genres"),
                new Intent().putExtra("playlist_id", -5L).putExtra("playlist", "Playlists"),
                new Intent().putExtra("folder_path", "/music/b").putExtra("folder", "b")};
        // Each entry is title|song titles|header count; one song reads "1 song". Genres gives
        // Gamma (Jazz), Alpha Delta (Rock), then Beta with no genre; Playlists gives Mix's Delta
        // Beta, then Alpha Gamma, which are in no playlist.
        String[] expected = {"Album One|Beta Alpha|2 songs", "Artist B|Delta|1 song", "Rock|Alpha Delta|2 songs",
                "Mix|Delta Beta|2 songs", "Recent|Delta Gamma Beta Alpha|4 songs", "Genres|Gamma Alpha Delta Beta|4 songs",
                "Playlists|Delta Beta Alpha Gamma|4 songs", "b|Delta Gamma|2 songs"};
        for (int i = 0; i < sources.length; i++) {
            ActivityController<BrowseTrackActivity> controller = open(sources[i]);
            assertEquals(expected[i], a.getSupportActionBar().getTitle() + "|" + titles(rv) + "|" + header(R.id.header_count));
            assertEquals(a.getSupportActionBar().getTitle(), header(R.id.header_title));
            // Tears each activity down before the next source is opened.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void tapHeaderSortShortcutAndSelection() throws Exception {
        open(new Intent().putExtra("folder_path", "/music/b").putExtra("folder", "b"));
        // Folder b holds Delta (4) and Gamma (3); tapping position 2 plays Gamma.
        row(rv, 2, R.id.track_container).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Gamma", PlaybackController.getTrackName());
        row(rv, 0, R.id.option).performClick();
        pick(2);
        // The header's third popup item gives the folder's two ids twice: [4, 3, 4, 3].
        assertEquals("[4, 3, 4, 3]", queue());
        shadowOf(a).clickMenuItem(R.id.menu_sort_by_za);
        settle(a);
        // Z-A is stored as "title_key DESC" under album_song_sort_order, and Gamma now precedes
        // Delta.
        assertEquals("title_key DESC", AppPreferences.getInstance(a).getString("album_song_sort_order", null));
        assertEquals("Gamma Delta", titles(rv));
        shadowOf(a).clickMenuItem(R.id.menu_add_to_homescreen);
        assertEquals("/music/b", pinnedShortcut().getStringExtra("folder_path"));
        row(rv, 1, R.id.track_container).performLongClick();
        actionMode(a).getMenu().performIdentifierAction(R.string.select_all, 0);
        assertEquals("2", actionMode(a).getTitle());
        // a second folder gets a shortcut of its own
        open(new Intent().putExtra("folder_path", "/music/a").putExtra("folder", "a"));
        shadowOf(a).clickMenuItem(R.id.menu_add_to_homescreen);
        ShortcutManager m = app.getSystemService(ShortcutManager.class);
        // Polls up to about 2 s until a second shortcut is pinned; a count of 2 shows folder a's
        // shortcut did not replace folder b's.
        for (int i = 0; i < 200 && m.getPinnedShortcuts().size() < 2; i++) Thread.sleep(10);
        assertEquals(2, m.getPinnedShortcuts().size());
        // the sort orders a playlist, and the built-in playlists list with its songs in no playlist
        for (long playlist : new long[]{1, -5}) {
            open(new Intent().putExtra("playlist_id", playlist));
            shadowOf(a).clickMenuItem(R.id.menu_sort_by_az);
            settle(a);
            // Mix sorted A-Z is Beta Delta; the built-in list sorts Mix's songs and then appends
            // Alpha and Gamma.
            assertEquals(playlist == 1 ? "Beta Delta" : "Beta Delta Alpha Gamma", titles(rv));
        }
    }

    @Test
    public void songActionsOfTheTrackPopup() throws Exception {
        // A real temp file as Delta's path lets the delete action be checked by the file
        // disappearing.
        File file = File.createTempFile("delta", ".mp3");
        ContentValues v = new ContentValues();
        v.put("_data", file.getPath());
        app.getContentResolver().update(MEDIA, v, "_id = 4", null);
        // Rock lists Alpha then Delta, so the popup at position 2 acts on Delta, id 4.
        open(new Intent().putExtra("genre_id", 1L));
        int[] launching = {5, 8, 9, 11, 7, 10, 6}; // share, go album, go artist, search; details, ringtone, delete
        Intent[] started = new Intent[4];
        for (int i = 0; i < launching.length; i++) {
            row(rv, 2, R.id.optionbutton).performClick();
            pick(launching[i]);
            // The first four actions start an activity each; they are kept in order for the checks
            // below.
            if (i < 4) started[i] = shadowOf(a).getNextStartedActivity();
            if (i == 4) {
                Dialog details = ShadowDialog.getLatestDialog();
                assertTrue(((TextView) details.findViewById(android.R.id.message)).getText().toString().contains("Delta"));
                details.dismiss();
            }
        }
        // The share action starts a chooser; the send intent inside it carries Delta's content URI
        // as its stream.
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MEDIA + "/4", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // Album Three is id 3 and Artist B id 2; the search query joins title and artist.
        assertEquals(3L, started[1].getLongExtra("album_id", 0));
        assertEquals(2L, started[2].getLongExtra("artist_id", 0));
        assertEquals("Delta Artist B", started[3].getStringExtra("query"));
        assertEquals(MEDIA + "/4",
                RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE).toString());
        // The delete action, the last one picked, leaves its confirmation as the latest dialog.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(a);
        assertFalse(file.exists());
        // After the delete Rock holds only Alpha, and Delta's MediaStore row is gone.
        assertEquals("Alpha", titles(rv));
        try (Cursor c = app.getContentResolver().query(MEDIA, null, "_id = 4", null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
