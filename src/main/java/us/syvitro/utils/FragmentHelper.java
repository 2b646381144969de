package us.syvitro.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import us.syvitro.liquidpro.R;

/** Puts a screen's content fragment into the activity's R.id.container. */
public final class FragmentHelper {

    private FragmentHelper() {
    }

    /** Replaces whatever fragment the container holds with the given one. */
    public static void show(FragmentActivity activity, Fragment fragment) {
        activity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }
}
