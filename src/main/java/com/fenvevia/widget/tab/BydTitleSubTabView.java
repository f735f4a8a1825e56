package com.fenvevia.widget.tab;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;

/**
 * The scrolling row of sub-tabs in a BydTitleTab. Centre type 1 centres the tabs
 * (GRAVITY_CENTER); any other type lines them up from the start (GRAVITY_START).
 */
public class BydTitleSubTabView extends TabLayout {

    /**
     * Only TAB_CENTER_TYPE_CENTER is tested for, so this value and any unknown one both give
     * GRAVITY_START.
     */
    public static final int TAB_CENTER_TYPE_START = 0;
    public static final int TAB_CENTER_TYPE_CENTER = 1;

    public BydTitleSubTabView(Context context) {
        super(context);
    }

    public BydTitleSubTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BydTitleSubTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTabCenterType(int centerType) {
        // No field keeps centerType; only the TabLayout gravity records it.
        setTabGravity(centerType == TAB_CENTER_TYPE_CENTER ? GRAVITY_CENTER : GRAVITY_START);
    }
}
