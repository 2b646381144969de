package us.syvitro.interfaces;

import android.view.View;

import us.syvitro.model.Album;

/** Album events of the artist screen's adapter. */
public interface ItemSelectionListener {

    /** The album's menu button was pressed; view anchors the popup. */
    void showAlbumMenu(View view, Album album);

    /** The album shown as current moved to the given adapter position. */
    void onItemPositionChanged(int position);
}
