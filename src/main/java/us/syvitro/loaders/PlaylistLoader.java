package us.syvitro.loaders;

import android.content.Context;
import android.provider.MediaStore;

import java.util.List;

import us.syvitro.model.Song;
import us.syvitro.utils.AppPreferences;
import us.syvitro.utils.MediaStoreUtils;

/**
 * All songs ordered by playlist: playlist after playlist by name, each playlist's songs in the
 * saved playlist order ("playlist_song_sort_order"), a song only under its first playlist, then
 * the songs in no playlist.
 */
public class PlaylistLoader extends CachingLoader<List<Song>> {

    public PlaylistLoader(Context context) {
        super(context);
    }

    @Override
    public List<Song> loadInBackground() {
        Context context = getContext();
        return MediaStoreUtils.getSongsByGroup(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, 0,
                MediaStore.Audio.Playlists.NAME,
                AppPreferences.getInstance(context).getString("playlist_song_sort_order",
                        MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER), true);
    }
}
