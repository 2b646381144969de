/*
 * Hosts the equalizer fragment in a themed toolbar activity and adds a menu item that hands the
 * current playback audio session to an external audio effect panel.
 */
package us.syvitro.marine.activities;

import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import us.syvitro.liquidpro.R;
import us.syvitro.utils.ThemeProvider;
import us.syvitro.utils.ToastUtils;
import us.syvitro.marine.fragments.EqualizerFragment;
import us.syvitro.marine.helpers.ActivityLauncher;
import us.syvitro.marine.helpers.PlaybackController;
import us.syvitro.marine.helpers.ThemeHelper;

public class EqualizerActivity extends ToolbarFragmentActivity {

    @Override
    protected final Fragment createFragment() {
        return new EqualizerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The color, title and theme are applied after super.onCreate, because they use the action
        // bar and the background view.
        setThemeColor(ThemeProvider.getInstance().getPrimaryColor());
        getSupportActionBar().setTitle(R.string.equalizer);
        ThemeHelper.applyTheme(this, getSupportActionBar(),findViewById(R.id.background));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.equalizer_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case (R.id.custom_eq): {
                try {
                    // Requests the system audio effect panel with the player's session id, so its
                    // effects target current playback; ActivityLauncher is given the message to
                    // show when nothing handles the intent.
                    Intent intent = new Intent(
                            AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                    intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION,
                            PlaybackController.getAudioSessionId());
                    ActivityLauncher.start(this, intent, R.string.no_custom_equalizer_found);
                } catch (SecurityException ex) {
                    ToastUtils.show(this, R.string.no_custom_equalizer_found, Toast.LENGTH_LONG);
                }
                ret = true;
                break;
            }
            default: {
                ret = super.onOptionsItemSelected(item);
                break;
            }
        }
        return ret;
    }

}
