package us.syvitro.marine.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
 * Base of the browse screens' adapters: an optional header row, then one row per song of
 * {@link #items}. Adapter positions count the header, so with it the song at position p is
 * items.get(p - 1). Song rows report taps, long presses and their menu button to the
 * ItemChangeListener; the header's art, play and option views go to the screen's click listener.
 * The song playing now is marked in the accent colour, selected songs get a tinted background.
 */
public abstract class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    static final int TYPE_HEADER = 0;
    static final int TYPE_SONG = 1;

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
        this.playingId = PlaybackController.getAudioId();
    }

    /** Binds the header row. */
    protected abstract void bindHeader(HeaderHolder holder);

    public void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
        notifyDataSetChanged();
    }

    protected boolean hasHeader() {
        return hasHeader;
    }

    /** Gets the clicks on the header's art, play button and option button. */
    public void setOnClickListener(View.OnClickListener listener) {
        this.headerClickListener = listener;
    }

    /** The song at the adapter position. */
    public Song getItem(int position) {
        return items.get(position - (hasHeader ? 1 : 0));
    }

    /** The id of the song at the adapter position; NO_ID for the header. */
    @Override
    public long getItemId(int position) {
        return getItemViewType(position) == TYPE_HEADER ? RecyclerView.NO_ID : getItem(position).getId();
    }

    public List<Song> getSongs() {
        return items;
    }

    public int getSelectedCount() {
        int count = 0;
        for (Song song : items) {
            if (song.isSelected()) {
                count++;
            }
        }
        return count;
    }

    /** Removes the song row at the adapter position. */
    public void removeItem(int position) {
        items.remove(position - (hasHeader ? 1 : 0));
        notifyItemRemoved(position);
    }

    public void clear() {
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    /** Stops loading artwork while the list is dragged. */
    public void pauseLoading() {
        art.pause();
    }

    /** Loads the artwork of the rows bound while paused. */
    public void resumeLoading() {
        art.resume();
    }

    /** Reads the song playing now from the service and marks its rows. */
    public void updateNowPlaying(Context context) {
        playingId = PlaybackController.getAudioId();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size() + (hasHeader ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return hasHeader && position == 0 ? TYPE_HEADER : TYPE_SONG;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == TYPE_HEADER) {
            HeaderHolder holder = new HeaderHolder(inflater.inflate(R.layout.header_browse, parent, false));
            holder.art.setOnClickListener(headerClickListener);
            holder.play.setOnClickListener(headerClickListener);
            holder.option.setOnClickListener(headerClickListener);
            return holder;
        }
        final SongHolder holder = new SongHolder(inflater.inflate(R.layout.item_song, parent, false));
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    onRowClick(position);
                }
            }
        });
        holder.row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                return position != RecyclerView.NO_POSITION && onRowLongClick(position);
            }
        });
        holder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.showTrackMenu(v, getItem(position), position);
                }
            }
        });
        return holder;
    }

    /** A song row was tapped. */
    protected void onRowClick(int position) {
        listener.onItemClick(position);
    }

    /** A song row was long-pressed; returns whether that was handled. */
    protected boolean onRowLongClick(int position) {
        return listener.onItemLongClick(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderHolder) {
            bindHeader((HeaderHolder) holder);
        } else {
            bindSong((SongHolder) holder, position, getItem(position));
        }
    }

    /** Fills a song row. */
    protected void bindSong(SongHolder holder, int position, Song song) {
        // MediaStore's track number holds the disc number in its thousands
        int track = song.getTrack() % 1000;
        holder.number.setText(track > 0 ? String.valueOf(track) : "");
        holder.title.setText(song.getTitle());
        holder.subtitle.setText(song.getArtist());
        holder.duration.setText(FormatUtils.formatDuration(song.getDuration()));
        holder.title.setTextColor(song.getId() == playingId
                ? ThemeProvider.getInstance().getAccentColor() : holder.normalTitleColor);
        if (song.isSelected()) {
            int accent = ThemeProvider.getInstance().getAccentColor();
            holder.row.setBackgroundColor(Color.argb(0x40, Color.red(accent), Color.green(accent),
                    Color.blue(accent)));
        } else {
            holder.row.setBackground(holder.normalBackground);
        }
    }

    /** The header row. */
    protected static final class HeaderHolder extends RecyclerView.ViewHolder {
        final ImageView art;
        final TextView title;
        final TextView subtitle;
        final TextView count;
        final View play;
        final View option;

        HeaderHolder(View view) {
            super(view);
            art = (ImageView) view.findViewById(R.id.albumart);
            title = (TextView) view.findViewById(R.id.header_title);
            subtitle = (TextView) view.findViewById(R.id.header_subtitle);
            count = (TextView) view.findViewById(R.id.header_count);
            play = view.findViewById(R.id.play);
            option = view.findViewById(R.id.option);
        }
    }

    /** A song row, with the album section that AlbumAdapter shows above an album's first song. */
    protected static final class SongHolder extends RecyclerView.ViewHolder {
        final View albumSection;
        final ImageView albumArt;
        final TextView albumName;
        final TextView albumInfo;
        final View albumMenu;
        final View row;
        final TextView number;
        final TextView title;
        final TextView subtitle;
        final TextView duration;
        final View menu;
        final int normalTitleColor;
        final Drawable normalBackground;

        SongHolder(View view) {
            super(view);
            albumSection = view.findViewById(R.id.song_album_section);
            albumArt = (ImageView) view.findViewById(R.id.song_album_art);
            albumName = (TextView) view.findViewById(R.id.song_album_name);
            albumInfo = (TextView) view.findViewById(R.id.song_album_info);
            albumMenu = view.findViewById(R.id.song_album_menu);
            row = view.findViewById(R.id.song_row);
            number = (TextView) view.findViewById(R.id.song_number);
            title = (TextView) view.findViewById(R.id.song_title);
            subtitle = (TextView) view.findViewById(R.id.song_subtitle);
            duration = (TextView) view.findViewById(R.id.song_duration);
            menu = view.findViewById(R.id.song_menu);
            normalTitleColor = title.getCurrentTextColor();
            normalBackground = row.getBackground();
        }
    }
}
