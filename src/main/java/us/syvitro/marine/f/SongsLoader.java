package us.syvitro.marine.f;

import android.content.Context;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.syvitro.loaders.CachingLoader;
import us.syvitro.marine.g.SongsResult;
import us.syvitro.marine.helpers.PlaybackController;
import us.syvitro.model.Song;
import us.syvitro.utils.MediaStoreUtils;

/**
 * The music service's queue as songs, in queue order (a song queued twice appears twice). Every
 * queued song is kept, blacklisted or not, so positions match the service's queue.
 */
public class SongsLoader extends CachingLoader<SongsResult> {

    /** Ids per query, under SQLite's limit of bound parameters. */
    private static final int CHUNK = 500;

    public SongsLoader(Context context) {
        super(context);
    }

    @Override
    public SongsResult loadInBackground() {
        long[] queue = PlaybackController.getQueue();
        Map<Long, Song> byId = new HashMap<>();
        for (int start = 0; start < queue.length; start += CHUNK) {
            int end = Math.min(queue.length, start + CHUNK);
            StringBuilder in = new StringBuilder();
            String[] args = new String[end - start];
            for (int i = start; i < end; i++) {
                in.append(i == start ? "?" : ",?");
                args[i - start] = String.valueOf(queue[i]);
            }
            for (Song s : MediaStoreUtils.getSongs(getContext(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Audio.Media._ID + " IN (" + in + ")", args, null, false)) {
                byId.put(s.getId(), s);
            }
        }
        List<Song> songs = new ArrayList<>(queue.length);
        for (long id : queue) {
            Song song = byId.get(id);
            if (song != null) {
                songs.add(song);
            }
        }
        return new SongsResult(songs, new ArrayList<>(songs));
    }
}
