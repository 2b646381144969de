/*
 * Tests the main player's extra features: the popup menu, favourites, tap and swipe gestures,
 * rating, sleep timer, artwork colouring, preference effects and menu-key handling. It does this
 * by driving a PlayerTest instance, used as a helper object rather than as a test. Each test calls
 * start(), which writes a small audio file into a JUnit temporary folder, points the helper's root
 * at that folder, queues the three songs and opens the player panel. The helpers menu, started,
 * dialogShown, move and await wrap PlayerTest's methods. started and dialogShown consume shared
 * shadow state, so each call reads only what is newer.
 */
package us.syvitro.marine.activities;

import android.content.*;
import android.content.pm.*;
import android.graphics.Bitmap;
import android.graphics.drawable.*;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.function.BooleanSupplier;

import us.syvitro.liquidpro.R;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static us.syvitro.marine.helpers.PlaybackController.*;

/** The player's extras, on PlayerTest's set-up. */
@RunWith(RobolectricTestRunner.class)
public class PlayerExtrasTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    final PlayerTest p = new PlayerTest();

    /** Plays One, whose file holds the lyrics "La la la", with the panel open. */
    void start() throws Exception {
        // Must be set before p.start, which builds song paths from root, so One's path becomes
        // <tmp>/a/one.mp3, the file written below.
        p.root = folder.getRoot().getPath();
        // Only directory a is created, so only One has a real file; Two and Three point at paths
        // under b that do not exist here.
        new File(p.root, "a").mkdirs();
        try (FileOutputStream out = new FileOutputStream(p.root + "/a/one.mp3")) {
            // Fixed header bytes go first and the UTF-8 lyric text straight after them; the
            // embedded-lyrics check expects exactly that text back.
            out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 23, 'U', 'S', 'L', 'T', 0, 0, 0, 13, 0, 0, 0, 'e', 'n', 'g', 0});
            out.write("La la la".getBytes("UTF-8"));
        }
        p.start(0);
        // Clicking the drag handle and then drawing lets the panel's expand animation finish,
        // leaving the full player on screen.
        p.click(R.id.drag1);
        p.draw();
    }

    /**
     * Opens the playoption popup and clicks the entry whose item id matches; here those ids are
     * string resource ids.
     */
    void menu(int item) {
        p.click(R.id.playoption);
        p.pick(item);
    }

    String started() {
        // Removes an intent from the shadow's list of started activities, most recently started
        // first, so four calls in a row read four starts newest to oldest.
        Intent intent = shadowOf(p.activity).getNextStartedActivity();
        // Returns "" when none is left, the action when the intent has no component (such as a
        // chooser), otherwise the simple class name: the greedy .*\. strips everything up to the
        // last dot.
        return intent == null ? "" : intent.getComponent() == null ? intent.getAction()
                : intent.getComponent().getClassName().replaceAll(".*\\.", "");
    }

    boolean dialogShown() {
        // Any dialog since the last reset counts; resetting afterwards means the next call sees
        // only dialogs shown after this one.
        boolean shown = ShadowDialog.getLatestDialog() != null;
        ShadowDialog.reset();
        return shown;
    }

    /** A tap, or a swipe to (toX, toY). */
    void move(View v, long time, int x, int y, int toX, int toY) {
        // Events at time, time+20 and time+40 ms with a midpoint move; equal start and end points
        // make a tap, different ones a swipe.
        p.touch(v, ACTION_DOWN, x, y, time);
        p.touch(v, ACTION_MOVE, (x + toX) / 2, (y + toY) / 2, time + 20);
        p.touch(v, ACTION_UP, toX, toY, time + 40);
    }

    /** Waits for the artwork thread. */
    void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 times, sleeping 20 ms and running due main-looper tasks each round, so
        // it gives up after about two seconds without failing; the caller's assertion then reports
        // the timeout.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            p.idle(0);
        }
    }

    @Test
    public void popupMenuAndFavourites() throws Exception {
        start();
        // The lyrics text comes from the bytes written in start, not from any separate lyrics
        // file.
        menu(R.string.show_embedded_lyrics);
        assertEquals("La la la", p.text(R.id.lyrics));
        menu(R.string.menu_add_to_favourite);
        assertTrue(isFavorite());
        menu(R.string.menu_remove_from_favourite);
        assertFalse(isFavorite());
        // Four entries that start activities; started() reads them back newest first, so the share
        // chooser comes first and the equalizer last.
        for (int item : new int[]{R.string.equalizer, R.string.go_album, R.string.go_artist, R.string.share}) {
            menu(item);
        }
        assertEquals(Intent.ACTION_CHOOSER + " BrowseAlbumActivity BrowseTrackActivity EqualizerActivity",
                started() + " " + started() + " " + started() + " " + started());
        // These entries open dialogs instead of activities; dialogShown resets each time, so each
        // pass checks its own dialog.
        for (int item : new int[]{R.string.sleep_timer, R.string.add_to_playlist, R.string.save_queue}) {
            menu(item);
            assertTrue(dialogShown());
        }
        // without YouTube, the web search
        shadowOf(p.app).checkActivities(true);
        // Only this search URL for the title One is given a resolving activity, so it is the one
        // intent the menu can start.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/results?search_query=One"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        shadowOf(p.app.getPackageManager()).addResolveInfoForIntent(web, browser);
        menu(R.string.search_youtube);
        // Compared by data URI only, so whichever component handled it, the search for One must
        // have been opened.
        assertEquals(web.getData(), shadowOf(p.activity).getNextStartedActivity().getData());
        menu(R.string.clear_queue);
        assertEquals(p.app.getString(R.string.queue_cleared_successfully), ShadowToast.getTextOfLatestToast());
        // With the service reported disconnected, the share entry has no song to act on and shows
        // the no-songs toast instead.
        p.activity.onServiceDisconnected(null);
        p.activity.showPlayViewPopup(p.view(R.id.playoption));
        p.pick(R.string.share);
        assertEquals(p.app.getString(R.string.no_songs_to_show_options), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gesturesRunTheirSlots() throws Exception {
        start();
        // First child of the artwork pager, the view that receives the gestures.
        View page = ((ViewPager) p.view(R.id.songimage)).getChildAt(0);
        // A single tap at time 0 pauses playback once drawing has run.
        move(page, 0, 50, 50, 50, 50);
        p.draw();
        assertFalse(isPlaying());
        // Two taps 100 ms apart, then a 200-pixel swipe down and one back up, spaced seconds apart
        // so no two gestures merge.
        move(page, 1000, 50, 50, 50, 50);
        move(page, 1100, 50, 50, 50, 50);
        move(page, 3000, 50, 50, 50, 250);
        p.draw();
        move(page, 5000, 50, 250, 50, 50);
        p.draw();
        // slots 0-3: pause, favourite, collapse, queue
        assertTrue(isFavorite());
        assertFalse(p.expanded());
        assertEquals(View.VISIBLE, p.shown(R.id.playqueue_not_empty));
        String tracks = "";
        // Swipes on the drag handle 130 px left, 130 px right, then a tap; the titles read after
        // each give TwoOneOne, and the panel ends expanded.
        for (int x : new int[]{-130, 130, 0}) {
            move(p.view(R.id.drag1), 7000, 150, 20, 150 + x, 20);
            p.draw();
            tracks += getTrackName();
        }
        assertEquals("TwoOneOne", tracks);
        assertTrue(p.expanded());
        String seen = "";
        // Tries each single_tap value 0 to 10 and records a token: started activity, D dialog, F
        // favourite, P playing, E expanded, then the visibilities of lyrics, rating and queue (0
        // VISIBLE, 4 INVISIBLE). State carries from one value to the next.
        for (int action = 0; action <= 10; action++) {
            p.set("single_tap", action);
            p.activity.onSingleTap();
            p.draw();
            seen += action + ":" + started() + (dialogShown() ? "D" : "") + (isFavorite() ? "F" : "")
                    + (isPlaying() ? "P" : "") + (p.expanded() ? "E" : "")
                    + p.shown(R.id.lyrics_scroll) + p.shown(R.id.ll_song_rating)
                    + p.shown(R.id.playqueue_not_empty) + " ";
        }
        // For example 0:FPE044 is favourite, playing and expanded, with lyrics visible and rating
        // and queue invisible; from 4 on E is gone, so the panel stays collapsed.
        assertEquals("0:FPE044 1:FPE004 2:PE004 3:DPE004 4:P004 5:P400 6:400 7:EqualizerActivity400 8:D400 "
                + "9:SettingsActivity400 10:" + Intent.ACTION_CHOOSER + "400 ", seen);
        // Value 0 shows the lyrics again; the double tap on the lyrics view below hides them.
        p.set("single_tap", 0);
        p.activity.onSingleTap();
        p.draw();
        move(p.view(R.id.lyrics_scroll), 0, 50, 50, 50, 50);
        move(p.view(R.id.lyrics_scroll), 100, 50, 50, 50, 50);
        assertEquals(View.INVISIBLE, p.shown(R.id.lyrics_scroll));
    }

    @Test
    public void ratingShownAndSaved() throws Exception {
        start();
        // A stored rating of 3 appears on the bar once tap action 1 shows the rating row; one
        // DPAD_RIGHT step raises it, and getRating(1) reads back 4.
        p.service.setRating(3f);
        p.set("single_tap", 1);
        p.activity.onSingleTap();
        p.draw();
        RatingBar bar = p.view(R.id.songrating);
        assertEquals(3f, bar.getRating(), 0f);
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(4f, getRating(1), 0f);
    }

    @Test
    public void sleepTimerStopsPlayback() throws Exception {
        start();
        // Repeat is cycled first so the 600000 ms of queued songs (10 minutes) cannot end playback
        // before the 29-minute check.
        p.service.cycleRepeat();
        menu(R.string.sleep_timer);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Playback still runs at 29 minutes after accepting the dialog's default and has stopped
        // by 31, so the timer fires in between.
        p.idle(29 * 60000);
        assertTrue(isPlaying());
        p.idle(2 * 60000);
        assertFalse(isPlaying());
    }

    @Test
    public void artworkColoursThePlayer() throws Exception {
        // A 40x40 PNG filled with one opaque colour, so any colour the player takes from it must
        // equal 0xFF2040C0.
        File art = folder.newFile("art.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2040C0);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(art));
        start();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Albums.ALBUM_ART, art.getPath());
        // The art is attached after start; stepping next and back makes the player load One's
        // artwork again.
        p.app.getContentResolver().update(Uri.withAppendedPath(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "1"), values, null, null);
        ImageView mini = p.view(R.id.mini_curr_icon);
        p.click(R.id.btnNext);
        p.click(R.id.btnPrevious);
        // The artwork is decoded on another thread; await polls until the mini icon holds a
        // bitmap.
        await(() -> mini.getDrawable() instanceof BitmapDrawable);
        assertEquals(0xFF2040C0, ((ColorDrawable) p.view(R.id.player_header_bg).getBackground()).getColor());
        assertEquals("One", p.text(R.id.drawer_header_title));
        // Background setting 1 brings up the blurred artwork view, which also appears only after
        // background work.
        p.set("background", 1);
        await(() -> p.shown(R.id.blurimage) == View.VISIBLE);
        // Moving to Two, whose album has no art set, leaves the mini icon without a bitmap.
        p.click(R.id.btnNext);
        p.draw();
        assertFalse(mini.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void settingsTakeEffect() throws Exception {
        start();
        // Each set commits and idles, so main-thread work posted in response runs before the
        // asserts.
        for (String key : new String[]{"keep_screen_on", "show_volume_controls", "hide_short_tracks", "stop_after_each_song"}) {
            p.set(key, true);
        }
        p.set("show_seekbar_thumb", false);
        // A hidden seekbar thumb is kept but drawn with alpha 0.
        assertEquals(0, ((SeekBar) p.view(R.id.songProgressBar)).getThumb().getAlpha());
        assertNotEquals(0, p.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(View.VISIBLE, p.shown(R.id.ll_volume));
        // Turning on hide_short_tracks sends a refresh_track broadcast.
        assertTrue(shadowOf(p.app).getBroadcastIntents().stream().anyMatch(i -> "refresh_track".equals(i.getAction())));
        // After 180000 ms, One's full length, stop_after_each_song leaves Two loaded but not
        // playing.
        p.idle(180000);
        assertEquals("Two", getTrackName());
        assertFalse(isPlaying());
    }

    @Test
    public void menuKeyOnlyOnLg() throws Exception {
        start();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        // The menu key is left unhandled on the default brand; after the brand is set, both
        // key-down and key-up are consumed.
        assertFalse(p.activity.onKeyDown(KeyEvent.KEYCODE_MENU, down));
        ShadowBuild.setBrand("LGE");
        assertTrue(p.activity.onKeyDown(KeyEvent.KEYCODE_MENU, down));
        assertTrue(p.activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
    }
}
