package us.syvitro.marine.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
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
 * Equalizer screen: seven bands (0 to 31, 16 flat) and the saved presets. Choosing a preset sets
 * the bands; the bands go to an {@link Equalizer} on the music service's audio session and are kept
 * in preferences ("eq_bands", "eq_preset") for the next start.
 */
public class EqualizerFragment extends Fragment implements SeekBar.OnSeekBarChangeListener,
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<EqualizerFragment.Preset>> {
    private static final String KEY_BANDS = "eq_bands";
    private static final String KEY_PRESET = "eq_preset";
    /** Centre frequency in Hz of each of the seven bands. */
    private static final int[] BAND_FREQUENCIES = {60, 150, 400, 1000, 2400, 6000, 15000};
    private static final int FLAT = 16;
    private static final int MAX = 31;

    /** Kept for the process lifetime, so the effect stays on after the screen closes. */
    private static Equalizer equalizer;
    private static int equalizerSession;

    private final SeekBar[] bandBars = new SeekBar[BAND_FREQUENCIES.length];
    private ListView presetList;
    private List<Preset> presets = new ArrayList<>();

    /** One stored preset: its name and seven band values. */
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
        int[] saved = savedBands(getActivity());
        ColorStateList accent = ColorStateList.valueOf(ThemeProvider.getInstance().getAccentColor());
        for (int i = 0; i < BAND_FREQUENCIES.length; i++) {
            View row = inflater.inflate(R.layout.equalizer_band, bandsView, false);
            int hz = BAND_FREQUENCIES[i];
            ((TextView) row.findViewById(R.id.band_label)).setText(hz < 1000 ? hz + " Hz" : (hz / 1000f) + " kHz");
            SeekBar bar = (SeekBar) row.findViewById(R.id.band_seek);
            bar.setMax(MAX);
            bar.setProgress(saved[i]);
            bar.setProgressTintList(accent);
            bar.setThumbTintList(accent);
            bar.setOnSeekBarChangeListener(this);
            bandBars[i] = bar;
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
        applySavedBands(getActivity(), PlaybackController.getAudioSessionId());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // A hand-set band no longer matches the chosen preset.
            presetList.clearChoices();
            presetList.requestLayout();
            saveAndApply(currentBands(), "");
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
        for (int i = 0; i < bandBars.length; i++) {
            bandBars[i].setProgress(preset.bands[i]);
        }
        saveAndApply(preset.bands, preset.name);
    }

    private int[] currentBands() {
        int[] bands = new int[bandBars.length];
        for (int i = 0; i < bands.length; i++) {
            bands[i] = bandBars[i].getProgress();
        }
        return bands;
    }

    private void saveAndApply(int[] bands, String presetName) {
        StringBuilder value = new StringBuilder();
        for (int band : bands) {
            if (value.length() > 0) {
                value.append(',');
            }
            value.append(band);
        }
        AppPreferences prefs = AppPreferences.getInstance(getActivity());
        prefs.putString(KEY_BANDS, value.toString());
        prefs.putString(KEY_PRESET, presetName);
        applyBands(PlaybackController.getAudioSessionId(), bands);
    }

    /** The saved band values, all flat when none were saved. */
    private static int[] savedBands(Context context) {
        int[] bands = new int[BAND_FREQUENCIES.length];
        String saved = AppPreferences.getInstance(context).getString(KEY_BANDS, "");
        String[] parts = saved.split(",");
        for (int i = 0; i < bands.length; i++) {
            bands[i] = parts.length == bands.length ? Integer.parseInt(parts[i].trim()) : FLAT;
        }
        return bands;
    }

    /** Applies the bands kept in preferences to the given audio session. */
    public static void applySavedBands(Context context, int audioSessionId) {
        applyBands(audioSessionId, savedBands(context));
    }

    /**
     * Sets every band of the platform equalizer from the nearest of the seven bands: 16 is 0 dB,
     * 31 the highest level and 0 the lowest. Session 0 (no player yet) is skipped.
     */
    private static synchronized void applyBands(int audioSessionId, int[] bands) {
        if (audioSessionId <= 0) {
            return;
        }
        try {
            if (equalizer == null || equalizerSession != audioSessionId) {
                if (equalizer != null) {
                    equalizer.release();
                }
                equalizer = new Equalizer(0, audioSessionId);
                equalizerSession = audioSessionId;
            }
            short[] range = equalizer.getBandLevelRange();
            for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
                int value = bands[nearestBand(equalizer.getCenterFreq(band) / 1000)];
                int level = value >= FLAT ? (value - FLAT) * range[1] / (MAX - FLAT) : (FLAT - value) * range[0] / FLAT;
                equalizer.setBandLevel(band, (short) level);
            }
            equalizer.setEnabled(true);
        } catch (RuntimeException e) {
            // The platform has no equalizer effect for this session.
            Log.w("EqualizerFragment", "Equalizer not available", e);
            equalizer = null;
        }
    }

    private static int nearestBand(int hz) {
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < BAND_FREQUENCIES.length; i++) {
            double distance = Math.abs(Math.log(Math.max(hz, 1)) - Math.log(BAND_FREQUENCIES[i]));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    @Override
    public Loader<List<Preset>> onCreateLoader(int id, Bundle args) {
        return new PresetLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<Preset>> loader, List<Preset> data) {
        presets = data;
        presetList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, data));
        String chosen = AppPreferences.getInstance(getActivity()).getString(KEY_PRESET, "");
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).name.equals(chosen)) {
                presetList.setItemChecked(i, true);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Preset>> loader) {
    }

    /** Reads the presets table off the UI thread. */
    static final class PresetLoader extends AsyncTaskLoader<List<Preset>> {
        PresetLoader(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            forceLoad();
        }

        @Override
        public List<Preset> loadInBackground() {
            List<Preset> result = new ArrayList<>();
            Cursor cursor = EqualizerDatabase.open(getContext()).getPresets();
            try {
                while (cursor.moveToNext()) {
                    int[] bands = new int[EqualizerDatabase.BAND_COLUMNS.length];
                    for (int i = 0; i < bands.length; i++) {
                        bands[i] = cursor.getInt(cursor.getColumnIndexOrThrow(EqualizerDatabase.BAND_COLUMNS[i]));
                    }
                    result.add(new Preset(cursor.getString(cursor.getColumnIndexOrThrow(EqualizerDatabase.COLUMN_NAME)), bands));
                }
            } finally {
                cursor.close();
            }
            return result;
        }
    }
}
