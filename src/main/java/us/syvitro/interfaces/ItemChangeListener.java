package us.syvitro.interfaces;

import android.view.View;

import us.syvitro.model.Song;

/** Song row events of a track list: taps and the row's menu button. */
public interface ItemChangeListener {

    /** The row's menu button was pressed; view anchors the popup. */
    void showTrackMenu(View view, Song song, int position);

    void onItemClick(int position);

    /** Returns whether the long click was consumed. */
    boolean onItemLongClick(int position);
}
