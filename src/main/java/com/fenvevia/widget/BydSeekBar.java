/*
 * A seek bar that takes its default style from the sysSeekBarSt theme attribute and, on each
 * setEnabled call, reloads its progress drawable from a fixed resource.
 */
package com.fenvevia.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

public class BydSeekBar extends AppCompatSeekBar {

    public BydSeekBar(Context context) {
        this(context, null);
    }

    public BydSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.sysSeekBarSt);
    }

    public BydSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A fresh drawable is loaded on every call, so any progress drawable set earlier is
        // replaced whether the bar is enabled or disabled.
        Drawable drawable = getContext().getDrawable(R.drawable.layers_pad_pvt_seekbar_bg);
        setProgressDrawable(drawable);
    }
}
