/*
 * Tests EqualizerActivity reached from MainActivity's drawer, over a one-song library. setUp makes
 * AsyncTasks run inline, then open() taps the drawer, builds the activity from the intent
 * MainActivity started and waits for the preset list. EqualizerFragment keeps the platform
 * Equalizer and its session id in static fields, which the tests read by reflection and feed with
 * a level range and band centres.
 */
package us.syvitro.marine.activities;

import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import us.syvitro.liquidpro.R;
import us.syvitro.marine.Host;
import us.syvitro.marine.fragments.EqualizerFragment;
import us.syvitro.marine.helpers.PlaybackController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getStaticField;

@RunWith(RobolectricTestRunner.class)
public class EqualizerActivityTest {
    private MainActivity main;

    @Before
    public void setUp() {
        Host.setUp(RuntimeEnvironment.getApplication(), new String[]{"One", "A", "B", "2020", "1", "1000", "/m/1.mp3"});
        // Runs AsyncTask work synchronously on the calling thread, so background preset loading
        // finishes without extra waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the screen from drawer row 5, waits for the presets. */
    private EqualizerActivity open() throws InterruptedException {
        ((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 4, 0);
        // Builds the screen from the intent the drawer tap started, as a real launch would.
        EqualizerActivity eq = Robolectric.buildActivity(EqualizerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Polls up to 500 times at 10 ms, 5 s at most, and returns even if the adapter never
        // appears.
        for (int i = 0; i < 500 && ((ListView) eq.findViewById(R.id.eq_presets)).getAdapter() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return eq;
    }

    private static int[] bars(EqualizerActivity eq) {
        ViewGroup bands = eq.findViewById(R.id.eq_bands);
        int[] values = new int[bands.getChildCount()];
        for (int i = 0; i < values.length; i++) {
            SeekBar bar = bands.getChildAt(i).findViewById(R.id.band_seek);
            // Every band bar must span 0 to 31, 32 steps.
            assertEquals(31, bar.getMax());
            values[i] = bar.getProgress();
        }
        return values;
    }

    @Test
    public void drawerOpensTheEqualizerScreen() throws Exception {
        EqualizerActivity eq = open();
        assertEquals(eq.getString(R.string.equalizer), eq.getSupportActionBar().getTitle().toString());
        assertTrue(eq.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof EqualizerFragment);
    }

    @Test
    public void presetSetsTheBandsOfTheSessionAndIsKept() throws Exception {
        // Starts playback so there is an audio session for the equalizer to attach to.
        PlaybackController.play(new long[]{1}, 0, 0);
        EqualizerActivity eq = open();
        ListView presets = eq.findViewById(R.id.eq_presets);
        assertEquals(16, presets.getAdapter().getCount());
        // All seven bars start at 16, the middle of 0 to 31.
        assertArrayEquals(new int[]{16, 16, 16, 16, 16, 16, 16}, bars(eq));
        assertEquals(PlaybackController.getAudioSessionId(), (int) getStaticField(EqualizerFragment.class, "equalizerSession"));
        // The platform equalizer's level range (mB) and band centres (mHz).
        Equalizer fx = getStaticField(EqualizerFragment.class, "equalizer");
        // The level range is two native-order shorts in four bytes: a minimum of -1500 mB and a
        // maximum of 1500 mB.
        fx.setParameter(Equalizer.PARAM_LEVEL_RANGE,
                ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putShort((short) -1500).putShort((short) 1500).array());
        // In mHz: 60000 is 60 Hz, up to 14000000, which is 14 kHz.
        int[] centres = {60000, 230000, 910000, 3600000, 14000000};
        for (int band = 0; band < 5; band++) {
            fx.setParameter(new int[]{Equalizer.PARAM_CENTER_FREQ, band}, new int[]{centres[band]});
        }

        presets.performItemClick(null, 2, 0);
        int[] treble = {0, 0, 0, 31, 31, 31, 0};
        // Preset 2 puts bars 3 to 5 at the top (31) and the rest at the bottom (0).
        assertArrayEquals(treble, bars(eq));
        // Bottom and top map to the range ends set above: -1500 and +1500 mB for the five platform
        // bands.
        int[] levels = {-1500, -1500, 1500, 1500, -1500};
        for (short band = 0; band < 5; band++) {
            assertEquals(levels[band], fx.getBandLevel(band));
        }
        assertTrue(fx.getEnabled());
        EqualizerActivity again = open();
        // A fresh screen shows the same bars and checks preset 2, so the choice outlives the first
        // screen.
        assertArrayEquals(treble, bars(again));
        assertEquals(2, ((ListView) again.findViewById(R.id.eq_presets)).getCheckedItemPosition());
    }

    @Test
    public void customEqualizerOpensTheEffectPanelOrSaysNoneFound() throws Exception {
        EqualizerActivity eq = open();
        shadowOf(eq).clickMenuItem(R.id.custom_eq);
        Intent panel = shadowOf(eq).getNextStartedActivity();
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, panel.getAction());
        assertEquals(PlaybackController.getAudioSessionId(), panel.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
        // From here on, starting an activity that no app can handle throws
        // ActivityNotFoundException, so the second click takes the none-found path and shows the
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(eq).clickMenuItem(R.id.custom_eq);
        assertEquals(eq.getString(R.string.no_custom_equalizer_found), ShadowToast.getTextOfLatestToast());
    }
}
