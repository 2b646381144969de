package us.syvitro.marine.actionmode;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import us.syvitro.liquidpro.R;

/** Action bar of a song selection: the count and select all, play next, add to queue/playlist, delete (ids = string ids). */
public final class ActionModeController {

    public interface Callback {
        boolean onActionItemClicked(MenuItem item);

        /** The action bar closed (finish, back or its close button). */
        void onDestroyActionMode();
    }

    private static final int[] ITEMS = {
            R.string.select_all, R.string.play_next, R.string.add_to_queue, R.string.add_to_playlist, R.string.delete};

    private final Callback callback;
    private ActionMode mode;

    private final ActionMode.Callback modeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            for (int i = 0; i < ITEMS.length; i++) {
                menu.add(0, ITEMS[i], i, ITEMS[i]);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            return callback.onActionItemClicked(item);
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            mode = null;
            callback.onDestroyActionMode();
        }
    };

    public ActionModeController(Callback callback) {
        this.callback = callback;
    }

    /** Starts the action bar if needed and shows the count as its title. */
    public void setSelectedCount(AppCompatActivity activity, int count) {
        if (mode == null) {
            mode = activity.startSupportActionMode(modeCallback);
        }
        mode.setTitle(String.valueOf(count));
    }

    public void finish() {
        if (mode != null) {
            mode.finish();
        }
    }
}
