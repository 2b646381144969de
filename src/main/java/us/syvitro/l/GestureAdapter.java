package us.syvitro.l;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener that turns touches on a view into four gestures: a tap, a swipe up, a swipe left
 * and a swipe right. Subclasses override the gestures they handle; the base methods are no-op
 * hooks.
 */
public class GestureAdapter implements View.OnTouchListener {

    private final GestureDetector detector;
    private final int minFlingDistance;

    public GestureAdapter(Context context) {
        minFlingDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 2;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                if (down == null) {
                    return false;
                }
                float dx = up.getX() - down.getX();
                float dy = up.getY() - down.getY();
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (Math.abs(dx) < minFlingDistance) {
                        return false;
                    }
                    if (dx > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    return true;
                }
                if (dy < -minFlingDistance) {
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

    /** Hook: the view was tapped. */
    public void onTap() {
    }

    /** Hook: the view was swiped upwards. */
    public void onSwipeUp() {
    }

    /** Hook: the view was swiped from left to right. */
    public void onSwipeRight() {
    }

    /** Hook: the view was swiped from right to left. */
    public void onSwipeLeft() {
    }
}
