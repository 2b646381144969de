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
 * ViewPager pages of the play queue's artwork, one per queue song in queue order: the album art,
 * or the artist's image when the player is set to show artist images. Each page reports a single
 * tap, a double tap and vertical swipes to the {@link Listener}; horizontal swipes are left to the
 * pager.
 */
public class AlbumPagerAdapter extends PagerAdapter {

    /** Gestures on a page. */
    public interface Listener {
        boolean onSingleTap();

        boolean onDoubleTap();

        /**
         * A vertical swipe: gesture slot 2 (from top to bottom) or 3 (from bottom to top).
         */
        boolean onGesture(int position);
    }

    private static final int SWIPE_DOWN = 2;
    private static final int SWIPE_UP = 3;

    private final Context context;
    private final Listener listener;
    private final RowArt art;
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
        String key = AppPreferences.from(context).useArtistImagePlayingView()
                ? ArtworkKeys.forArtist(song.getArtistId(), song.getArtist()) : art.keyFor(song);
        art.show(page, key, song.getAlbum());
        final GestureDetector detector = new GestureDetector(context, new PageGestures(context));
        page.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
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

    /** Keeps a page while its song is still listed, at the song's new index. */
    @Override
    public int getItemPosition(Object object) {
        Object song = ((View) object).getTag();
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i) == song) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    /** Tells the listener about taps and vertical swipes on a page. */
    private final class PageGestures extends GestureDetector.SimpleOnGestureListener {
        private final int minSwipeDistance;

        PageGestures(Context context) {
            minSwipeDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 2;
        }

        @Override
        public boolean onDown(MotionEvent e) {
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
        public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
            if (down == null) {
                return false;
            }
            float dx = up.getX() - down.getX();
            float dy = up.getY() - down.getY();
            if (Math.abs(dy) <= Math.abs(dx) || Math.abs(dy) < minSwipeDistance) {
                return false;
            }
            return listener.onGesture(dy > 0 ? SWIPE_DOWN : SWIPE_UP);
        }
    }
}
