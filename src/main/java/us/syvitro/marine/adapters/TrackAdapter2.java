package us.syvitro.marine.adapters;

import android.content.Context;

import java.util.List;

import us.syvitro.interfaces.ItemChangeListener;
import us.syvitro.model.Song;
import us.syvitro.model.SongHeader;
import us.syvitro.utils.ArtworkKeys;

/**
 * The song list of the browse-tracks screen: a header row describing what is listed (an album,
 * artist, genre, playlist or folder, see {@link SongHeader}) followed by its songs. The header
 * shows the album's art for an album, the artist's image for an artist, else the first song's
 * album art.
 */
public class TrackAdapter2 extends ItemAdapter {

    private final SongHeader header;
    /** Id of the album, artist, genre or playlist listed; header art uses the album and artist ids. */
    private final long id;

    public TrackAdapter2(Context context, List<Song> songs, SongHeader header, long id,
                         ItemChangeListener listener) {
        super(context, songs, listener);
        this.header = header;
        this.id = id;
    }

    @Override
    protected void bindHeader(HeaderHolder holder) {
        holder.title.setText(header.getTitle());
        holder.subtitle.setText(header.getSubtitle());
        holder.count.setText(header.getSongCountText());
        String key;
        if (header.getType() == 2) {
            key = ArtworkKeys.forAlbum(0, id, header.getSubtitle(), header.getTitle(), null, null);
        } else if (header.getType() == 3) {
            key = ArtworkKeys.forArtist(id, header.getTitle());
        } else {
            key = items.isEmpty() ? null : art.keyFor(items.get(0));
        }
        art.show(holder.art, key, header.getTitle());
    }
}
