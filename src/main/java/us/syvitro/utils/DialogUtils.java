package us.syvitro.utils;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;

/** Shows popup menus and dialogs for an activity. */
public final class DialogUtils {

    private DialogUtils() {
    }

    /** Shows the popup; returns true once it is shown, so the caller goes on to attach its listener. */
    public static boolean showPopup(Activity activity, PopupMenu popupMenu) {
        popupMenu.show();
        return true;
    }

    /** Shows a dialog fragment in the activity under the given tag. */
    public static void showDialog(FragmentActivity activity, DialogFragment dialog, String tag) {
        dialog.show(activity.getSupportFragmentManager(), tag);
    }

    /** Shows a plain dialog built for the activity. */
    public static void showDialog(Activity activity, Dialog dialog) {
        dialog.show();
    }
}
