/*
 * Turns an artwork key into a bitmap on a background thread and hands the result to the view and a
 * callback on the main thread. A single instance holds the application context and the
 * letter-placeholder setting. Each key is a URI: a file URI is read for its embedded picture, and
 * an album-art or artist content URI is read through the content resolver. Every path ends in one
 * decode step that subsamples large images. LetterDrawable gives a coloured first-letter
 * placeholder for items without art.
 */
package us.syvitro.marine.e;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.graphics.Palette;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import us.syvitro.liquidpro.R;
import us.syvitro.utils.AppPreferences;

/** Loads the art an ArtworkKeys key names on a background thread; draws letter placeholders. */
public final class ArtworkLoader {

    /** Told on the main thread how a load went. */
    public interface Callback {
        /** The art is in the view; swatch is its main palette colour or null. */
        void onArtworkLoaded(Bitmap art, Palette.Swatch swatch);

        /**
         * The key gave no bitmap; the view keeps the image it had.
         */
        void onArtworkFailed();

        /** A load started; the view keeps its image until it ends. */
        void onArtworkCleared();
    }

    /**
     * Base URI for album art; albumArt appends the album id to it.
     */
    private static final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");
    /**
     * Upper bound that decode uses when picking a power-of-two sample size.
     */
    private static final int MAX_SIZE = 512;
    /**
     * Eight opaque ARGB colours that LetterDrawable picks from by the name's hash.
     */
    private static final int[] LETTER_COLORS = {
            0xFFE53935, 0xFF8E24AA, 0xFF3949AB, 0xFF039BE5, 0xFF00897B, 0xFF7CB342, 0xFFF4511E, 0xFF546E7A};

    private static ArtworkLoader instance;

    private final Context context;
    /**
     * Background results are posted through this handler so that views and callbacks are only
     * touched on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read once from the preferences at construction; later changes come only through
     * setLetterPlaceholderEnabled.
     */
    private boolean letterPlaceholderEnabled;

    private ArtworkLoader(Context context) {
        this.context = context;
        letterPlaceholderEnabled = AppPreferences.getInstance(context).getLetterPlaceholder();
    }

    public static synchronized ArtworkLoader with(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton doesn't hold on to the calling
            // activity.
            instance = new ArtworkLoader(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isLetterPlaceholderEnabled() {
        return letterPlaceholderEnabled;
    }

    public void setLetterPlaceholderEnabled(boolean enabled) {
        letterPlaceholderEnabled = enabled;
    }

    /** Loads the key's art into the view; a later load into the same view drops this one's result. */
    public void load(final ImageView view, final String key, final Callback callback) {
        // The view's tag records the latest request. The posted result checks it, so if the view
        // is reused for another key, the older load is dropped.
        view.setTag(R.id.artwork_request, key);
        // Called on the caller's thread before the background work starts.
        callback.onArtworkCleared();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            Bitmap art = loadBitmap(key);
            Palette.Swatch swatch = null;
            if (art != null) {
                // Palette uses the vibrant swatch, or the dominant one when there is none; both
                // can be missing, which leaves the swatch null.
                Palette palette = Palette.from(art).generate();
                swatch = palette.getVibrantSwatch() != null ? palette.getVibrantSwatch() : palette.getDominantSwatch();
            }
            final Palette.Swatch mainSwatch = swatch;
            mainHandler.post(() -> {
                // Another load into this view has replaced the tag, so this result is stale and is
                // dropped without any callback.
                if (!key.equals(view.getTag(R.id.artwork_request))) {
                    return;
                }
                if (art == null) {
                    callback.onArtworkFailed();
                } else {
                    view.setImageBitmap(art);
                    callback.onArtworkLoaded(art, mainSwatch);
                }
            });
        });
    }

    /**
     * Blocking: the art of "file://path" (embedded picture), ".../audio/albumart/id" or
     * ".../audio/artists/id[/albums]" (first album with art), at most about 512 px; else null.
     */
    public Bitmap loadBitmap(String key) {
        Uri uri = Uri.parse(key);
        if ("file".equals(uri.getScheme())) {
            return embeddedArt(uri.getPath());
        }
        List<String> segments = uri.getPathSegments();
        if (!"content".equals(uri.getScheme()) || segments.size() < 4 || !"audio".equals(segments.get(1))) {
            return null;
        }
        long id = Long.parseLong(segments.get(3));
        switch (segments.get(2)) {
            case "albumart":
                return albumArt(id);
            case "artists":
                // Lists the albums whose artist id matches and tries each album's art in cursor
                // order; the first one that decodes is the artist's image.
                try (Cursor c = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Albums._ID}, MediaStore.Audio.AlbumColumns.ARTIST_ID + "=?",
                        new String[]{String.valueOf(id)}, null)) {
                    while (c != null && c.moveToNext()) {
                        Bitmap art = albumArt(c.getLong(0));
                        if (art != null) {
                            return art;
                        }
                    }
                }
                return null;
            default:
                return null;
        }
    }

    /** A drawable filling its bounds with a colour picked by the name, showing its first letter. */
    public static Drawable getLetterDrawable(String name) {
        return new LetterDrawable(name);
    }

    private Bitmap albumArt(long albumId) {
        // A missing art entry or a failed read ends in IOException or RuntimeException, which
        // gives null.
        try (InputStream in = context.getContentResolver().openInputStream(ContentUris.withAppendedId(ALBUM_ART, albumId))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            // read returns -1 at the end of the stream, which ends the loop. The whole image is
            // buffered because decode reads the bytes twice.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return decode(out.toByteArray());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static Bitmap embeddedArt(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A path that can't be opened throws RuntimeException, which gives null; release runs
            // in every case.
            retriever.setDataSource(path);
            byte[] picture = retriever.getEmbeddedPicture();
            return picture == null ? null : decode(picture);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // already freed
            }
        }
    }

    /** Decodes the image, halved until no side is twice MAX_SIZE. */
    private static Bitmap decode(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first pass reads only the image size. inSampleSize doubles while the longer side
        // divided by twice it is at least 512. For 3000 x 2000: 1500 goes to 2, 750 goes to 4,
        // then 375 stops, so the image decodes at 750 x 500.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static final class LetterDrawable extends Drawable {
        private final String letter;
        private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

        LetterDrawable(String name) {
            // Only the first character is drawn, uppercased; a null or empty name draws no letter.
            letter = name == null || name.isEmpty() ? "" : name.substring(0, 1).toUpperCase();
            // % can be negative for negative hash codes, and abs keeps the index between 0 and 7.
            // For "A" the hash is 65, and 65 % 8 gives colour 1.
            background.setColor(LETTER_COLORS[name == null ? 0 : Math.abs(name.hashCode() % LETTER_COLORS.length)]);
            text.setColor(Color.WHITE);
            text.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.drawRect(bounds, background);
            // The text is half the shorter side. Ascent is negative, so subtracting half of
            // descent plus ascent moves the baseline until the glyphs sit centred vertically.
            text.setTextSize(Math.min(bounds.width(), bounds.height()) * 0.5f);
            canvas.drawText(letter, bounds.exactCenterX(), bounds.exactCenterY() - (text.descent() + text.ascent()) / 2, text);
        }

        @Override
        public void setAlpha(int alpha) {
            background.setAlpha(alpha);
            text.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            background.setColorFilter(filter);
            text.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            // Translucent because setAlpha can make both paints see-through.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
