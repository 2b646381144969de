package us.syvitro.marine.adapters;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import us.syvitro.interfaces.ItemChangeListener;
import us.syvitro.interfaces.ItemClickListener;
import us.syvitro.interfaces.ItemSelectionListener;
import us.syvitro.liquidpro.R;
import us.syvitro.model.Album;
import us.syvitro.model.ArtistQuery;
import us.syvitro.model.Song;
import us.syvitro.utils.ArtworkKeys;

/**
 * Artist screen list: a header row for the artist (ArtistQuery), then the artist's songs album by
 * album; an album's first song carries its section (art, name, year, song count, menu button to
 * showAlbumMenu). Song taps go to the ItemClickListener, song menus to the ItemChangeListener.
 * When a scroll ends with another album on top, onItemPositionChanged gets its first row.
 */
public class AlbumAdapter extends ItemAdapter {

    private ArtistQuery query;
    private ItemClickListener itemClickListener;
    private ItemSelectionListener selectionListener;
    private int startPosition;
    private RecyclerView recyclerView;
    private int topAlbumPosition = -1;

    public AlbumAdapter(Context context, List<Song> songs, ArtistQuery query, ItemChangeListener listener) {
        super(context, songs, listener);
        this.query = query;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setItemSelectionListener(ItemSelectionListener listener) {
        this.selectionListener = listener;
    }

    /** List position the screen was opened from: the header art's transition name is "artist_art_" + it. */
    public void setStartPosition(int position) {
        this.startPosition = position;
    }

    public void setQuery(ArtistQuery query) {
        this.query = query;
        if (hasHeader()) {
            notifyItemChanged(0);
        }
    }

    /** The header's artist, or null without a header. */
    public ArtistQuery getHeader() {
        return hasHeader() ? query : null;
    }

    /** Also reports the album now on top when it changed. */
    @Override
    public void resumeLoading() {
        super.resumeLoading();
        if (recyclerView == null) {
            return;
        }
        int first = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION || getItemViewType(first) == TYPE_HEADER) {
            return;
        }
        while (!startsAlbum(first)) {
            first--;
        }
        if (first != topAlbumPosition) {
            topAlbumPosition = first;
            selectionListener.onItemPositionChanged(first);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    protected void onRowClick(int position) {
        itemClickListener.onItemClick(position);
    }

    @Override
    protected boolean onRowLongClick(int position) {
        return itemClickListener.onItemLongClick(position);
    }

    private boolean startsAlbum(int position) {
        int i = position - (hasHeader() ? 1 : 0);
        return i == 0 || items.get(i - 1).getAlbumId() != items.get(i).getAlbumId();
    }

    @Override
    protected void bindHeader(HeaderHolder h) {
        ViewCompat.setTransitionName(h.art, "artist_art_" + startPosition);
        h.title.setText(query.getName());
        h.subtitle.setText("");
        h.count.setText(songCount(query.getCount()));
        art.show(h.art, ArtworkKeys.forArtist(query.getId(), query.getName()), query.getName());
    }

    @Override
    protected void bindSong(SongHolder h, int position, Song song) {
        super.bindSong(h, position, song);
        boolean first = startsAlbum(position);
        h.albumSection.setVisibility(first ? View.VISIBLE : View.GONE);
        if (!first) {
            return;
        }
        int i = position - (hasHeader() ? 1 : 0);
        int count = 0;
        while (i + count < items.size() && items.get(i + count).getAlbumId() == song.getAlbumId()) {
            count++;
        }
        final Album album = new Album(song.getAlbumId(), song.getAlbum(), song.getArtist(),
                ArtworkKeys.forAlbum(0, song.getAlbumId(), null, null, null, null), count);
        h.albumName.setText(album.getName());
        h.albumInfo.setText(song.getYear() > 0 ? song.getYear() + " · " + songCount(count) : songCount(count));
        art.show(h.albumArt, art.keyFor(song), album.getName());
        h.albumMenu.setOnClickListener(v -> selectionListener.showAlbumMenu(v, album));
    }

    private String songCount(int count) {
        return count + " " + context.getString(count == 1 ? R.string.song : R.string.songs);
    }
}
