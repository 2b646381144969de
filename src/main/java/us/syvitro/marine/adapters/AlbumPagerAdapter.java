/*
 * Supplies ViewPager pages showing the artwork of each song in a private copy of the song list.
 * setSongs, movePage and removePage edit that copy and call notifyDataSetChanged. Each page is an
 * ImageView tagged with its Song, and getItemPosition looks that tag up by identity, so the pager
 * keeps, moves or drops existing pages instead of rebuilding them all. A GestureDetector per page
 * turns taps, double taps and mostly vertical flings into Listener calls.
 */
package us.syvitro.marine.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.liquidpro.R;
import us.syvitro.model.Song;
import us.syvitro.utils.AppPreferences;
import us.syvitro.utils.ArtworkKeys;

/**
 * ViewPager pages of the queue songs' artwork (album art, or the artist's image when the player
 * shows those). Pages report single and double taps and vertical swipes to the Listener.
 */
public class AlbumPagerAdapter extends PagerAdapter {

    /** Page gestures. */
    public interface Listener {
        /**
         * Each Listener result is returned from the detector callback, so it decides whether the
         * touch counts as handled.
         */
        boolean onSingleTap();

        boolean onDoubleTap();

        /** Vertical swipe: gesture slot 2 (top to bottom) or 3 (bottom to top). */
        boolean onGesture(int slot);
    }

    private final Context context;
    private final Listener listener;
    private final RowArt art;
    /**
     * A copy, so changes to the caller's list do not reach the pager until setSongs is called.
     */
    private List<Song> songs;

    public AlbumPagerAdapter(Context context, List<Song> songs, Listener listener) {
        this.context = context;
        this.listener = listener;
        this.art = new RowArt(context);
        this.songs = new ArrayList<>(songs);
    }

    public void setSongs(List<Song> songs) {
        this.songs = new ArrayList<>(songs);
        notifyDataSetChanged();
    }

    public void movePage(int from, int to) {
        // The target index applies after the removal: moving 0 to 2 on [A,B,C] gives [B,C,A].
        songs.add(to, songs.remove(from));
        notifyDataSetChanged();
    }

    public void removePage(int position) {
        songs.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Song song = songs.get(position);
        ImageView page = (ImageView) LayoutInflater.from(context).inflate(R.layout.page_album_art, container, false);
        page.setTag(song);
        // The artist-image preference is read when the page is built; pages that already exist
        // keep their artwork when it changes.
        art.show(page, AppPreferences.from(context).useArtistImagePlayingView()
                ? ArtworkKeys.forArtist(song.getArtistId(), song.getArtist()) : art.keyFor(song), song.getAlbum());
        // A fling has to travel at least twice the touch slop to count as a swipe.
        final int minSwipe = ViewConfiguration.get(context).getScaledTouchSlop() * 2;
        final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Without true on the down event, GestureDetector would see none of the events it
                // needs for taps and flings.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return listener.onSingleTap();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return listener.onDoubleTap();
            }

            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float vx, float vy) {
                float dy = up.getY() - down.getY();
                // Vertical only when the vertical travel beats the horizontal and reaches
                // minSwipe. Screen y grows downwards, so positive dy gives slot 2; e.g. slop 16
                // gives minSwipe 32, and dy 120 with dx 30 gives slot 2.
                return Math.abs(dy) > Math.abs(up.getX() - down.getX()) && Math.abs(dy) >= minSwipe
                        && listener.onGesture(dy > 0 ? 2 : 3);
            }
        });
        // The touch result is whatever the detector reports.
        page.setOnTouchListener((v, event) -> detector.onTouchEvent(event));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /** Keeps a page while its song is listed, at the song's new index. */
    @Override
    public int getItemPosition(Object object) {
        Object song = ((View) object).getTag();
        for (int i = 0; i < songs.size(); i++) {
            // Compares by reference, so two equal songs still map to their own pages, and a song
            // moved by movePage keeps its page.
            if (songs.get(i) == song) {
                return i;
            }
        }
        // A song that is no longer listed has its page destroyed.
        return POSITION_NONE;
    }
}
