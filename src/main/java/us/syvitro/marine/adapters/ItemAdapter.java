/*
 * Keeps the song list the screens pass in, not a copy, so removeItem edits the caller's list;
 * clear swaps in a fresh one. Every position-to-index step subtracts one when a header is shown.
 * Selection lives on each Song's own flag, so the selection methods only read and write those
 * flags. playingId is a snapshot that changes only when updateNowPlaying is called. Subclasses
 * bind the header and may override the row click, long-press and bind hooks.
 */
package us.syvitro.marine.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.interfaces.ItemChangeListener;
import us.syvitro.liquidpro.R;
import us.syvitro.marine.helpers.PlaybackController;
import us.syvitro.model.Song;
import us.syvitro.utils.FormatUtils;
import us.syvitro.utils.ThemeProvider;

/**
 * Base of the browse adapters: an optional header row, then one row per song of items (so with the
 * header the song at adapter position p is items.get(p - 1)). Song taps, long presses and menu
 * buttons go to the ItemChangeListener, the header's art, play and option views to the click
 * listener. The playing song is in the accent colour, selected songs are tinted.
 */
public abstract class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Song rows use view type 1, so position 0 maps to this type only while the header is on.
     */
    static final int TYPE_HEADER = 0;

    /**
     * Public and replaced by clear(), so code holding the old reference keeps the old list.
     */
    public List<Song> items;
    protected final Context context;
    protected final RowArt art;
    protected final ItemChangeListener listener;
    private boolean hasHeader;
    private View.OnClickListener headerClickListener;
    private long playingId;

    protected ItemAdapter(Context context, List<Song> items, ItemChangeListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.art = new RowArt(context);
        // Read once here; a song that starts later is marked only after updateNowPlaying.
        this.playingId = PlaybackController.getAudioId();
    }

    /**
     * Only called for the header row, never for song rows.
     */
    protected abstract void bindHeader(HeaderHolder holder);

    public void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
        // A full refresh is needed because toggling the header shifts every song row by one
        // position.
        notifyDataSetChanged();
    }

    protected boolean hasHeader() {
        return hasHeader;
    }

    /** Gets clicks on the header's art, play and option views. */
    public void setOnClickListener(View.OnClickListener listener) {
        this.headerClickListener = listener;
    }

    /** Song at the adapter position. */
    public Song getItem(int position) {
        // With the header, position 3 gives items.get(2); without it, items.get(3). Position 0
        // with a header gives items.get(-1), so callers pass song rows only.
        return items.get(position - (hasHeader ? 1 : 0));
    }

    /** Id of the song at the adapter position; NO_ID for the header. */
    @Override
    public long getItemId(int position) {
        // The header has no song, so it reports NO_ID instead of calling getItem.
        return getItemViewType(position) == TYPE_HEADER ? RecyclerView.NO_ID : getItem(position).getId();
    }

    public List<Song> getSongs() {
        return items;
    }

    /** The selected songs, in list order: what the selection mode's actions act on. */
    public List<Song> getSelectedSongs() {
        return selectedOf(items);
    }

    /** The songs of the list that are selected, in list order. */
    public static List<Song> selectedOf(List<Song> songs) {
        List<Song> selected = new ArrayList<>();
        // Reads each Song's own flag, so an empty list gives an empty result, never null.
        for (Song song : songs) {
            if (song.isSelected()) {
                selected.add(song);
            }
        }
        return selected;
    }

    public int getSelectedCount() {
        int count = 0;
        for (Song song : items) {
            count += song.isSelected() ? 1 : 0;
        }
        return count;
    }

    /** Removes the song row at the adapter position. */
    public void removeItem(int position) {
        // The list index drops the header offset but the notification keeps the adapter position:
        // with a header, position 1 removes items.get(0) and reports row 1 gone.
        items.remove(position - (hasHeader ? 1 : 0));
        notifyItemRemoved(position);
    }

    public void clear() {
        // Leaves the previous list object untouched.
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    /** Stops loading artwork while the list is dragged. */
    public void pauseLoading() {
        art.pause();
    }

    public void resumeLoading() {
        art.resume();
    }

    /** Marks the rows of the song playing now. */
    public void updateNowPlaying(Context context) {
        // Rebinds every row so bindSong compares each song against the new id.
        playingId = PlaybackController.getAudioId();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size() + (hasHeader ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return hasHeader && position == 0 ? TYPE_HEADER : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == TYPE_HEADER) {
            // The header listener is read when the holder is created, so a header made before a
            // later setOnClickListener keeps the old listener.
            HeaderHolder h = new HeaderHolder(inflater.inflate(R.layout.header_browse, parent, false));
            h.art.setOnClickListener(headerClickListener);
            h.play.setOnClickListener(headerClickListener);
            h.option.setOnClickListener(headerClickListener);
            return h;
        }
        final SongHolder h = new SongHolder(inflater.inflate(R.layout.item_song, parent, false));
        h.row.setOnClickListener(v -> {
            // The position is checked because a row whose removal is still animating has no
            // adapter position.
            if (h.getAdapterPosition() != RecyclerView.NO_POSITION) {
                onRowClick(h.getAdapterPosition());
            }
        });
        // Returns false for a row without a position, so that long press is not consumed.
        h.row.setOnLongClickListener(v ->
                h.getAdapterPosition() != RecyclerView.NO_POSITION && onRowLongClick(h.getAdapterPosition()));
        h.menu.setOnClickListener(v -> {
            int position = h.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // Passes the header-inclusive adapter position, not the list index.
                listener.showTrackMenu(v, getItem(position), position);
            }
        });
        return h;
    }

    /**
     * Hook for subclasses; by default the adapter position goes straight to the listener.
     */
    protected void onRowClick(int position) {
        listener.onItemClick(position);
    }

    protected boolean onRowLongClick(int position) {
        return listener.onItemLongClick(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderHolder) {
            bindHeader((HeaderHolder) holder);
        } else {
            // getItem applies the header offset, while bindSong still gets the adapter position.
            bindSong((SongHolder) holder, position, getItem(position));
        }
    }

    protected void bindSong(SongHolder h, int position, Song song) {
        h.title.setText(song.getTitle());
        h.subtitle.setText(song.getArtist());
        h.duration.setText(FormatUtils.formatDuration(song.getDuration()));
        art.show(h.art, art.keyFor(song), song.getAlbum());
        int accent = ThemeProvider.getInstance().getAccentColor();
        // Recycled rows get their inflated colour back; otherwise a row that once showed the
        // playing song would stay in the accent colour.
        h.title.setTextColor(song.getId() == playingId ? accent : h.normalTitleColor);
        // The mask keeps the accent's RGB and caps alpha at 0x40, so an opaque 0xFF2196F3 becomes
        // the faint 0x402196F3.
        h.row.setBackgroundColor(song.isSelected() ? 0x40FFFFFF & accent : h.normalBackground);
    }

    protected static final class HeaderHolder extends RecyclerView.ViewHolder {
        final ImageView art;
        final TextView title;
        final TextView subtitle;
        final TextView count;
        final View play;
        final View option;

        HeaderHolder(View view) {
            super(view);
            art = view.findViewById(R.id.albumart);
            title = view.findViewById(R.id.header_title);
            subtitle = view.findViewById(R.id.header_subtitle);
            count = view.findViewById(R.id.header_count);
            play = view.findViewById(R.id.play);
            option = view.findViewById(R.id.option);
        }
    }

    /** A song row (item_song: the album section over a track row without handle). */
    protected static final class SongHolder extends RecyclerView.ViewHolder {
        final View albumSection;
        final ImageView albumArt;
        final TextView albumName;
        final TextView albumInfo;
        final View albumMenu;
        final View row;
        final ImageView art;
        final TextView title;
        final TextView subtitle;
        final TextView duration;
        final View menu;
        final int normalTitleColor;
        final int normalBackground;

        SongHolder(View view) {
            super(view);
            albumSection = view.findViewById(R.id.song_album_section);
            albumArt = view.findViewById(R.id.song_album_art);
            albumName = view.findViewById(R.id.song_album_name);
            albumInfo = view.findViewById(R.id.song_album_info);
            albumMenu = view.findViewById(R.id.song_album_menu);
            // The song row reuses the track layout, so the drag handle is hidden here once per
            // holder.
            view.findViewById(R.id.track_drag_handle).setVisibility(View.GONE);
            row = view.findViewById(R.id.track_container);
            art = view.findViewById(R.id.track_art);
            title = view.findViewById(R.id.track_title);
            subtitle = view.findViewById(R.id.track_artist);
            duration = view.findViewById(R.id.track_duration);
            menu = view.findViewById(R.id.optionbutton);
            normalTitleColor = title.getCurrentTextColor();
            // Requires the layout to give track_container a plain colour background; any other
            // drawable fails this cast when the holder is created.
            normalBackground = ((ColorDrawable) row.getBackground()).getColor();
        }
    }
}
