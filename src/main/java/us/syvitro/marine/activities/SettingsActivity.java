package us.syvitro.marine.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;

import us.syvitro.activities.BaseActivity;
import us.syvitro.liquidpro.R;
import us.syvitro.utils.AppPreferences;

/**
 * The settings (res/xml/preferences). Picking a theme or accent colour saves its position and
 * tells the open screens with the local broadcasts "theme_color_changed" / "accent_color_changed"
 * (extra "color"); the other settings are plain preferences the screens and the service read.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_fragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The preference list and the colour pickers. */
    public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
            SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            AppPreferences prefs = AppPreferences.getInstance(getActivity());
            setUpColorPicker((ListPreference) findPreference("theme_color"), R.array.theme_color_names,
                    AppPreferences.THEME_COLORS, prefs.getThemeColorPosition());
            setUpColorPicker((ListPreference) findPreference("accent_color"), R.array.accent_color_names,
                    AppPreferences.ACCENT_COLORS, prefs.getAccentColorPosition());
            showTexts(getPreferenceScreen());
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        /** Entries are the colour names, each after a dot in its colour; values are the positions. */
        private void setUpColorPicker(ListPreference preference, int namesId, int[] colors, int position) {
            String[] names = getResources().getStringArray(namesId);
            CharSequence[] entries = new CharSequence[colors.length];
            CharSequence[] values = new CharSequence[colors.length];
            for (int i = 0; i < colors.length; i++) {
                SpannableString entry = new SpannableString("\u25CF  " + names[i]);
                entry.setSpan(new ForegroundColorSpan(colors[i]), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                entries[i] = entry;
                values[i] = String.valueOf(i);
            }
            preference.setEntries(entries);
            preference.setEntryValues(values);
            preference.setValueIndex(position);
            preference.setOnPreferenceChangeListener(this);
        }

        /** Text settings show their value as summary. */
        private void showTexts(PreferenceGroup group) {
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                Preference preference = group.getPreference(i);
                if (preference instanceof PreferenceCategory) {
                    showTexts((PreferenceCategory) preference);
                } else if (preference instanceof EditTextPreference) {
                    preference.setSummary(((EditTextPreference) preference).getText());
                }
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            int position = Integer.parseInt((String) newValue);
            AppPreferences prefs = AppPreferences.getInstance(getActivity());
            BaseActivity activity = (BaseActivity) getActivity();
            Intent intent;
            if ("theme_color".equals(preference.getKey())) {
                prefs.putInt("theme_color_position", position);
                int color = prefs.getThemeColor();
                activity.updateToolbarColor(color);
                activity.updateStatusBarColor(color);
                intent = new Intent("theme_color_changed").putExtra("color", color);
            } else {
                prefs.putInt("accent_color_position", position);
                intent = new Intent("accent_color_changed").putExtra("color", prefs.getAccentColor());
            }
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            return true;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Preference preference = findPreference(key);
            if (preference instanceof EditTextPreference) {
                preference.setSummary(((EditTextPreference) preference).getText());
            }
            BaseActivity activity = (BaseActivity) getActivity();
            if ("base_theme".equals(key)) {
                // The window theme is set when a screen is created.
                activity.recreate();
            } else if ("tinted_status_bar".equals(key)) {
                activity.updateStatusBarColor(AppPreferences.getInstance(activity).getThemeColor());
            } else if ("tinted_navigation_bar".equals(key)) {
                activity.applyNavigationBarTint();
            }
        }
    }
}
