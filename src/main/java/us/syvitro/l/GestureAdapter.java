/*
 * Wraps a GestureDetector as a touch listener: onTouch forwards every event to it, and its
 * callbacks turn a single tap and qualifying flings into the overridable no-op hooks. A fling
 * counts as a swipe only when its travel reaches minSwipe, twice the system touch slop.
 */
package us.syvitro.l;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/** Touch listener turning touches into a tap and swipes up, left and right; override the hooks needed. */
public class GestureAdapter implements View.OnTouchListener {

    private final GestureDetector detector;

    public GestureAdapter(Context context) {
        final int minSwipe = ViewConfiguration.get(context).getScaledTouchSlop() * 2;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Consuming the down event makes onTouch return true for it, so the view keeps
                // delivering this gesture's later events that the tap and fling need.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float vx, float vy) {
                float dx = up.getX() - down.getX();
                float dy = up.getY() - down.getY();
                // Horizontal travel wins when it dominates. With minSwipe 32, dx -120 and dy 40 is
                // a swipe left. Otherwise only an upward travel (negative dy) of at least minSwipe
                // counts, and downward flings return false.
                if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) >= minSwipe) {
                    if (dx > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    return true;
                }
                if (dy <= -minSwipe) {
                    onSwipeUp();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    /** Hook: tap. */
    public void onTap() {
    }

    /** Hook: swipe up. */
    public void onSwipeUp() {
    }

    /** Hook: swipe from left to right. */
    public void onSwipeRight() {
    }

    /** Hook: swipe from right to left. */
    public void onSwipeLeft() {
    }
}
