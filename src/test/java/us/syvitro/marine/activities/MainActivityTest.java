/*
 * Checks that MainActivity opens on LibraryFragment with "all songs" as the first row, binds
 * exactly one service connection, starts with an empty queue, and plays the chosen track once play
 * is called.
 */
package us.syvitro.marine.activities;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import us.syvitro.liquidpro.R;
import us.syvitro.marine.Host;
import us.syvitro.marine.fragments.LibraryFragment;
import us.syvitro.marine.helpers.PlaybackController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheLibraryAndBindsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        // The two songs get ids 1 and 2 in this order.
        Host.setUp(app,
                new String[]{"One", "Artist A", "Album A", "2020", "1", "180000", "/music/a/one.mp3"},
                new String[]{"Two", "Artist B", "Album B", "2021", "1", "200000", "/music/b/two.mp3"});
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof LibraryFragment);
        ListView rows = shown.getView().findViewById(R.id.list);
        assertEquals(app.getString(R.string.all_songs),
                ((android.widget.TextView) rows.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(0, PlaybackController.getQueueSize());
        // With arguments 0 and 1 the track reported is Two, the id at array index 1.
        PlaybackController.play(new long[]{1, 2}, 0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("Two", PlaybackController.getTrackName());
    }
}
