/*
 * Queries every row of the external audio table without a filter, ordered by the saved
 * "album_song_sort_order" or MediaStore's default song order when unset; CachingLoader keeps the
 * list for a restarted screen.
 */
package us.syvitro.loaders;

import android.content.Context;
import android.provider.MediaStore;

import java.util.List;

import us.syvitro.model.Song;
import us.syvitro.utils.AppPreferences;
import us.syvitro.utils.MediaStoreUtils;

/** All songs of the library in the saved song order ("album_song_sort_order"). */
public class AllTracksLoader extends CachingLoader<List<Song>> {

    public AllTracksLoader(Context context) {
        super(context);
    }

    @Override
    public List<Song> loadInBackground() {
        Context context = getContext();
        return MediaStoreUtils.getSongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null,
                AppPreferences.getInstance(context).getString("album_song_sort_order",
                        MediaStore.Audio.Media.DEFAULT_SORT_ORDER), true);
    }
}
