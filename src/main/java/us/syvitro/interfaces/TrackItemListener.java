package us.syvitro.interfaces;

import android.view.View;

import us.syvitro.model.Song;

/** Row events TrackAdapter reports to the playlist screen. */
public interface TrackItemListener {

    /** A long press starts selecting rows at position; returns whether selection started. */
    boolean startSelection(int position);

    /** The row's menu button was pressed; view anchors the popup. */
    void showItemMenu(View view, Song song, int position);

    /** The row at position was swiped away. */
    void onItemDismissed(int position);
}
