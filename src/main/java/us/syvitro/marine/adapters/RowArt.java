package us.syvitro.marine.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.graphics.Palette;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import us.syvitro.liquidpro.R;
import us.syvitro.marine.e.ArtworkLoader;
import us.syvitro.model.Song;
import us.syvitro.utils.AppPreferences;
import us.syvitro.utils.ArtworkKeys;

/**
 * Shows artwork in list rows through ArtworkLoader, with a placeholder until it is there or when
 * there is none. While paused (list dragged) rows get only the placeholder and load on resume.
 */
final class RowArt {

    private final Context context;
    /** Views bound while paused: key and placeholder name. */
    private final Map<ImageView, String[]> pending = new HashMap<>();
    private boolean paused;

    RowArt(Context context) {
        this.context = context;
    }

    /** Key of the song's album art. */
    String keyFor(Song song) {
        return ArtworkKeys.forAlbum(AppPreferences.from(context).getArtworkSource(), song.getAlbumId(),
                song.getArtist(), song.getAlbum(), song.getPath(), null);
    }

    /** Shows key's art in view (only the placeholder for a null key); a view on that key already stays. */
    void show(ImageView view, String key, String name) {
        if (key != null && key.equals(view.getTag(R.id.artwork_request))) {
            return;
        }
        view.setImageDrawable(placeholder(name));
        // a load still running for the recycled view must not land on it
        view.setTag(R.id.artwork_request, key);
        pending.remove(view);
        if (key != null && paused) {
            pending.put(view, new String[]{key, name});
        } else if (key != null) {
            load(view, key, name);
        }
    }

    void pause() {
        paused = true;
    }

    void resume() {
        paused = false;
        for (Map.Entry<ImageView, String[]> e : pending.entrySet()) {
            load(e.getKey(), e.getValue()[0], e.getValue()[1]);
        }
        pending.clear();
    }

    private void load(final ImageView view, String key, final String name) {
        ArtworkLoader.with(context).load(view, key, new ArtworkLoader.Callback() {
            @Override
            public void onArtworkLoaded(Bitmap art, Palette.Swatch swatch) {
                // set by the loader
            }

            @Override
            public void onArtworkFailed() {
                view.setImageDrawable(placeholder(name));
            }

            @Override
            public void onArtworkCleared() {
                // the placeholder stays
            }
        });
    }

    private Drawable placeholder(String name) {
        return ArtworkLoader.with(context).isLetterPlaceholderEnabled()
                ? ArtworkLoader.getLetterDrawable(name) : new ColorDrawable(0xFF9E9E9E);
    }
}
