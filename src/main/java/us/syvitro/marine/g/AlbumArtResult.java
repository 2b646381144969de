package us.syvitro.marine.g;

import android.graphics.drawable.TransitionDrawable;

/** The player's new background: a cross-fade from the previous background to the blurred art. */
public class AlbumArtResult {

    public final TransitionDrawable drawable;

    public AlbumArtResult(TransitionDrawable drawable) {
        this.drawable = drawable;
    }
}
