/*
 * A side-bar tab declared in layouts; it reads the same attributes as its parent and adds no
 * behaviour of its own.
 */
package com.fenvevia.widget.sidebar;

import android.content.Context;
import android.util.AttributeSet;

public class BydSideBarTabItem extends BydCommonTabItem {

    public BydSideBarTabItem(Context context) {
        super(context);
    }

    public BydSideBarTabItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
