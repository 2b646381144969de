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
 * Shows artwork in list rows through ArtworkLoader, with a placeholder (the name's letter, or a
 * grey square when letter placeholders are off) until the art is there or when there is none.
 * While paused (the list is being dragged) rows only get their placeholder; the rows bound
 * meanwhile load their art on resume.
 */
final class RowArt {

    private static final int PLAIN_PLACEHOLDER = 0xFF9E9E9E;

    private final Context context;
    /** Views bound while paused, with the key and the name they wait for. */
    private final Map<ImageView, String[]> pending = new HashMap<>();
    private boolean paused;

    RowArt(Context context) {
        this.context = context;
    }

    /** Key of the album art of the song, from where the settings say art comes first. */
    String keyFor(Song song) {
        return ArtworkKeys.forAlbum(AppPreferences.from(context).getArtworkSource(), song.getAlbumId(),
                song.getArtist(), song.getAlbum(), song.getPath(), null);
    }

    /**
     * Shows the art named by key in view, or only the placeholder when key is null; name picks
     * the placeholder's letter. A view that shows (or waits for) that key already is left as it is.
     */
    void show(ImageView view, String key, String name) {
        if (key != null && key.equals(view.getTag(R.id.artwork_request))) {
            return;
        }
        view.setImageDrawable(placeholder(name));
        // A load still running for the recycled view must not land on it any more.
        view.setTag(R.id.artwork_request, key);
        if (key == null) {
            pending.remove(view);
        } else if (paused) {
            pending.put(view, new String[]{key, name});
        } else {
            pending.remove(view);
            load(view, key, name);
        }
    }

    void pause() {
        paused = true;
    }

    void resume() {
        paused = false;
        for (Map.Entry<ImageView, String[]> entry : pending.entrySet()) {
            String[] request = entry.getValue();
            if (request[0].equals(entry.getKey().getTag(R.id.artwork_request))) {
                load(entry.getKey(), request[0], request[1]);
            }
        }
        pending.clear();
    }

    private void load(final ImageView view, String key, final String name) {
        ArtworkLoader.with(context).load(view, key, new ArtworkLoader.Callback() {
            @Override
            public void onArtworkLoaded(Bitmap art, Palette.Swatch swatch) {
                // ArtworkLoader has already put the art in the view.
            }

            @Override
            public void onArtworkFailed() {
                view.setImageDrawable(placeholder(name));
            }

            @Override
            public void onArtworkCleared() {
                // The placeholder set by show() stays until the load ends.
            }
        });
    }

    private Drawable placeholder(String name) {
        return ArtworkLoader.with(context).isLetterPlaceholderEnabled()
                ? ArtworkLoader.getLetterDrawable(name) : new ColorDrawable(PLAIN_PLACEHOLDER);
    }
}
