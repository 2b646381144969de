package us.syvitro.marine.adapters;

import android.content.Context;

import java.util.List;

import us.syvitro.interfaces.ItemChangeListener;
import us.syvitro.model.Song;
import us.syvitro.model.SongHeader;
import us.syvitro.utils.ArtworkKeys;

/**
 * Browse-tracks list: a header row for the album, artist, genre, playlist or folder (SongHeader),
 * then its songs. The header shows the album's art, the artist's image, or the first song's art.
 */
public class TrackAdapter2 extends ItemAdapter {

    private final SongHeader header;
    /** Id of what is listed; the header art uses album (type 2) and artist (type 3) ids. */
    private final long id;

    public TrackAdapter2(Context context, List<Song> songs, SongHeader header, long id, ItemChangeListener listener) {
        super(context, songs, listener);
        this.header = header;
        this.id = id;
    }

    @Override
    protected void bindHeader(HeaderHolder h) {
        h.title.setText(header.getTitle());
        h.subtitle.setText(header.getSubtitle());
        h.count.setText(header.getSongCountText());
        String key = header.getType() == 2 ? ArtworkKeys.forAlbum(0, id, null, null, null, null)
                : header.getType() == 3 ? ArtworkKeys.forArtist(id, header.getTitle())
                : items.isEmpty() ? null : art.keyFor(items.get(0));
        art.show(h.art, key, header.getTitle());
    }
}
