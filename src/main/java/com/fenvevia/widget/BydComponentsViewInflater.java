/*
 * Extends the Material components inflater so that buttons it creates through createButton become
 * BydButton instances built from the same context and attributes.
 */
package com.fenvevia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.theme.MaterialComponentsViewInflater;

public class BydComponentsViewInflater extends MaterialComponentsViewInflater {

    @Override
    protected AppCompatButton createButton(Context context, AttributeSet attrs) {
        return new BydButton(context, attrs);
    }

    /**
     * Reads only the bydIsTmExtends boolean from the given attributes, treating an absent value as
     * false, and recycles the TypedArray before returning.
     */
    private boolean isBydStyleWidget(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {R.attr.bydIsTmExtends});
        boolean isBydStyle = a.getBoolean(0, false);
        a.recycle();
        return isBydStyle;
    }
}
