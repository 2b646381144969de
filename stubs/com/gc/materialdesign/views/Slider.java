/*
 * Stand-in for the Slider of the third-party "materialdesign" library, which no repository serves.
 * It keeps the library's obfuscated member names that the app calls (a, b, c and the listener d
 * with c_) on top of the platform SeekBar.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A seek slider: a SeekBar whose range is set with {@link #a(int)}, whose value is set with
 * {@link #b(int)}, and which reports values the user drags to through {@link d#c_(int)}.
 */
public class Slider extends SeekBar {

    /** Told the value each time the user moves the slider. */
    public interface d {
        void c_(int value);
    }

    private d listener;

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && listener != null) {
                    listener.c_(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /** Sets the largest value (the track's duration). */
    public void a(int max) {
        setMax(max);
    }

    /** Sets the listener told about user moves. */
    public void a(d listener) {
        this.listener = listener;
    }

    /** Sets the current value without telling the listener. */
    public void b(int value) {
        setProgress(value);
    }

    /** Shows (View.VISIBLE) or hides (anything else) the thumb; the bar stays. */
    public void c(int visibility) {
        getThumb().mutate().setAlpha(visibility == VISIBLE ? 255 : 0);
        invalidate();
    }

    /** As in the library, the colour is the slider's own colour: it tints the bar and thumb. */
    @Override
    public void setBackgroundColor(int color) {
        ColorStateList tint = ColorStateList.valueOf(color);
        setProgressTintList(tint);
        setThumbTintList(tint);
    }
}
