package us.syvitro.marine.f;

import android.content.Context;

import us.syvitro.loaders.CachingLoader;
import us.syvitro.marine.helpers.PlaybackController;

/** The saved rating of the current track; null when no track is current. */
public class RatingLoader extends CachingLoader<Float> {

    public RatingLoader(Context context) {
        super(context);
    }

    @Override
    public Float loadInBackground() {
        long audioId = PlaybackController.getAudioId();
        return audioId < 0 ? null : PlaybackController.getRating(audioId);
    }
}
