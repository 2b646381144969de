/*
 * Popup menu handler for one search result that dispatches on the result's type and then on the
 * clicked item's id, which is a string resource id. Artists and albums are expanded into song id
 * arrays from MediaStoreUtils and passed to PlaybackController.play with a fixed pair of numbers
 * per action, while songs go through SearchActivity's static play helpers. Add to playlist opens
 * the matching dialog for each type.
 */
package us.syvitro.marine.activities;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import us.syvitro.model.Album;
import us.syvitro.model.ArtistQuery;
import us.syvitro.model.Song;
import us.syvitro.liquidpro.R;
import us.syvitro.utils.MediaStoreUtils;
import us.syvitro.marine.helpers.PlaybackController;
import us.syvitro.marine.helpers.PlaylistDialogUtils;

final class SearchMenuListener implements PopupMenu.OnMenuItemClickListener {
    final SearchActivity activity;
    final Object target;

    SearchMenuListener(SearchActivity searchActivity, Object target) {
        this.activity = searchActivity;
        this.target = target;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        long[] ids;
        // Checked in the order artist, album, song; a target of any other type does nothing and
        // returns false.
        if (this.target instanceof ArtistQuery) {
            long artistId = ((ArtistQuery) this.target).getId();
            switch (menuItem.getItemId()) {
                case R.string.play:
                    // If no song ids come back the action is skipped, but the click still counts
                    // as handled.
                    ids = MediaStoreUtils.getSongsForArtist(this.activity, artistId);
                    if (ids != null) {
                        PlaybackController.play(ids, 0, 0);
                    }
                    return true;
                // Shuffle passes 3, 0; play next and add to queue below pass the equal pairs 1, 1
                // and 2, 2, the same values the song branch hands to queueSong.
                case R.string.shuffle_all:
                    ids = MediaStoreUtils.getSongsForArtist(this.activity, artistId);
                    if (ids != null) {
                        PlaybackController.play(ids, 3, 0);
                    }
                    return true;
                case R.string.play_next:
                    ids = MediaStoreUtils.getSongsForArtist(this.activity, artistId);
                    if (ids != null) {
                        PlaybackController.play(ids, 1, 1);
                    }
                    return true;
                case R.string.add_to_queue:
                    ids = MediaStoreUtils.getSongsForArtist(this.activity, artistId);
                    if (ids != null) {
                        PlaybackController.play(ids, 2, 2);
                    }
                    return true;
                case R.string.add_to_playlist:
                    // Adding an artist to a playlist goes through its own dialog helper, which
                    // takes the artist id rather than a list of song ids.
                    PlaylistDialogUtils.addArtistToPlaylist(this.activity, artistId);
                    return true;
            }
        } else if (this.target instanceof Album) {
            // The album branch repeats the artist branch with album song ids and the album
            // playlist helper.
            long albumId = ((Album) this.target).getId();
            switch (menuItem.getItemId()) {
                case R.string.play:
                    ids = MediaStoreUtils.getSongsForAlbum(this.activity, albumId);
                    if (ids != null) {
                        PlaybackController.play(ids, 0, 0);
                    }
                    return true;
                case R.string.shuffle_all:
                    ids = MediaStoreUtils.getSongsForAlbum(this.activity, albumId);
                    if (ids != null) {
                        PlaybackController.play(ids, 3, 0);
                    }
                    return true;
                case R.string.play_next:
                    ids = MediaStoreUtils.getSongsForAlbum(this.activity, albumId);
                    if (ids != null) {
                        PlaybackController.play(ids, 1, 1);
                    }
                    return true;
                case R.string.add_to_queue:
                    ids = MediaStoreUtils.getSongsForAlbum(this.activity, albumId);
                    if (ids != null) {
                        PlaybackController.play(ids, 2, 2);
                    }
                    return true;
                case R.string.add_to_playlist:
                    PlaylistDialogUtils.addAlbumToPlaylist(this.activity, albumId);
                    return true;
            }
        } else if (this.target instanceof Song) {
            long songId = ((Song) this.target).getId();
            switch (menuItem.getItemId()) {
                case R.string.play:
                    SearchActivity.playSong(songId);
                    break;
                case R.string.play_next:
                    SearchActivity.queueSong(songId, 1, 1);
                    break;
                case R.string.add_to_queue:
                    SearchActivity.queueSong(songId, 2, 2);
                    break;
                case R.string.add_to_playlist:
                    PlaylistDialogUtils.show(this.activity, songId);
                    break;
            }
        }
        // Reached by song actions, unmatched ids and unknown target types.
        return false;
    }
}
