/*
 * Shows a number picker whose positions stand for off or five-minute steps. OK passes the chosen
 * minutes to PlaybackController.setSleepTimer, and cancel does nothing.
 */
package us.syvitro.marine.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.NumberPicker;

import us.syvitro.liquidpro.R;
import us.syvitro.marine.helpers.PlaybackController;

/** Picks after how many minutes (5 to 120, or off) playback stops. */
public class SleepTimerDialog extends DialogFragment {

    private static final int STEP_MINUTES = 5;
    private static final int STEPS = 24;
    private static final int DEFAULT_STEP = 6;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Label 0 is "off" and label i shows i * 5 minutes, so 24 steps reach 120. The array holds
        // STEPS + 1 labels because setDisplayedValues needs one label for each value from min to
        // max.
        String[] labels = new String[STEPS + 1];
        labels[0] = getString(R.string.sleep_timer_off);
        for (int i = 1; i <= STEPS; i++) {
            labels[i] = getString(R.string.sleep_timer_minutes, i * STEP_MINUTES);
        }
        final NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(0);
        picker.setMaxValue(STEPS);
        picker.setDisplayedValues(labels);
        // Without wrapping, "off" and 120 minutes don't sit next to each other on the wheel.
        picker.setWrapSelectorWheel(false);
        // Step 6 preselects 30 minutes.
        picker.setValue(DEFAULT_STEP);
        // Position 0 (off) passes 0 minutes.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sleep_timer)
                .setView(picker)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> PlaybackController.setSleepTimer(picker.getValue() * STEP_MINUTES))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
