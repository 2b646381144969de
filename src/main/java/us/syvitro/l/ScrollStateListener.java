/*
 * Collapses RecyclerView's scroll states into two: scrolling holds the last reported side, so
 * dragging to settling fires nothing, and starts and stops alternate, one stop each time the list
 * goes idle.
 */
package us.syvitro.l;

import android.support.v7.widget.RecyclerView;

/** RecyclerView scroll listener told when scrolling starts (leaves idle) and stops (idle again). */
public abstract class ScrollStateListener extends RecyclerView.OnScrollListener {

    private boolean scrolling;

    public abstract void onScrollStart();

    public abstract void onScrollStop();

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        boolean now = newState != RecyclerView.SCROLL_STATE_IDLE;
        if (now != scrolling) {
            scrolling = now;
            if (now) {
                onScrollStart();
            } else {
                onScrollStop();
            }
        }
    }
}
