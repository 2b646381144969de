package us.syvitro.marine.activities;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import us.apps.Views.RepeatingImageButton;
import us.syvitro.liquidpro.R;
import us.syvitro.marine.Host;
import us.syvitro.marine.helpers.PlaybackController;
import us.syvitro.marine.service.MusicService;
import us.syvitro.utils.AppPreferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player panel of the main screen, bound to the real music service, with three songs queued. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    Application app = RuntimeEnvironment.getApplication();
    MusicService service;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** Queues the three songs from position, playing, and starts the main screen. */
    void start(int position) {
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
        service = Host.setUp(app,
                new String[]{"One", "Artist A", "Album A", "2020", "1", "180000", "/music/a/one.mp3"},
                new String[]{"Two", "Artist B", "Album B", "2021", "1", "200000", "/music/b/two.mp3"},
                new String[]{"Three", "Artist B", "Album B", "2021", "2", "220000", "/music/b/three.mp3"});
        service.play(new long[]{1, 2, 3}, 0, position);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        draw();
    }

    /** Runs the main looper for ms; drawing lets the panel's and pager's animations run. */
    void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    void draw() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 5; i++) {
            idle(300);
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void touch(View v, int action, float x, float y, long time) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    /** Picks the item of the popup menu shown last. */
    static void pick(int itemId) {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView items = (ListView) (content instanceof ListView ? content : ((ViewGroup) content).getChildAt(0));
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, 0);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bindingFillsThePlayerAndRefreshesTheProgress() {
        start(1);
        assertEquals("Two", text(R.id.songTitle));
        assertEquals("Artist B", text(R.id.curr_artist));
        assertEquals("Two", text(R.id.mini_songTitle));
        assertEquals("/3:20", text(R.id.songTotalDuration));
        assertEquals("2/3", text(R.id.total_song_count));
        assertEquals(3, activity.queueAdapter.getItemCount());
        ViewPager pager = activity.findViewById(R.id.songimage);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        idle(2000);
        assertTrue(text(R.id.songCurrentDuration).matches("0:0[23]"));
        assertTrue(((SeekBar) activity.findViewById(R.id.songProgressBar)).getProgress() >= 2000);
        click(R.id.btnPlay);
        View elapsed = activity.findViewById(R.id.songCurrentDuration);
        int before = elapsed.getVisibility();
        idle(500);
        assertTrue(before != elapsed.getVisibility());
        service.emptyQueue();
        draw();
        assertTrue(activity.slidingPanel.isPanelHidden());
    }

    @Test
    public void transportButtonsHeldButtonsAndSliderDriveTheService() {
        start(1);
        click(R.id.btnPlay);
        assertFalse(PlaybackController.isPlaying());
        click(R.id.mini_btnPlay);
        assertTrue(PlaybackController.isPlaying());
        click(R.id.btnNext);
        assertEquals("Three", text(R.id.songTitle));
        click(R.id.btnPrevious);
        assertEquals("Two", text(R.id.songTitle));
        RepeatingImageButton next = activity.findViewById(R.id.btnNext);
        next.setPressed(true);
        next.performLongClick();
        idle(2000);
        next.setPressed(false);
        touch(next, MotionEvent.ACTION_UP, 1, 1, 0);
        idle(100);
        assertTrue(PlaybackController.getPosition() >= 20000);
        SeekBar slider = activity.findViewById(R.id.songProgressBar);
        int target = slider.getProgress() + slider.getKeyProgressIncrement();
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle(100);
        assertTrue(PlaybackController.getPosition() >= target);
        idle(200000);
        assertEquals("Three", text(R.id.songTitle));
    }

    @Test
    public void shuffleAndRepeatButtonsCycleTheModes() {
        start(0);
        ImageButton shuffle = activity.findViewById(R.id.btnShuffle);
        ImageButton repeat = activity.findViewById(R.id.btnRepeat);
        click(R.id.btnShuffle);
        assertEquals(1, PlaybackController.getShuffleMode());
        assertNotNull(shuffle.getColorFilter());
        click(R.id.btnRepeat);
        click(R.id.btnRepeat);
        assertEquals(2, PlaybackController.getRepeatMode());
        service.cycleRepeat();
        service.cycleShuffle();
        ShadowLooper.idleMainLooper();
        assertNull(repeat.getColorFilter());
        assertNull(shuffle.getColorFilter());
    }

    @Test
    public void queueRowsPlayMoveSwipeAndMenus() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("queue_swipe_right", "3").commit();
        start(0);
        click(R.id.drag1);
        click(R.id.btnPlaylist);
        draw();
        RecyclerView list = activity.findViewById(R.id.play_queue);
        list.getChildAt(1).findViewById(R.id.track_container).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Two", PlaybackController.getTrackName());
        // a drop after a drag: One goes to the end of the list, the queue and the pager
        activity.queueAdapter.onMoveItem(0, 2);
        activity.queueAdapter.onItemDragFinished(0, 2, true);
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new long[]{2, 3, 1}, PlaybackController.getQueue());
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.songimage)).getCurrentItem());
        assertEquals("1/3", text(R.id.total_song_count));
        draw();
        // swiping row 1 right runs slot 5 (set to move to the end), left runs slot 4 (remove)
        float y = list.getChildAt(1).getY() + 30;
        for (int dir : new int[]{1, -1}) {
            touch(list, MotionEvent.ACTION_DOWN, 200 - dir * 100, y, 0);
            for (int k = 1; k <= 10; k++) {
                touch(list, MotionEvent.ACTION_MOVE, 200 - dir * 100 + dir * k * 25, y, k * 10);
            }
            touch(list, MotionEvent.ACTION_UP, 200 + dir * 150, y, 110);
            draw();
        }
        assertArrayEquals(new long[]{2, 3}, PlaybackController.getQueue());
        list.getChildAt(1).findViewById(R.id.optionbutton).performClick();
        pick(R.string.play);
        assertEquals("Three", PlaybackController.getTrackName());
        list.getChildAt(1).findViewById(R.id.optionbutton).performClick();
        pick(R.string.go_album);
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowseTrackActivity.class.getName(), album.getComponent().getClassName());
        assertEquals("Album B", album.getStringExtra("album"));
        activity.removeQueueItem(1);
        activity.removeQueueItem(0);
        draw();
        assertFalse(PlaybackController.isPlaying());
        assertTrue(activity.slidingPanel.isPanelHidden());
    }

    @Test
    public void swipingTheArtworkPlaysThatTrack() {
        start(0);
        ViewPager pager = activity.findViewById(R.id.songimage);
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        draw();
        assertEquals("Two", PlaybackController.getTrackName());
        pager.setCurrentItem(2);
        draw();
        assertEquals("Two", PlaybackController.getTrackName());
    }

    @Test
    public void panelOpensAndClosesAndTheNotificationOpensIt() {
        start(0);
        click(R.id.drag1);
        draw();
        assertTrue(activity.slidingPanel.isPanelExpanded());
        click(R.id.back_arrow);
        draw();
        assertFalse(activity.slidingPanel.isPanelExpanded());
        click(R.id.drag1);
        draw();
        activity.onBackPressed();
        draw();
        assertFalse(activity.slidingPanel.isPanelExpanded());
        Intent open = shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0).contentIntent).getSavedIntent();
        controller.newIntent(open);
        draw();
        assertTrue(activity.slidingPanel.isPanelExpanded());
        activity.onBackPressed();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        draw();
        activity.onBackPressed();
        draw();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void volumeRowMovesThePlayerOrTheSystemVolume() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("show_volume_controls", true).putBoolean("use_system_volume", false).commit();
        start(0);
        SeekBar bar = activity.findViewById(R.id.volume_seek_bar);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_volume).getVisibility());
        assertEquals(100, bar.getProgress());
        click(R.id.img_volume_down);
        assertEquals(0.9f, PlaybackController.getPlayerVolume(), 0.001f);
        service.setPlayerVolume(0.5f);
        ShadowLooper.idleMainLooper();
        assertEquals(50, bar.getProgress());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_system_volume", true).commit();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        click(R.id.img_volume_up);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 6 / 10,
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void audioInfoShowsTheFormatOrNothing() {
        MediaFormat format = new MediaFormat();
        format.setInteger(MediaFormat.KEY_BIT_RATE, 320000);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/music/b/two.mp3"), format, new byte[0]);
        start(1);
        assertEquals("44.1 kHz 320 kbps", text(R.id.txt_extra_info));
        click(R.id.btnNext);
        assertEquals("", text(R.id.txt_extra_info));
    }
}
