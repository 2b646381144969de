package us.syvitro.loaders;

import android.content.Context;
import android.provider.MediaStore;

import java.util.List;

import us.syvitro.model.Song;
import us.syvitro.utils.AppPreferences;
import us.syvitro.utils.MediaStoreUtils;

/**
 * Songs ordered by artist, each artist's songs in the saved song order ("album_song_sort_order").
 * Artist id 0 takes every artist, another id only that artist.
 */
public class ArtistLoader extends CachingLoader<List<Song>> {

    private final long artistId;

    public ArtistLoader(Context context, long artistId) {
        super(context);
        this.artistId = artistId;
    }

    @Override
    public List<Song> loadInBackground() {
        Context context = getContext();
        return MediaStoreUtils.getSongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                artistId == 0 ? null : MediaStore.Audio.AudioColumns.ARTIST_ID + " = ?",
                artistId == 0 ? null : new String[]{String.valueOf(artistId)},
                MediaStore.Audio.AudioColumns.ARTIST_KEY + ", " + AppPreferences.getInstance(context)
                        .getString("album_song_sort_order", MediaStore.Audio.Media.DEFAULT_SORT_ORDER), true);
    }
}
