package us.syvitro.l;

import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView scroll listener that reports only when scrolling starts (the list leaves the idle
 * state, by drag or fling) and when it stops (the list is idle again).
 */
public abstract class ScrollStateListener extends RecyclerView.OnScrollListener {

    private boolean scrolling;

    public abstract void onScrollStart();

    public abstract void onScrollStop();

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            if (scrolling) {
                scrolling = false;
                onScrollStop();
            }
        } else if (!scrolling) {
            scrolling = true;
            onScrollStart();
        }
    }
}
