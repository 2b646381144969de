package us.syvitro.marine.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToOrigin;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.interfaces.ItemChangeListener;
import us.syvitro.interfaces.TrackItemListener;
import us.syvitro.liquidpro.R;
import us.syvitro.marine.helpers.PlaybackController;
import us.syvitro.model.Song;
import us.syvitro.utils.FormatUtils;
import us.syvitro.utils.ThemeProvider;

/**
 * Song rows of the play queue and of the playlist screen, for advrecyclerview's drag and swipe
 * managers (wrap it with both). Rows can be tapped, long-pressed, opened through their menu
 * button, dragged by their handle and swiped left or right; each gesture is reported to every
 * listener the screen gave:
 * <ul>
 * <li>tap: {@link Callbacks#onItemClick}, {@link TrackAdapterListener#onItemClicked},
 * {@link ItemChangeListener#onItemClick};</li>
 * <li>long press: {@link TrackAdapterListener#onItemSelected},
 * {@link TrackItemListener#startSelection}, {@link ItemChangeListener#onItemLongClick};</li>
 * <li>menu button: {@link TrackItemListener#showItemMenu},
 * {@link ItemChangeListener#showTrackMenu};</li>
 * <li>swipe left: {@link TrackAdapterListener#onAddToPlaylist} (the queue's left-swipe action),
 * {@link TrackAdapterListener#onItemDeleted};</li>
 * <li>swipe right: {@link Callbacks#onItemRemoved}, {@link TrackAdapterListener#onItemSwiped},
 * {@link TrackItemListener#onItemDismissed};</li>
 * <li>drag and drop: {@link TrackAdapterListener#onItemMoved} (the adapter's list is already
 * reordered; {@link #moveTrack} then leaves it as it is);</li>
 * <li>row bound: {@link TrackAdapterListener#onHeaderBound} with the row's view, to style it.</li>
 * </ul>
 * A swiped row slides back before its listeners run, so they may remove or move it. The row
 * playing now is marked in the accent colour: in the queue (after {@link #initialize()}) the row
 * at the service's queue position, elsewhere the rows of the song playing.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder>
        implements DraggableItemAdapter<TrackAdapter.TrackHolder>,
        SwipeableItemAdapter<TrackAdapter.TrackHolder> {

    /** Row events the play queue handles. */
    public interface Callbacks {
        /** The row (view) was tapped. */
        void onItemClick(View view);

        /** The row at position was swiped right. */
        void onItemRemoved(int position);
    }

    /** Row events; a screen overrides those it handles. */
    public interface TrackAdapterListener {
        /** The row (view) was tapped. */
        default void onItemClicked(View view) {
        }

        /** The row at position was long-pressed. */
        default void onItemSelected(int position) {
        }

        /** The row at position was swiped left. */
        default void onAddToPlaylist(int position) {
        }

        /** The row at position was swiped left. */
        default void onItemDeleted(int position) {
        }

        /** The row at position was swiped right. */
        default void onItemSwiped(int position) {
        }

        /** song was dragged from one position to another. */
        default void onItemMoved(Song song, int fromPosition, int toPosition) {
        }

        /** A row was bound; view is its content, to be styled by the screen. */
        default void onHeaderBound(View view) {
        }
    }

    private final Context context;
    private final RowArt art;
    private final ItemChangeListener changeListener;
    private final TrackItemListener itemListener;
    private Callbacks callbacks;
    private TrackAdapterListener trackListener;
    private List<Song> tracks;
    /** Stable row ids, parallel to tracks; a song may be in the list more than once. */
    private final List<Long> rowIds = new ArrayList<>();
    private long nextRowId;
    /** Whether the playing row is the one at the service's queue position. */
    private boolean queueMode;
    private long playingId;
    private final int rowBackground;

    public TrackAdapter(Context context, List<Song> tracks, ItemChangeListener listener) {
        this(context, tracks, listener, null);
    }

    public TrackAdapter(Context context, List<Song> tracks, TrackItemListener listener) {
        this(context, tracks, null, listener);
    }

    private TrackAdapter(Context context, List<Song> tracks, ItemChangeListener changeListener,
                         TrackItemListener itemListener) {
        this.context = context;
        this.art = new RowArt(context);
        this.changeListener = changeListener;
        this.itemListener = itemListener;
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        rowBackground = a.getColor(0, Color.TRANSPARENT);
        a.recycle();
        // the drag and swipe managers need stable ids
        setHasStableIds(true);
        setTracks(tracks);
        playingId = PlaybackController.getAudioId();
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setTrackListener(TrackAdapterListener listener) {
        this.trackListener = listener;
    }

    /** Makes this the play queue's adapter: the playing row is the one at the queue position. */
    public void initialize() {
        queueMode = true;
    }

    public List<Song> getTracks() {
        return tracks;
    }

    public Song getTrack(int position) {
        return tracks.get(position);
    }

    /** The id of the song the row plays, to tell whether it is playing already. */
    public long getPlayPosition(int position) {
        return tracks.get(position).getId();
    }

    public void setTracks(List<Song> tracks) {
        this.tracks = new ArrayList<>(tracks);
        rowIds.clear();
        for (int i = 0; i < tracks.size(); i++) {
            rowIds.add(nextRowId++);
        }
        notifyDataSetChanged();
    }

    public void clearTracks() {
        setTracks(new ArrayList<Song>());
    }

    public void removeTrack(int position) {
        tracks.remove(position);
        rowIds.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Moves song from one position to another. Does nothing when it is at toPosition already,
     * as after a drag, where the adapter has reordered its list itself.
     */
    public void moveTrack(Song song, int fromPosition, int toPosition) {
        if (fromPosition == toPosition || tracks.get(toPosition) == song) {
            return;
        }
        move(fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    private void move(int fromPosition, int toPosition) {
        tracks.add(toPosition, tracks.remove(fromPosition));
        rowIds.add(toPosition, rowIds.remove(fromPosition));
    }

    /** How many songs are selected. */
    public int getSelection() {
        int count = 0;
        for (Song song : tracks) {
            if (song.isSelected()) {
                count++;
            }
        }
        return count;
    }

    public void selectAll() {
        for (Song song : tracks) {
            song.setSelected(true);
        }
        notifyDataSetChanged();
    }

    public void clearSelection() {
        for (Song song : tracks) {
            song.setSelected(false);
        }
        notifyDataSetChanged();
    }

    /** Stops loading artwork while the list is dragged. */
    public void pauseImageLoading() {
        art.pause();
    }

    /** Loads the artwork of the rows bound while paused. */
    public void resumeImageLoading() {
        art.resume();
    }

    /**
     * Marks the row playing now, reading the playing song (or queue position) from the service.
     * Visible rows are updated in place, so a drag going on is not interrupted.
     */
    public void highlightNowPlaying(Context context, RecyclerView recyclerView) {
        playingId = PlaybackController.getAudioId();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (holder instanceof TrackHolder) {
                TrackHolder row = (TrackHolder) holder;
                styleTitle(row, isPlaying(row.getAdapterPosition(), row.song));
            }
        }
    }

    private boolean isPlaying(int position, Song song) {
        return queueMode ? position == PlaybackController.getQueuePosition() : song != null && song.getId() == playingId;
    }

    private void styleTitle(TrackHolder row, boolean playing) {
        if (playing) {
            row.title.setTextColor(ThemeProvider.getInstance().getAccentColor());
        } else {
            row.title.setTextColor(row.normalTitleColor);
        }
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    @Override
    public long getItemId(int position) {
        return rowIds.get(position);
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackHolder holder = new TrackHolder(
                LayoutInflater.from(context).inflate(R.layout.item_track, parent, false));
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                if (callbacks != null) {
                    callbacks.onItemClick(holder.itemView);
                }
                if (trackListener != null) {
                    trackListener.onItemClicked(holder.itemView);
                }
                if (changeListener != null) {
                    changeListener.onItemClick(position);
                }
            }
        });
        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return false;
                }
                boolean handled = false;
                if (trackListener != null) {
                    trackListener.onItemSelected(position);
                    handled = true;
                }
                if (itemListener != null) {
                    handled |= itemListener.startSelection(position);
                }
                if (changeListener != null) {
                    handled |= changeListener.onItemLongClick(position);
                }
                return handled;
            }
        });
        holder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                if (itemListener != null) {
                    itemListener.showItemMenu(v, tracks.get(position), position);
                }
                if (changeListener != null) {
                    changeListener.showTrackMenu(v, tracks.get(position), position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        Song song = tracks.get(position);
        holder.song = song;
        holder.title.setText(song.getTitle());
        holder.artist.setText(song.getArtist());
        holder.duration.setText(FormatUtils.formatDuration(song.getDuration()));
        art.show(holder.art, art.keyFor(song), song.getAlbum());
        styleTitle(holder, isPlaying(position, song));

        holder.container.setBackgroundColor(rowBackground);
        if (trackListener != null) {
            trackListener.onHeaderBound(holder.container);
        }
        boolean dragging = (holder.getDragStateFlags() & DraggableItemConstants.STATE_FLAG_IS_ACTIVE) != 0;
        if (song.isSelected() || dragging) {
            int accent = ThemeProvider.getInstance().getAccentColor();
            holder.container.setBackgroundColor(Color.argb(0x40, Color.red(accent), Color.green(accent),
                    Color.blue(accent)));
        }
    }

    // ---- drag and drop

    /** A drag starts only on the row's handle. */
    @Override
    public boolean onCheckCanStartDrag(TrackHolder holder, int position, int x, int y) {
        View handle = holder.dragHandle;
        int left = holder.container.getLeft() + handle.getLeft();
        int top = holder.container.getTop() + handle.getTop();
        return x >= left && x < left + handle.getWidth() && y >= top && y < top + handle.getHeight();
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(TrackHolder holder, int position) {
        // the whole list
        return null;
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return true;
    }

    @Override
    public void onItemDragStarted(int position) {
        // rebinds the rows so the dragged one shows its drag state
        notifyDataSetChanged();
    }

    /** Called once the row is dropped at another place: reorders the list and tells the listener. */
    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        move(fromPosition, toPosition);
        if (trackListener != null) {
            trackListener.onItemMoved(tracks.get(toPosition), fromPosition, toPosition);
        }
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        notifyDataSetChanged();
    }

    // ---- swipe

    @Override
    public int onGetSwipeReactionType(TrackHolder holder, int position, int x, int y) {
        return onCheckCanStartDrag(holder, position, x, y)
                ? SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_BOTH_H
                : SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H;
    }

    @Override
    public void onSwipeItemStarted(TrackHolder holder, int position) {
        // rebinds the rows so the swiped one is drawn in its swipe state
        notifyDataSetChanged();
    }

    /** Left swipes show the accent colour behind the row, right swipes the primary colour. */
    @Override
    public void onSetSwipeBackground(TrackHolder holder, int position, int type) {
        switch (type) {
            case SwipeableItemConstants.DRAWABLE_SWIPE_LEFT_BACKGROUND:
                holder.itemView.setBackgroundColor(ThemeProvider.getInstance().getAccentColor());
                break;
            case SwipeableItemConstants.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
                holder.itemView.setBackgroundColor(ThemeProvider.getInstance().getPrimaryColor());
                break;
            default:
                holder.itemView.setBackground(null);
                break;
        }
    }

    @Override
    public SwipeResultAction onSwipeItem(TrackHolder holder, final int position, int result) {
        switch (result) {
            case SwipeableItemConstants.RESULT_SWIPED_LEFT:
                return new SwipeResultActionMoveToOrigin() {
                    @Override
                    protected void onSlideAnimationEnd() {
                        if (trackListener != null) {
                            trackListener.onAddToPlaylist(position);
                            trackListener.onItemDeleted(position);
                        }
                    }
                };
            case SwipeableItemConstants.RESULT_SWIPED_RIGHT:
                return new SwipeResultActionMoveToOrigin() {
                    @Override
                    protected void onSlideAnimationEnd() {
                        if (callbacks != null) {
                            callbacks.onItemRemoved(position);
                        }
                        if (trackListener != null) {
                            trackListener.onItemSwiped(position);
                        }
                        if (itemListener != null) {
                            itemListener.onItemDismissed(position);
                        }
                    }
                };
            default:
                return new SwipeResultActionDefault();
        }
    }

    /** One song row. */
    public static final class TrackHolder extends AbstractDraggableSwipeableItemViewHolder {
        final View container;
        final View dragHandle;
        final ImageView art;
        final TextView title;
        final TextView artist;
        final TextView duration;
        final ImageButton menu;
        final int normalTitleColor;
        Song song;

        TrackHolder(View view) {
            super(view);
            container = view.findViewById(R.id.track_container);
            dragHandle = view.findViewById(R.id.track_drag_handle);
            art = (ImageView) view.findViewById(R.id.track_art);
            title = (TextView) view.findViewById(R.id.track_title);
            artist = (TextView) view.findViewById(R.id.track_artist);
            duration = (TextView) view.findViewById(R.id.track_duration);
            menu = (ImageButton) view.findViewById(R.id.track_menu);
            normalTitleColor = title.getCurrentTextColor();
        }

        @Override
        public View getSwipeableContainerView() {
            return container;
        }
    }
}
