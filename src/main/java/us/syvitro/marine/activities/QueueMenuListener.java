/*
 * Popup menu handler for one play-queue row that captures the song and its queue position when the
 * menu is built. Item ids are string resource ids, so each case matches a menu entry added with
 * that string as its id; the song drives every action except remove, which uses the position.
 */
package us.syvitro.marine.activities;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import us.syvitro.model.Song;
import us.syvitro.liquidpro.R;
import us.syvitro.marine.helpers.PlaylistDialogUtils;

final class QueueMenuListener implements PopupMenu.OnMenuItemClickListener {
    final PlayQueueActivity activity;
    final Song song;
    final int position;

    QueueMenuListener(PlayQueueActivity playQueueActivity, Song song, int position) {
        this.activity = playQueueActivity;
        this.song = song;
        this.position = position;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.string.go_album:
                this.activity.goToAlbum(this.song);
                break;
            case R.string.share:
                this.activity.shareSong(this.song);
                break;
            case R.string.remove:
                this.activity.removeQueueItem(this.position);
                break;
            case R.string.add_to_playlist:
                PlaylistDialogUtils.show(this.activity, this.song.getId());
                break;
            case R.string.go_artist:
                this.activity.goToArtist(this.song);
                break;
            case R.string.delete:
                this.activity.deleteSong(this.song);
                break;
            // play is static on PlayQueueActivity and does not go through the captured activity.
            case R.string.play:
                PlayQueueActivity.playSong(this.song);
                break;
        }
        // Returns false even after running an action, so the popup reports the click as not
        // consumed.
        return false;
    }
}
