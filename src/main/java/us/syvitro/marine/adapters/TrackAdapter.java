/*
 * Works on a private copy of the song list plus a parallel list of row ids, so each removal or
 * move changes both at the same index. Stable ids let the drag and swipe managers follow a row
 * even when one song appears twice. Rows are bound in a fixed order: the default background first,
 * then the listener, then the selection or drag tint. Swipes never remove a row themselves; the
 * listeners must do that through removeTrack. queueMode and playingId decide which title gets the
 * accent colour.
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
 * Song rows of the play queue and the playlist screen for advrecyclerview's drag and swipe
 * managers. Each gesture goes to every listener given: tap (Callbacks.onItemClick, onItemClicked,
 * ItemChangeListener.onItemClick), long press (onItemSelected, startSelection, onItemLongClick),
 * menu button (showItemMenu, showTrackMenu), swipe left (onAddToPlaylist, onItemDeleted), swipe
 * right (Callbacks.onItemRemoved, onItemSwiped, onItemDismissed), drop after a drag by the handle
 * (onItemMoved, list already reordered), row bound (onHeaderBound). A swiped row slides back
 * before its listeners run.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder>
        implements DraggableItemAdapter<TrackAdapter.TrackHolder>, SwipeableItemAdapter<TrackAdapter.TrackHolder> {

    /** Row events of the play queue. */
    public interface Callbacks {
        void onItemClick(View view);

        void onItemRemoved(int position);
    }

    /** Row events; a screen overrides those it handles. */
    public interface TrackAdapterListener {
        default void onItemClicked(View view) { }
        default void onItemSelected(int position) { }
        default void onAddToPlaylist(int position) { }
        default void onItemDeleted(int position) { }
        default void onItemSwiped(int position) { }
        default void onItemMoved(Song song, int fromPosition, int toPosition) { }
        default void onHeaderBound(View view) { }
    }

    private final Context context;
    private final RowArt art;
    private final ItemChangeListener changeListener;
    private final TrackItemListener itemListener;
    private Callbacks callbacks;
    /**
     * A no-op default, so every trackListener call can skip a null check; passing null to
     * setTrackListener removes that guarantee.
     */
    private TrackAdapterListener trackListener = new TrackAdapterListener() { };
    private List<Song> tracks;
    /** Stable row ids parallel to tracks (a song may be listed twice). */
    private final List<Long> rowIds = new ArrayList<>();
    /**
     * Never reset, so ids are not reused across setTracks calls: three songs get 0, 1 and 2, and a
     * later list of two gets 3 and 4.
     */
    private long nextRowId;
    /** In the queue the playing row is the one at the queue position, else rows of the playing song. */
    private boolean queueMode;
    /**
     * A snapshot refreshed by highlightNowPlaying; it is not used in queue mode.
     */
    private long playingId;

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
        // Stable ids must be turned on before any observer registers, which is why this happens in
        // the constructor.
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

    /** Makes this the play queue's adapter. */
    public void initialize() {
        // Nothing turns this off again, so an adapter stays in queue mode once this is called.
        queueMode = true;
    }

    public List<Song> getTracks() {
        return tracks;
    }

    public Song getTrack(int position) {
        return tracks.get(position);
    }

    /** Id of the row's song. */
    public long getTrackId(int position) {
        // The song's own id, not the row id that getItemId returns.
        return tracks.get(position).getId();
    }

    public void setTracks(List<Song> tracks) {
        // Copies the list, so later changes by the caller do not reach the adapter.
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
        // The row id goes too, so the two lists keep the same length and order.
        tracks.remove(position);
        rowIds.remove(position);
        notifyItemRemoved(position);
    }

    /** Moves song; does nothing when it is at toPosition already (after a drag). */
    public void moveTrack(Song song, int fromPosition, int toPosition) {
        // Compares by identity: after a drag, onMoveItem has already put this song at toPosition,
        // so nothing happens; from elsewhere the list is reordered and the move reported.
        if (tracks.get(toPosition) != song) {
            move(fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    private void move(int fromPosition, int toPosition) {
        // Removes, then inserts at the target index in the shortened list: moving 1 to 3 turns
        // [A,B,C,D] into [A,C,D,B].
        tracks.add(toPosition, tracks.remove(fromPosition));
        rowIds.add(toPosition, rowIds.remove(fromPosition));
    }

    /** The selected songs, in list order. */
    public List<Song> getSelectedTracks() {
        return ItemAdapter.selectedOf(tracks);
    }

    /** Number of selected songs. */
    public int getSelectedCount() {
        return getSelectedTracks().size();
    }

    public void selectAll() {
        setSelected(true);
    }

    public void clearSelection() {
        setSelected(false);
    }

    private void setSelected(boolean selected) {
        for (Song song : tracks) {
            song.setSelected(selected);
        }
        // Rebinds all rows so each one picks up the new tint from its Song's flag.
        notifyDataSetChanged();
    }

    public void pauseImageLoading() {
        art.pause();
    }

    public void resumeImageLoading() {
        art.resume();
    }

    /** Marks the playing row; visible rows change in place, so a drag goes on. */
    public void highlightNowPlaying(Context context, RecyclerView recyclerView) {
        playingId = PlaybackController.getAudioId();
        // Restyles only the views attached now; rows bound later call styleTitle in
        // onBindViewHolder. Skipping notifyDataSetChanged keeps a drag in progress alive.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (holder instanceof TrackHolder) {
                styleTitle((TrackHolder) holder, holder.getAdapterPosition());
            }
        }
    }

    private void styleTitle(TrackHolder row, int position) {
        // In queue mode the position decides, so only one copy of a song listed twice lights up;
        // elsewhere every row of that song does.
        boolean playing = queueMode ? position == PlaybackController.getQueuePosition()
                : row.song != null && row.song.getId() == playingId;
        // Resets to the inflated colour when not playing, so recycled rows lose an old highlight.
        row.title.setTextColor(playing ? ThemeProvider.getInstance().getAccentColor() : row.normalTitleColor);
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    @Override
    public long getItemId(int position) {
        // The row id, not the song id, so two rows of the same song stay distinct.
        return rowIds.get(position);
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackHolder h = new TrackHolder(LayoutInflater.from(context).inflate(R.layout.item_track, parent, false));
        h.container.setOnClickListener(v -> {
            int position = h.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // The listeners are called in this order, each only if it is present: callbacks,
                // trackListener, then changeListener.
                if (callbacks != null) {
                    callbacks.onItemClick(h.itemView);
                }
                trackListener.onItemClicked(h.itemView);
                if (changeListener != null) {
                    changeListener.onItemClick(position);
                }
            }
        });
        h.container.setOnLongClickListener(v -> {
            int position = h.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return false;
            }
            trackListener.onItemSelected(position);
            // The returned value decides whether the long press is consumed; itemListener takes
            // precedence over changeListener when both are set.
            return itemListener != null ? itemListener.startSelection(position) : changeListener.onItemLongClick(position);
        });
        h.menu.setOnClickListener(v -> {
            int position = h.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            if (itemListener != null) {
                // Exactly one menu listener is called, with itemListener preferred.
                itemListener.showItemMenu(v, tracks.get(position), position);
            } else {
                changeListener.showTrackMenu(v, tracks.get(position), position);
            }
        });
        return h;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        Song song = tracks.get(position);
        // Kept on the holder so styleTitle can compare song ids without the position.
        holder.song = song;
        holder.title.setText(song.getTitle());
        holder.artist.setText(song.getArtist());
        holder.duration.setText(FormatUtils.formatDuration(song.getDuration()));
        art.show(holder.art, art.keyFor(song), song.getAlbum());
        styleTitle(holder, position);
        // The default background is restored before onHeaderBound, so the listener can change it,
        // and the selection or drag tint below is applied last.
        holder.container.setBackgroundColor(holder.normalBackground);
        trackListener.onHeaderBound(holder.container);
        // The dragged row is tinted like a selected one while its drag-active flag is set.
        if (song.isSelected() || (holder.getDragStateFlags() & DraggableItemConstants.STATE_FLAG_IS_ACTIVE) != 0) {
            holder.container.setBackgroundColor(0x40FFFFFF & ThemeProvider.getInstance().getAccentColor());
        }
    }

    /** A drag starts only on the handle, the row's leftmost view. */
    @Override
    public boolean onCheckCanStartDrag(TrackHolder holder, int position, int x, int y) {
        // The x value is compared against the handle's right edge offset by the container's left:
        // with left 0 and right 48, x = 30 starts a drag and x = 60 does not.
        return x < holder.container.getLeft() + holder.dragHandle.getRight();
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(TrackHolder holder, int position) {
        // A null range places no limit, so the row can be dropped anywhere in the list.
        return null;
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return true;
    }

    /** Rebinds so the dragged row shows its drag state. */
    @Override
    public void onItemDragStarted(int position) {
        // Rebinds so onBindViewHolder reads the new drag flag and tints the row.
        notifyDataSetChanged();
    }

    /** The row was dropped elsewhere: reorders the list, then tells the listener. */
    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        move(fromPosition, toPosition);
        // After the move the dragged song sits at toPosition, which is why it is read from there.
        trackListener.onItemMoved(tracks.get(toPosition), fromPosition, toPosition);
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        // Rebinds to clear the drag tint now that the flag is no longer active.
        notifyDataSetChanged();
    }

    @Override
    public int onGetSwipeReactionType(TrackHolder holder, int position, int x, int y) {
        // A touch on the handle starts a drag instead of a swipe; anywhere else the row can be
        // swiped left or right.
        return onCheckCanStartDrag(holder, position, x, y) ? SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_BOTH_H
                : SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H;
    }

    @Override
    public void onSwipeItemStarted(TrackHolder holder, int position) {
        notifyDataSetChanged();
    }

    /** Accent colour behind a left swipe, primary colour behind a right swipe. */
    @Override
    public void onSetSwipeBackground(TrackHolder holder, int position, int type) {
        if (type == SwipeableItemConstants.DRAWABLE_SWIPE_LEFT_BACKGROUND) {
            holder.itemView.setBackgroundColor(ThemeProvider.getInstance().getAccentColor());
        } else if (type == SwipeableItemConstants.DRAWABLE_SWIPE_RIGHT_BACKGROUND) {
            holder.itemView.setBackgroundColor(ThemeProvider.getInstance().getPrimaryColor());
        } else {
            // Any other type clears the background that an earlier swipe colour left behind.
            holder.itemView.setBackground(null);
        }
    }

    @Override
    public SwipeResultAction onSwipeItem(TrackHolder holder, final int position, final int result) {
        // Results that are neither a left nor a right swipe, such as a cancelled one, fall back to
        // the default action.
        if (result != SwipeableItemConstants.RESULT_SWIPED_LEFT && result != SwipeableItemConstants.RESULT_SWIPED_RIGHT) {
            return new SwipeResultActionDefault();
        }
        // The row slides back into place and stays in the list; any removal is left to the
        // listeners.
        return new SwipeResultActionMoveToOrigin() {
            @Override
            protected void onSlideAnimationEnd() {
                if (result == SwipeableItemConstants.RESULT_SWIPED_LEFT) {
                    // A left swipe calls both of these, in this order, and nothing else.
                    trackListener.onAddToPlaylist(position);
                    trackListener.onItemDeleted(position);
                    return;
                }
                if (callbacks != null) {
                    callbacks.onItemRemoved(position);
                }
                trackListener.onItemSwiped(position);
                if (itemListener != null) {
                    itemListener.onItemDismissed(position);
                }
            }
        };
    }

    /** One song row. */
    public static final class TrackHolder extends AbstractDraggableSwipeableItemViewHolder {
        final View container;
        final View dragHandle;
        final ImageView art;
        final TextView title;
        final TextView artist;
        final TextView duration;
        final View menu;
        final int normalTitleColor;
        final int normalBackground;
        /**
         * Set on every bind; it stays null until the first bind, and styleTitle checks for that.
         */
        Song song;

        TrackHolder(View view) {
            super(view);
            container = view.findViewById(R.id.track_container);
            dragHandle = view.findViewById(R.id.track_drag_handle);
            art = view.findViewById(R.id.track_art);
            title = view.findViewById(R.id.track_title);
            artist = view.findViewById(R.id.track_artist);
            duration = view.findViewById(R.id.track_duration);
            menu = view.findViewById(R.id.optionbutton);
            normalTitleColor = title.getCurrentTextColor();
            // Requires track_container to have a plain colour background, or this cast fails.
            normalBackground = ((ColorDrawable) container.getBackground()).getColor();
        }

        @Override
        public View getSwipeableContainerView() {
            // Only the container slides during a swipe, showing the colour set in
            // onSetSwipeBackground behind it.
            return container;
        }
    }
}
