/*
 * Holds one side-bar tab's text, icon and Lottie animation source, read once from layout
 * attributes at construction and exposed as public fields for the containing view to read.
 */
package com.fenvevia.widget.sidebar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.TintTypedArray;

import com.fenvevia.widget.R;

public class BydCommonTabItem extends View {
    public final CharSequence text;
    public final Drawable icon;
    /**
     * Unlike the other fields, this one is not final, so it can be replaced after inflation.
     */
    public String lottieString;
    public final int lottieRawResId;

    public BydCommonTabItem(Context context) {
        this(context, null);
    }

    public BydCommonTabItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.BydSideBarTabItem);
        text = a.getText(R.styleable.BydSideBarTabItem_android_text);
        icon = a.getDrawable(R.styleable.BydSideBarTabItem_android_icon);
        lottieString = a.getString(R.styleable.BydSideBarTabItem_byd_lottie_fileName);
        // Zero means no raw Lottie resource was given in the layout.
        lottieRawResId = a.getResourceId(R.styleable.BydSideBarTabItem_byd_lottie_rawRes, 0);
        // All reads happen before this, because the typed array must not be used after recycling.
        a.recycle();
    }
}
