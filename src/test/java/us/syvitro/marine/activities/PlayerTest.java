/*
 * Tests the main screen's player against the real music service. start seeds three songs through
 * Host.setUp and starts playback at a chosen position before MainActivity is built, so the
 * activity binds to a service that is already playing. Time advances only through idle, which
 * moves the paused main looper's clock, and through draw, which alternates idling with rendering
 * the window so animations and layout progress. The remaining helpers find, click, touch and read
 * views, write preferences and pick popup entries. PlayerExtrasTest reuses all of these through
 * their package-private access.
 */
package us.syvitro.marine.activities;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.media.*;
import android.preference.PreferenceManager;
import android.support.v4.view.*;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import us.apps.Views.RepeatingImageButton;
import us.syvitro.liquidpro.R;
import us.syvitro.marine.Host;
import us.syvitro.marine.service.MusicService;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static us.syvitro.marine.helpers.PlaybackController.*;

/** The main screen's player, bound to the real music service, with three songs queued. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Shared by the service, the preferences and the system services the tests read.
     */
    Application app = RuntimeEnvironment.getApplication();
    MusicService service;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Base folder for song paths; PlayerExtrasTest swaps it for a temporary folder before start.
     */
    String root = "/music";

    /** Plays the songs from position on a new main screen. */
    void start(int position) {
        // Rows give title, artist and album first and include a duration in ms and a path;
        // durations 180000, 200000 and 220000 read as 3:00, 3:20 and 3:40.
        service = Host.setUp(app,
                new String[]{"One", "Artist A", "Album A", "2020", "1", "180000", root + "/a/one.mp3"},
                new String[]{"Two", "Artist B", "Album B", "2021", "1", "200000", root + "/b/two.mp3"},
                new String[]{"Three", "Artist B", "Album B", "2021", "2", "220000", root + "/b/three.mp3"});
        // Ids 1, 2 and 3 are queued and playback starts at position before any activity exists.
        service.play(new long[]{1, 2, 3}, 0, position);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        draw();
    }

    void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Drawing runs the panel's and pager's animations. */
    void draw() {
        // Uses a 480x800 off-screen canvas; five rounds of a 300 ms idle and a draw give
        // animations 1.5 s of looper time to finish.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 5; i++) {
            idle(300);
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    void set(String key, Object value) {
        // Booleans are stored as booleans and anything else as its string form, so single_tap 1 is
        // stored as "1"; commit writes synchronously, and idle(0) runs whatever the change posted.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        (value instanceof Boolean ? editor.putBoolean(key, (Boolean) value) : editor.putString(key, "" + value)).commit();
        idle(0);
    }

    boolean expanded() {
        return activity.slidingPanel.isPanelExpanded();
    }

    int shown(int id) {
        return view(id).getVisibility();
    }

    <T extends View> T view(int id) {
        // The generic return lets callers assign straight to the view type; a mismatch fails with
        // ClassCastException at the call site.
        return activity.findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        idle(0);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void touch(View v, int action, float x, float y, long time) {
        // Uses down time 0 and no meta state; x and y are in the target view's own coordinates.
        v.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    void pick(int itemId) {
        // The latest popup's content is read as a ListView of MenuItems, and each entry with a
        // matching id is clicked.
        ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, 0);
            }
        }
        idle(0);
    }

    @Test
    public void bindingFillsThePlayer() {
        start(1);
        // Position 1 is Two: 200000 ms shows as 3:20, and 2/3 is its 1-based place among three
        // queued songs.
        assertEquals("Two Artist B Two /3:20 2/3", text(R.id.songTitle) + " " + text(R.id.curr_artist) + " "
                + text(R.id.mini_songTitle) + " " + text(R.id.songTotalDuration) + " " + text(R.id.total_song_count));
        // The queue lists all three songs, and the artwork pager sits on index 1.
        assertEquals("3 1", activity.queueAdapter.getItemCount() + " " + ((ViewPager) view(R.id.songimage)).getCurrentItem());
        idle(2000);
        // After 2 s of looper time the elapsed text is 0:02 or 0:03, allowing for rounding.
        assertTrue(text(R.id.songCurrentDuration).matches("0:0[23]"));
        assertTrue(((SeekBar) view(R.id.songProgressBar)).getProgress() >= 2000);
        // Once paused, the elapsed time's visibility changes within 500 ms.
        click(R.id.btnPlay);
        int shown = shown(R.id.songCurrentDuration);
        idle(500);
        assertNotEquals(shown, shown(R.id.songCurrentDuration));
        // Emptying the queue hides the sliding panel after drawing.
        service.emptyQueue();
        draw();
        assertTrue(activity.slidingPanel.isPanelHidden());
    }

    @Test
    public void transportDrivesTheService() {
        start(1);
        // Playback is already running, so the big play button pauses and the mini one resumes.
        click(R.id.btnPlay);
        assertFalse(isPlaying());
        click(R.id.mini_btnPlay);
        assertTrue(isPlaying());
        click(R.id.btnNext);
        assertEquals("Three", text(R.id.songTitle));
        click(R.id.btnPrevious);
        assertEquals("Two", text(R.id.songTitle));
        // Holding next pressed for 2 s seeks forward instead of skipping; the hand-made ACTION_UP
        // releases it, and the position reaches at least 20000 ms.
        RepeatingImageButton next = view(R.id.btnNext);
        next.setPressed(true);
        next.performLongClick();
        idle(2000);
        next.setPressed(false);
        touch(next, ACTION_UP, 1, 1, 0);
        idle(100);
        assertTrue(getPosition() >= 20000);
        SeekBar slider = view(R.id.songProgressBar);
        // One DPAD_RIGHT step should seek by the slider's key increment.
        int target = slider.getProgress() + slider.getKeyProgressIncrement();
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle(100);
        assertTrue(getPosition() >= target);
        // 200000 ms, Two's whole length, plays it out and moves on to Three.
        idle(200000);
        assertEquals("Three", text(R.id.songTitle));
    }

    @Test
    public void shuffleAndRepeatCycle() {
        start(0);
        ImageView shuffle = view(R.id.btnShuffle), repeat = view(R.id.btnRepeat);
        // One shuffle click and two repeat clicks give shuffle mode 1 and repeat mode 2, and the
        // active shuffle button is tinted.
        click(R.id.btnShuffle);
        click(R.id.btnRepeat);
        click(R.id.btnRepeat);
        assertEquals("1 2", getShuffleMode() + " " + getRepeatMode());
        assertNotNull(shuffle.getColorFilter());
        service.cycleRepeat();
        service.cycleShuffle();
        idle(0);
        // If repeat has no filter this checks that shuffle has none either; otherwise it asserts a
        // non-null view is null, so it passes only when both tints are gone.
        assertNull(repeat.getColorFilter() == null ? shuffle.getColorFilter() : repeat);
    }

    @Test
    public void queueRowsPlayMoveSwipeAndMenus() {
        set("queue_swipe_right", 3);
        // The swipe setting is stored first so the activity is built with it.
        start(0);
        click(R.id.drag1);
        click(R.id.btnPlaylist);
        draw();
        RecyclerView list = view(R.id.play_queue);
        // Tapping row 1 plays Two.
        list.getChildAt(1).findViewById(R.id.track_container).performClick();
        idle(0);
        assertEquals("Two", getTrackName());
        // dropped after a drag: One goes to the end
        activity.queueAdapter.onMoveItem(0, 2);
        // The finished-drag call commits the move made above, giving queue 2, 3, 1.
        activity.queueAdapter.onItemDragFinished(0, 2, true);
        idle(0);
        assertArrayEquals(new long[]{2, 3, 1}, getQueue());
        draw();
        // row 1 swiped right: slot 5 (move to the end), left: slot 4 (remove)
        float y = list.getChildAt(1).getY() + 30;
        // For dir 1 the finger runs from x 100 to 350 in ten 25 px steps 10 ms apart and lifts at
        // 350; for dir -1 it runs from 300 to 50.
        for (int dir : new int[]{1, -1}) {
            touch(list, ACTION_DOWN, 200 - dir * 100, y, 0);
            for (int k = 1; k <= 10; k++) {
                touch(list, ACTION_MOVE, 200 - dir * 100 + dir * k * 25, y, k * 10);
            }
            touch(list, ACTION_UP, 200 + dir * 150, y, 110);
            draw();
        }
        // From 2, 3, 1 the right swipe moves row 1 (Three) to the end, giving 2, 1, 3, and the
        // left swipe removes row 1 (One), leaving 2, 3.
        assertArrayEquals(new long[]{2, 3}, getQueue());
        // Row 1 is now Three, whose album is Album B.
        list.getChildAt(1).findViewById(R.id.optionbutton).performClick();
        pick(R.string.go_album);
        assertEquals("Album B", shadowOf(activity).getNextStartedActivity().getStringExtra("album"));
        // Removing both remaining items stops playback and hides the panel.
        activity.removeQueueItem(1);
        activity.removeQueueItem(0);
        draw();
        assertFalse(isPlaying());
        assertTrue(activity.slidingPanel.isPanelHidden());
    }

    @Test
    public void artworkSwipePlaysThatTrack() {
        start(0);
        ViewPager pager = view(R.id.songimage);
        // A fake drag of 60% of the width to the left settles on the next page and plays Two.
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        draw();
        assertEquals("Two", getTrackName());
        // Changing the page in code leaves the track at Two.
        pager.setCurrentItem(2);
        draw();
        assertEquals("Two", getTrackName());
    }

    @Test
    public void panelAndBackAndNotification() {
        start(0);
        // The panel opened from drag1 is closed once by the back arrow and once by Back.
        click(R.id.drag1);
        draw();
        assertTrue(expanded());
        click(R.id.back_arrow);
        draw();
        assertFalse(expanded());
        click(R.id.drag1);
        draw();
        activity.onBackPressed();
        draw();
        assertFalse(expanded());
        // The first posted notification's content intent is delivered as a new intent, and that
        // expands the panel.
        controller.newIntent(shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0).contentIntent).getSavedIntent());
        draw();
        assertTrue(expanded());
        // Back collapses the panel; with the drawer open, Back closes the drawer without
        // finishing, and only the next Back finishes the activity.
        activity.onBackPressed();
        DrawerLayout drawer = view(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        draw();
        activity.onBackPressed();
        draw();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START) || activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void volumeRowMovesThePlayerVolume() {
        set("show_volume_controls", true);
        set("use_system_volume", false);
        // Both preferences are stored before start, so the volume row is shown and controls the
        // player's own volume.
        start(0);
        assertEquals(View.VISIBLE, shown(R.id.ll_volume));
        // One click on volume down leaves the player volume at 0.9.
        click(R.id.img_volume_down);
        assertEquals(0.9f, getPlayerVolume(), 0.001f);
        // The bar shows the player volume as a percentage: 0.5 reads as 50.
        service.setPlayerVolume(0.5f);
        idle(0);
        assertEquals(50, ((SeekBar) view(R.id.volume_seek_bar)).getProgress());
        // switching to the system volume shows it; the system's changes move the bar
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Stream volumes 3 and 12 read as 20 and 80, that is 3/15 and 12/15 of a 15-step maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        set("use_system_volume", true);
        assertEquals(20, ((SeekBar) view(R.id.volume_seek_bar)).getProgress());
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        // The volume-change broadcast for the music stream is what makes the bar read the system
        // volume again.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC));
        idle(0);
        assertEquals(80, ((SeekBar) view(R.id.volume_seek_bar)).getProgress());
    }

    @Test
    public void audioInfoOrBlank() {
        MediaFormat format = new MediaFormat();
        format.setInteger(MediaFormat.KEY_BIT_RATE, 320000);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
        // Only Two's path is given a format, so Two shows 44100 Hz as 44.1 kHz and 320000 bps as
        // 320 kbps, while Three, reached by next, shows blank text.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/music/b/two.mp3"), format, new byte[0]);
        start(1);
        assertEquals("44.1 kHz 320 kbps", text(R.id.txt_extra_info));
        click(R.id.btnNext);
        assertEquals("", text(R.id.txt_extra_info));
    }
}
