package us.syvitro.utils;

import android.content.Context;
import android.widget.Toast;

/** Short-hands for showing a toast. duration is Toast.LENGTH_SHORT or LENGTH_LONG. */
public final class ToastUtils {

    private ToastUtils() {
    }

    public static void show(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    public static void show(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
