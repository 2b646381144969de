package us.syvitro.marine.data;

import java.util.List;

/**
 * What a search found. items: empty when nothing matched; otherwise a SongHeader at index 0
 * (title: the query; songCountText: the number of matching songs), then trackCount Songs, then the
 * matching Albums, ArtistQuerys and Playlists.
 */
public class SearchResult {

    public final List<Object> items;
    public final int trackCount;

    public SearchResult(List<Object> items, int trackCount) {
        this.items = items;
        this.trackCount = trackCount;
    }
}
