/*
 * Builds a mailto SENDTO intent for the given address, repeated in EXTRA_EMAIL, with
 * feedback_player as the subject, and starts it; if no app handles it, a short no_app_found toast
 * is shown instead.
 */
package us.syvitro;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import us.syvitro.liquidpro.R;
import us.syvitro.utils.ToastUtils;

/** Opens the user's mail app with a feedback e-mail to the developer. */
public final class FeedbackHelper {

    private FeedbackHelper() {
    }

    public static void sendFeedback(Context context, String email) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_player));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.show(context, R.string.no_app_found, Toast.LENGTH_SHORT);
        }
    }
}
