/*
 * Adapter callback that forwards each queue-list event, with its position, song or view unchanged,
 * to the owning PlayQueueActivity; an add-to-playlist tap is routed to performPrimaryQueueAction.
 */
package us.syvitro.marine.activities;

import android.view.View;

import us.syvitro.model.Song;
import us.syvitro.marine.adapters.TrackAdapter;

final class PlayQueueTrackListener implements TrackAdapter.TrackAdapterListener {
    final PlayQueueActivity activity;

    PlayQueueTrackListener(PlayQueueActivity playQueueActivity) {
        this.activity = playQueueActivity;
    }

    @Override
    public final void onAddToPlaylist(int i) {
        this.activity.performPrimaryQueueAction(i);
    }

    @Override
    public final void onItemSelected(int i) {
        this.activity.selectQueueItem(i);
    }

    @Override
    public final void onHeaderBound(View view) {
        this.activity.applyHeaderBackground(view);
    }

    @Override
    public final void onItemMoved(Song song, int from, int to) {
        // Both the original and the new index are passed so the activity can reorder its queue.
        this.activity.moveQueueItem(song, from, to);
    }
}
