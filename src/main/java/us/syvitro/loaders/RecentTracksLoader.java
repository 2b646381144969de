/*
 * Lists every song newest first by date added; songs added in the same second fall back to
 * descending id, so their order repeats between loads.
 */
package us.syvitro.loaders;

import android.content.Context;
import android.provider.MediaStore;

import java.util.List;

import us.syvitro.model.Song;
import us.syvitro.utils.MediaStoreUtils;

/** All songs of the library, the newest added first. */
public class RecentTracksLoader extends CachingLoader<List<Song>> {

    public RecentTracksLoader(Context context) {
        super(context);
    }

    @Override
    public List<Song> loadInBackground() {
        return MediaStoreUtils.getSongs(getContext(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null,
                MediaStore.Audio.AudioColumns.DATE_ADDED + " DESC, " + MediaStore.Audio.Media._ID + " DESC", true);
    }
}
