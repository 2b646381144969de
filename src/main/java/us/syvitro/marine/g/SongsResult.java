package us.syvitro.marine.g;

import java.util.List;

import us.syvitro.model.Song;

/**
 * The service queue as songs, in queue order: one list for the artwork pager and an equal,
 * separate list for the queue rows (each view moves and removes entries in its own list).
 */
public class SongsResult {

    public final List<Song> songs;
    public final List<Song> queueItems;

    public SongsResult(List<Song> songs, List<Song> queueItems) {
        this.songs = songs;
        this.queueItems = queueItems;
    }
}
