package us.syvitro.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Base RecyclerView adapter over a list of items that reports row taps and taps on a row's option
 * button to an {@link OnItemClickListener}, with the row's adapter position.
 */
public abstract class RecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Row events of a {@link RecyclerAdapter}. */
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

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void clear() {
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Sends taps on the holder's row to onItemClick and taps on optionButton (when given) to
     * onItemOptionClick.
     */
    protected void bindClicks(final RecyclerView.ViewHolder holder, View optionButton) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position);
                }
            }
        });
        if (optionButton != null) {
            optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onItemOptionClick(v, position);
                    }
                }
            });
        }
    }
}
