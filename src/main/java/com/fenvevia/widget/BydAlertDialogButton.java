/*
 * BydAlertDialogButton is a BydButton that reports each new text to an optional listener. A null
 * text is passed to the listener as an empty string, and only one listener is held at a time.
 */
package com.fenvevia.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.TextView;

public class BydAlertDialogButton extends BydButton {

    private OnTextChangeListener mListener;


    public BydAlertDialogButton(Context context) {
        this(context, null);
    }

    public BydAlertDialogButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BydAlertDialogButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * TextView routes setText(CharSequence) through this overload, so plain setText calls reach
     * the listener too.
     */
    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        // During the superclass constructor the listener field is still null, so text set while
        // the view is being created is not reported.
        if (mListener != null) {
            if (text != null) {
                mListener.onTextChanged(this, text.toString());
            } else {
                mListener.onTextChanged(this, "");
            }
        }
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        this.mListener = listener;
    }

    public void removeOnTextChangeListener() {
        if (mListener != null) {
            mListener = null;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public interface OnTextChangeListener {
        void onTextChanged(BydAlertDialogButton button, String text);
    }
}
