package us.syvitro.interfaces;

/** Row taps of a list adapter, by adapter position. */
public interface ItemClickListener {

    void onItemClick(int position);

    /** Returns whether the long click was consumed. */
    boolean onItemLongClick(int position);
}
