package us.syvitro.loaders;

import android.content.Context;
import android.provider.MediaStore;

import java.util.List;

import us.syvitro.model.Song;
import us.syvitro.utils.AppPreferences;
import us.syvitro.utils.MediaStoreUtils;

/**
 * Songs ordered by genre: genre after genre by name, each genre's songs in the saved song order
 * ("album_song_sort_order"), a song only under its first genre. Genre id 0 takes every genre and
 * then the songs without a genre; another id only that genre.
 */
public class GenreLoader extends CachingLoader<List<Song>> {

    private final long genreId;

    public GenreLoader(Context context, long genreId) {
        super(context);
        this.genreId = genreId;
    }

    @Override
    public List<Song> loadInBackground() {
        Context context = getContext();
        return MediaStoreUtils.getSongsByGroup(context, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, genreId,
                MediaStore.Audio.Genres.DEFAULT_SORT_ORDER,
                AppPreferences.getInstance(context).getString("album_song_sort_order",
                        MediaStore.Audio.Media.DEFAULT_SORT_ORDER), genreId == 0);
    }
}
