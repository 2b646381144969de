package us.syvitro;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Sends the user to the app's store page to rate it: the store app's page
 * (market://details?id=&lt;package&gt;), else the web page. Without either, the rating becomes a
 * feedback e-mail to the developer.
 */
public final class AppRater {

    private AppRater() {
    }

    public static void rate(Context context, String devEmail) {
        String pkg = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException noStore) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
            } catch (ActivityNotFoundException noBrowser) {
                FeedbackHelper.sendFeedback(context, devEmail);
            }
        }
    }
}
