/*
 * Hosts the preference screen and applies theme changes while it is open. SettingsFragment fills
 * the theme and accent ListPreferences with coloured entries whose values are list positions. On a
 * pick it stores the position, recolours the toolbar and status bar for the theme colour, and
 * sends a local broadcast with the resolved colour. While resumed it also listens to
 * shared-preference changes: a new base theme recreates the activity, and the bar-tint switches
 * reapply their tint.
 */
package us.syvitro.marine.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import us.syvitro.activities.BaseActivity;
import us.syvitro.liquidpro.R;
import us.syvitro.utils.AppPreferences;

/**
 * The settings (res/xml/preferences). A picked theme or accent colour is saved by position and
 * announced with the local broadcast "theme_color_changed" / "accent_color_changed" (extra "color").
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_fragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings);
        // After a rotation the FragmentManager restores the fragment, and adding it again would
        // stack a second copy. The platform manager is used because PreferenceFragment is a
        // platform fragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.fragment_container, new SettingsFragment()).commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
            SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            AppPreferences prefs = AppPreferences.getInstance(getActivity());
            // The saved positions are passed so that each list opens with the current colour
            // checked.
            setUpColorPicker("theme_color", AppPreferences.THEME_COLORS, prefs.getThemeColorPosition());
            setUpColorPicker("accent_color", AppPreferences.ACCENT_COLORS, prefs.getAccentColorPosition());
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered in onResume and removed in onPause, so the callback only comes while the
            // fragment is shown and attached to its activity.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        /** Entries: a dot in the colour and its hex code; values: the positions. */
        private void setUpColorPicker(String key, int[] colors, int position) {
            ListPreference preference = (ListPreference) findPreference(key);
            CharSequence[] entries = new CharSequence[colors.length];
            CharSequence[] values = new CharSequence[colors.length];
            for (int i = 0; i < colors.length; i++) {
                // The entry text is a filled dot followed by the colour's six RGB hex digits; the
                // mask drops the alpha, e.g. 0xFF3F51B5 gives "●  #3F51B5".
                SpannableString entry = new SpannableString(String.format("\u25CF  #%06X", colors[i] & 0xFFFFFF));
                // The span covers only the first character, so only the dot takes the colour.
                entry.setSpan(new ForegroundColorSpan(colors[i]), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                entries[i] = entry;
                // Values are the positions as strings, "0", "1" and so on, which
                // onPreferenceChange parses back.
                values[i] = String.valueOf(i);
            }
            preference.setEntries(entries);
            preference.setEntryValues(values);
            // Checks the saved position in the list; it has to lie inside the colors array.
            preference.setValueIndex(position);
            preference.setOnPreferenceChangeListener(this);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // newValue is one of the position strings set in setUpColorPicker.
            int position = Integer.parseInt((String) newValue);
            AppPreferences prefs = AppPreferences.getInstance(getActivity());
            BaseActivity activity = (BaseActivity) getActivity();
            Intent intent;
            if ("theme_color".equals(preference.getKey())) {
                // The position is saved before the theme colour is read back from prefs below.
                prefs.putInt("theme_color_position", position);
                activity.updateToolbarColor(prefs.getThemeColor());
                activity.updateStatusBarColor(prefs.getThemeColor());
                intent = new Intent("theme_color_changed").putExtra("color", prefs.getThemeColor());
            } else {
                prefs.putInt("accent_color_position", position);
                intent = new Intent("accent_color_changed").putExtra("color", prefs.getAccentColor());
            }
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            // Returning true lets the ListPreference also store the picked value under its own
            // key.
            return true;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            BaseActivity activity = (BaseActivity) getActivity();
            if ("base_theme".equals(key)) {
                // recreate runs onCreate again, so the whole screen, this fragment included, picks
                // up the new base theme.
                activity.recreate();
            } else if ("tinted_status_bar".equals(key)) {
                activity.updateStatusBarColor(AppPreferences.getInstance(activity).getThemeColor());
            } else if ("tinted_navigation_bar".equals(key)) {
                activity.applyNavigationBarTint();
            }
        }
    }
}
