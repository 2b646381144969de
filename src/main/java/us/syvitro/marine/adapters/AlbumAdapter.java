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
 * The artist screen's list: a header row for the artist ({@link ArtistQuery}: name and song
 * count, the artist's image), then the artist's songs album by album (the list arrives ordered
 * so). The first song of each album carries the album's section: its art, name, year and song
 * count, and a menu button reported to {@link ItemSelectionListener#showAlbumMenu}. Song taps and
 * long presses go to the {@link ItemClickListener}, song menu buttons to the ItemChangeListener.
 * When a scroll ends with another album at the top, its first row's position goes to
 * {@link ItemSelectionListener#onItemPositionChanged}.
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

    /**
     * The list position the screen was opened from. The header's art takes the transition name
     * "artist_art_" + position, so a shared-element transition from that row lands on it.
     */
    public void setStartPosition(int position) {
        this.startPosition = position;
    }

    public void setQuery(ArtistQuery query) {
        this.query = query;
        if (hasHeader()) {
            notifyItemChanged(0);
        }
    }

    /** The artist shown in the header, or null without a header. */
    public ArtistQuery getHeader() {
        return hasHeader() ? query : null;
    }

    /** Also reports the album now at the top of the list, once it changed. */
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
        int albumStart = first;
        while (!startsAlbum(albumStart)) {
            albumStart--;
        }
        if (albumStart != topAlbumPosition) {
            topAlbumPosition = albumStart;
            selectionListener.onItemPositionChanged(albumStart);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    @Override
    protected void onRowClick(int position) {
        itemClickListener.onItemClick(position);
    }

    @Override
    protected boolean onRowLongClick(int position) {
        return itemClickListener.onItemLongClick(position);
    }

    /** Whether the song row at the adapter position is the first of its album. */
    private boolean startsAlbum(int position) {
        int index = position - (hasHeader() ? 1 : 0);
        return index == 0 || items.get(index - 1).getAlbumId() != items.get(index).getAlbumId();
    }

    @Override
    protected void bindHeader(HeaderHolder holder) {
        ViewCompat.setTransitionName(holder.art, "artist_art_" + startPosition);
        holder.title.setText(query.getName());
        holder.subtitle.setText("");
        holder.count.setText(songCount(query.getCount()));
        art.show(holder.art, ArtworkKeys.forArtist(query.getId(), query.getName()), query.getName());
    }

    @Override
    protected void bindSong(SongHolder holder, int position, final Song song) {
        super.bindSong(holder, position, song);
        if (!startsAlbum(position)) {
            holder.albumSection.setVisibility(View.GONE);
            return;
        }
        int index = position - (hasHeader() ? 1 : 0);
        int count = 0;
        while (index + count < items.size() && items.get(index + count).getAlbumId() == song.getAlbumId()) {
            count++;
        }
        final Album album = new Album(song.getAlbumId(), song.getAlbum(), song.getArtist(),
                ArtworkKeys.forAlbum(0, song.getAlbumId(), song.getArtist(), song.getAlbum(), null, null),
                count);
        holder.albumSection.setVisibility(View.VISIBLE);
        holder.albumName.setText(album.getName());
        String info = songCount(count);
        holder.albumInfo.setText(song.getYear() > 0 ? song.getYear() + "  \u00b7  " + info : info);
        art.show(holder.albumArt, art.keyFor(song), album.getName());
        holder.albumMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectionListener.showAlbumMenu(v, album);
            }
        });
    }

    private String songCount(int count) {
        return count + " " + context.getString(count == 1 ? R.string.song : R.string.songs);
    }
}
