/*
 * A screen with seven band sliders and a list of stored presets. Moving a slider or picking a
 * preset saves the bands to the preferences and applies them to the service's audio session. The
 * platform Equalizer is static and synchronized, so it stays after the screen closes, and
 * applySavedBands lets the service reapply the saved bands to a new session. Preset rows come from
 * EqualizerDatabase through a loader, and the row matching the saved preset name is checked.
 */
package us.syvitro.marine.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.liquidpro.R;
import us.syvitro.marine.d.EqualizerDatabase;
import us.syvitro.marine.helpers.PlaybackController;
import us.syvitro.utils.AppPreferences;
import us.syvitro.utils.ThemeProvider;

/**
 * Seven bands (0 to 31, 16 flat) and the stored presets. The bands drive an {@link Equalizer} on the
 * service's audio session and are kept in the preferences "eq_bands" and "eq_preset".
 */
public class EqualizerFragment extends Fragment implements SeekBar.OnSeekBarChangeListener,
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<EqualizerFragment.Preset>> {
    /**
     * Centre frequencies of the seven bands, lowest first. Labels use Hz below 1000, otherwise
     * kHz, so 2400 shows as "2.4 kHz" and 1000 as "1.0 kHz".
     */
    private static final int[] BAND_HZ = {60, 150, 400, 1000, 2400, 6000, 15000};
    private static final int FLAT = 16;
    private static final int MAX = 31;

    /** Kept for the process lifetime, so the effect stays after the screen closes. */
    private static Equalizer equalizer;
    /**
     * The session the static equalizer was made for; a different session makes applyBands release
     * it and make a new one.
     */
    private static int equalizerSession;

    private final SeekBar[] bandBars = new SeekBar[BAND_HZ.length];
    private ListView presetList;
    /**
     * Replaced in onLoadFinished with the same list the adapter shows, so click positions index
     * into it.
     */
    private List<Preset> presets = new ArrayList<>();

    static final class Preset {
        final String name;
        final int[] bands;

        Preset(String name, int[] bands) {
            this.name = name;
            this.bands = bands;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_equalizer, container, false);
        LinearLayout bandsView = (LinearLayout) root.findViewById(R.id.eq_bands);
        // Sliders start from the saved bands; setting them in code is not user input, so
        // onProgressChanged saves nothing here.
        int[] saved = savedBands(getActivity());
        ColorStateList accent = ColorStateList.valueOf(ThemeProvider.getInstance().getAccentColor());
        for (int i = 0; i < BAND_HZ.length; i++) {
            View row = inflater.inflate(R.layout.equalizer_band, bandsView, false);
            ((TextView) row.findViewById(R.id.band_label)).setText(BAND_HZ[i] < 1000 ? BAND_HZ[i] + " Hz" : BAND_HZ[i] / 1000f + " kHz");
            bandBars[i] = (SeekBar) row.findViewById(R.id.band_seek);
            bandBars[i].setProgress(saved[i]);
            bandBars[i].setProgressTintList(accent);
            bandBars[i].setThumbTintList(accent);
            bandBars[i].setOnSeekBarChangeListener(this);
            bandsView.addView(row);
        }
        presetList = (ListView) root.findViewById(R.id.eq_presets);
        presetList.setOnItemClickListener(this);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the saved bands each time the screen resumes, to whatever session the player
        // has now.
        applySavedBands(getActivity(), PlaybackController.getAudioSessionId());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only a user drag counts. The bands no longer follow a preset, so the checked row is
        // cleared and the stored preset name is replaced.
        if (fromUser) {
            presetList.clearChoices();
            presetList.requestLayout();
            int[] bands = new int[bandBars.length];
            for (int i = 0; i < bands.length; i++) {
                bands[i] = bandBars[i].getProgress();
            }
            saveAndApply(bands, "");
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Preset preset = presets.get(position);
        // Setting the sliders here isn't user input, so onProgressChanged doesn't clear the preset
        // just chosen.
        for (int i = 0; i < bandBars.length; i++) {
            bandBars[i].setProgress(preset.bands[i]);
        }
        saveAndApply(preset.bands, preset.name);
    }

    private void saveAndApply(int[] bands, String presetName) {
        String[] values = new String[bands.length];
        for (int i = 0; i < bands.length; i++) {
            values[i] = String.valueOf(bands[i]);
        }
        AppPreferences prefs = AppPreferences.getInstance(getActivity());
        // Stored as comma-separated numbers in slider order, the form savedBands parses.
        prefs.putString("eq_bands", TextUtils.join(",", values));
        prefs.putString("eq_preset", presetName);
        applyBands(PlaybackController.getAudioSessionId(), bands);
    }

    private static int[] savedBands(Context context) {
        String[] parts = AppPreferences.getInstance(context).getString("eq_bands", "").split(",");
        int[] bands = new int[BAND_HZ.length];
        for (int i = 0; i < bands.length; i++) {
            // If the saved string doesn't split into exactly seven parts, every band falls back to
            // FLAT.
            bands[i] = parts.length == bands.length ? Integer.parseInt(parts[i]) : FLAT;
        }
        return bands;
    }

    /** Applies the saved bands to the audio session (the service calls it when its player starts). */
    public static void applySavedBands(Context context, int audioSessionId) {
        applyBands(audioSessionId, savedBands(context));
    }

    /**
     * Sets each platform band from the nearest of the seven: 16 is 0 dB, 31 the top of the level
     * range, 0 the bottom. Session 0 (no player) is skipped.
     */
    private static synchronized void applyBands(int audioSessionId, int[] bands) {
        // A session id of zero or less means there is no player to attach to.
        if (audioSessionId <= 0) {
            return;
        }
        try {
            if (equalizer == null || equalizerSession != audioSessionId) {
                if (equalizer != null) {
                    equalizer.release();
                }
                // Priority 0 attaches to the given session. The previous effect is released before
                // it is replaced.
                equalizer = new Equalizer(0, audioSessionId);
                equalizerSession = audioSessionId;
            }
            short[] range = equalizer.getBandLevelRange();
            for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
                int value = bands[nearestBand(equalizer.getCenterFreq(band) / 1000)];
                // Values at or above 16 scale to the top of the level range, and values below it
                // scale to the bottom. With a range of -1500 to 1500, 31 gives 1500, 24 gives 8 *
                // 1500 / 15 = 800, and 8 gives 8 * -1500 / 16 = -750.
                int level = value >= FLAT ? (value - FLAT) * range[1] / (MAX - FLAT) : (FLAT - value) * range[0] / FLAT;
                equalizer.setBandLevel(band, (short) level);
            }
            equalizer.setEnabled(true);
        } catch (RuntimeException e) {
            Log.w("EqualizerFragment", "No equalizer for this session", e);
            // Clearing the effect makes the next call try to build a new one.
            equalizer = null;
        }
    }

    private static int nearestBand(int hz) {
        int best = 0;
        for (int i = 1; i < BAND_HZ.length; i++) {
            // getCenterFreq is in milliHertz, so the caller divides by 1000. Distance is the
            // absolute log ratio, and max(hz, 1) keeps the log finite. For 3600 Hz, 2400 (0.41)
            // beats 6000 (0.51). A tie keeps the lower band because the test is strict.
            if (Math.abs(Math.log((double) Math.max(hz, 1) / BAND_HZ[i])) < Math.abs(Math.log((double) Math.max(hz, 1) / BAND_HZ[best]))) {
                best = i;
            }
        }
        return best;
    }

    @Override
    public Loader<List<Preset>> onCreateLoader(int id, Bundle args) {
        return new RowListFragment.QueryLoader<List<Preset>>(getActivity()) {
            @Override
            public List<Preset> loadInBackground() {
                List<Preset> result = new ArrayList<>();
                Cursor cursor = EqualizerDatabase.open(getContext()).getPresets();
                while (cursor.moveToNext()) {
                    int[] bands = new int[EqualizerDatabase.BAND_COLUMNS.length];
                    for (int i = 0; i < bands.length; i++) {
                        // Columns are found by name, so the cursor's column order doesn't matter.
                        bands[i] = cursor.getInt(cursor.getColumnIndexOrThrow(EqualizerDatabase.BAND_COLUMNS[i]));
                    }
                    result.add(new Preset(cursor.getString(cursor.getColumnIndexOrThrow("name")), bands));
                }
                cursor.close();
                return result;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<Preset>> loader, List<Preset> data) {
        presets = data;
        presetList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, data));
        String chosen = AppPreferences.getInstance(getActivity()).getString("eq_preset", "");
        for (int i = 0; i < data.size(); i++) {
            // Checks the row whose name equals the saved preset name; when several names match,
            // each is checked in turn.
            presetList.setItemChecked(i, data.get(i).name.equals(chosen));
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Preset>> loader) {
    }
}
