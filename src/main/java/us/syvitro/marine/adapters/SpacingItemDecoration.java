/*
 * Sets only a top offset of space pixels, nothing on the left, right or bottom.
 */
package us.syvitro.marine.adapters;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** A fixed gap (px) above every row but the first. */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public SpacingItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Rows at position 0, and views with no adapter position (-1), get no gap.
        outRect.set(0, parent.getChildAdapterPosition(view) > 0 ? space : 0, 0, 0);
    }
}
