// Stand-in for the materialdesign library's Slider (not served anywhere), keeping its obfuscated names.
package com.gc.materialdesign.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.SeekBar;

/** Seek slider: a() sets the range and listener, b() the value, c() the thumb; user moves go to d.c_. */
public class Slider extends SeekBar {

    /** Told each value the user moves the slider to. */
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

    /** Sets the largest value. */
    public void a(int max) {
        setMax(max);
    }

    public void a(d listener) {
        this.listener = listener;
    }

    /** Sets the value without telling the listener. */
    public void b(int value) {
        setProgress(value);
    }

    /** Shows (View.VISIBLE) or hides the thumb. */
    public void c(int visibility) {
        getThumb().mutate().setAlpha(visibility == VISIBLE ? 255 : 0);
        invalidate();
    }

    /** As in the library, the colour is the slider's: it tints the bar and thumb. */
    @Override
    public void setBackgroundColor(int color) {
        setProgressTintList(ColorStateList.valueOf(color));
        setThumbTintList(ColorStateList.valueOf(color));
    }
}
