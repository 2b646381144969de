package us.syvitro.marine.f;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

import us.syvitro.loaders.CachingLoader;
import us.syvitro.marine.g.AlbumArtResult;

/**
 * Makes the player's blurred background: a small, box-blurred copy of the artwork, returned as a
 * TransitionDrawable from the previous background to it. Null without artwork.
 */
public class AlbumArtLoader extends CachingLoader<AlbumArtResult> {

    /** Width of the blurred copy; the view scales it up. */
    private static final int WIDTH = 96;
    private static final int RADIUS = 4;
    private static final int PASSES = 3;

    private final Drawable previous;
    private final Bitmap art;

    public AlbumArtLoader(Context context, Drawable previous, Bitmap art) {
        super(context);
        this.previous = previous;
        this.art = art;
    }

    @Override
    public AlbumArtResult loadInBackground() {
        if (art == null) {
            return null;
        }
        Bitmap blurred = blur(art);
        // A finished fade shows its second layer; start from that, so fades do not nest.
        Drawable from = previous instanceof TransitionDrawable
                ? ((TransitionDrawable) previous).getDrawable(1)
                : previous != null ? previous : new ColorDrawable(Color.TRANSPARENT);
        TransitionDrawable drawable = new TransitionDrawable(new Drawable[]{from,
                new BitmapDrawable(getContext().getResources(), blurred)});
        drawable.setCrossFadeEnabled(true);
        return new AlbumArtResult(drawable);
    }

    /** A small, box-blurred copy of the art. */
    public static Bitmap blur(Bitmap art) {
        int w = Math.min(WIDTH, art.getWidth());
        int h = Math.max(1, art.getHeight() * w / art.getWidth());
        Bitmap small = Bitmap.createScaledBitmap(art, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        for (int i = 0; i < PASSES; i++) {
            blur(pixels, tmp, w, h, 1, w);
            blur(tmp, pixels, h, w, w, 1);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * One box-blur pass along lines: count lines of length pixels; step is the index distance
     * of neighbours on a line, lineStep the distance between lines. Edges repeat.
     */
    private static void blur(int[] src, int[] dst, int length, int count, int step, int lineStep) {
        for (int line = 0; line < count; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = -RADIUS; k <= RADIUS; k++) {
                    int p = src[base + Math.max(0, Math.min(length - 1, i + k)) * step];
                    a += p >>> 24;
                    r += p >> 16 & 0xFF;
                    g += p >> 8 & 0xFF;
                    b += p & 0xFF;
                }
                int n = 2 * RADIUS + 1;
                dst[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
            }
        }
    }
}
