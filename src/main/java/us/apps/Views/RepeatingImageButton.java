/*
 * Turns a long press on the image button into a stream of callbacks. performLongClick records the
 * start time, resets the count and posts a runnable that reports and then re-posts itself every
 * INTERVAL ms while the button stays pressed. Lifting the finger, a cancelled touch, or releasing
 * the centre or enter key removes the pending runnable and sends one final report with count -1.
 * startTime doubles as the flag for whether a run is active.
 */
package us.apps.Views;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * ImageButton that, once long-pressed, calls its RepeatListener every 260 ms while held with the
 * held time and a count from 0, and once more with count -1 on release. A short press is a click.
 */
public class RepeatingImageButton extends ImageButton {

    private static final long INTERVAL = 260;

    public interface RepeatListener {
        void onRepeat(long howlong, int repcnt);
    }

    private long startTime;
    private int repeatCount;
    private RepeatListener listener;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            doRepeat(false);
            if (isPressed()) {
                postDelayed(this, INTERVAL);
            }
        }
    };

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLongClickable(true);
    }

    public void setRepeatListener(RepeatListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performLongClick() {
        startTime = SystemClock.elapsedRealtime();
        repeatCount = 0;
        post(repeater);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            stopRepeating();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            stopRepeating();
        }
        return super.onKeyUp(keyCode, event);
    }

    private void stopRepeating() {
        removeCallbacks(repeater);
        // A plain click never reaches performLongClick, so startTime is still 0 and no -1 report
        // is sent; resetting it afterwards keeps a second release from reporting again.
        if (startTime != 0) {
            doRepeat(true);
            startTime = 0;
        }
    }

    private void doRepeat(boolean last) {
        if (listener != null) {
            // Ticks pass 0, 1, 2 and so on by post-increment, and the release passes -1. For
            // example, holding for about 600 ms gives counts 0, 1 and 2 at roughly 0, 260 and 520
            // ms, then -1.
            listener.onRepeat(SystemClock.elapsedRealtime() - startTime, last ? -1 : repeatCount++);
        }
    }
}
