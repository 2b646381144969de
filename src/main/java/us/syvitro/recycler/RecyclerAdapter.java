/*
 * Base RecyclerView adapter that keeps a replaceable item list and turns taps into listener
 * callbacks that carry the adapter position. Subclasses supply the view holders, and bindClicks
 * wires a holder's row and option button to the listener given at construction.
 */
package us.syvitro.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** RecyclerView adapter over a list that reports row taps and option-button taps by adapter position. */
public abstract class RecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);

        void onItemOptionClick(View view, int position);
    }

    public List<T> items;
    protected final OnItemClickListener listener;

    protected RecyclerAdapter(List<T> items, OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * Stores the caller's list reference and redraws every row; a list changed in place through
     * the public field needs its own notify call.
     */
    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void clear() {
        setItems(new ArrayList<T>());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Sends taps on the row to onItemClick and on optionButton to onItemOptionClick. */
    protected void bindClicks(final RecyclerView.ViewHolder holder, View optionButton) {
        holder.itemView.setOnClickListener(v -> {
            // The position is read when the tap happens, not when the row was bound, so a moved
            // row reports its current index; NO_POSITION, which comes up during a pending layout
            // or a removal, drops the tap.
            if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
        optionButton.setOnClickListener(v -> {
            if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onItemOptionClick(v, holder.getAdapterPosition());
            }
        });
    }
}
