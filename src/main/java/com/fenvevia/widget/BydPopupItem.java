/*
 * Holds one popup menu entry: an image and text fixed at construction, either of which may be
 * null, plus a checked flag that callers can toggle afterwards.
 */
package com.fenvevia.widget;

import android.graphics.drawable.Drawable;

/**
 * @Title:BydPopupItem
 * @Description:define the popmenu item class, which contains item icon and content
 */
public class BydPopupItem {
    //item image
    private final Drawable mImgDrawable;

    //item text
    private final String mItemContent;

    /**
     * Starts false and changes only through setChecked.
     */
    private boolean mIsChecked;
    public BydPopupItem(Drawable image){
        this(image , null);
    }
    /**
     * Text-only entry, so getItemImg returns null.
     */
    public BydPopupItem(String content){
        this(null , content);
    }
    public BydPopupItem(Drawable image, String content){
        mImgDrawable = image;
        mItemContent = content;
    }

    public Drawable getItemImg(){
        return mImgDrawable;
    }
    public String getItemContent(){
        return mItemContent;
    }

    public void setChecked(boolean checked) { mIsChecked = checked;  }

    public boolean isChecked() {return mIsChecked;}
}
