package us.apps.Views;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * An ImageButton that, once long-pressed, keeps calling its {@link RepeatListener} while it is
 * held: with how long it has been held and a repeat count starting at 0, and a last time with
 * count -1 when it is released. A short press is an ordinary click.
 */
public class RepeatingImageButton extends ImageButton {

    /** Time between two repeats while the button is held, in ms. */
    private static final long INTERVAL = 260;

    /** Told about each repeat while the button is held. */
    public interface RepeatListener {
        /**
         * @param howlong ms since the long press began
         * @param repcnt 0, 1, 2, ... while held; -1 for the call on release
         */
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
        setFocusable(true);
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
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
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
        if (startTime != 0) {
            doRepeat(true);
            startTime = 0;
        }
    }

    private void doRepeat(boolean last) {
        long now = SystemClock.elapsedRealtime();
        if (listener != null) {
            listener.onRepeat(now - startTime, last ? -1 : repeatCount++);
        }
    }
}
