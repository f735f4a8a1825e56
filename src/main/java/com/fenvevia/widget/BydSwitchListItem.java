package com.fenvevia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.fenvevia.widget.utils.ViewUtil;

/**
 * This is a list item for {@link BydListView}, with a use of {@link BydSwitch} form it to
 * control whether the content should be on or off.
 */
public class BydSwitchListItem extends BydListItem {

    private View mRootView;
    /**
     * Initial values from XML only; after construction the live state is held by the switch.
     */
    private boolean mIsChecked;
    private boolean mIsEnabled;
    private BydSwitch mBydSwitch;
    private View mDefaultTextContentView;
    private View mDefaultTContentView;
    private final boolean mIsRightRudder;

    public BydSwitchListItem(Context context) {
        this(context, null);
    }

    public BydSwitchListItem(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.sysBydSwitchListItemSt);
    }

    public BydSwitchListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.Sys_BydListItem_Switch);
    }

    public BydSwitchListItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Attributes must be read before initValue, which applies them.
        readFromAttr(context, attrs, defStyleAttr);
        mIsRightRudder = ViewUtil.isRightRudder();
        initValue();
        // Must follow initValue, because the content views it adjusts are null until then.
        refreshViewLayoutDirection();
    }

    private void readFromAttr(Context context, AttributeSet attrs, int defStyleAttr) {
        // If an attribute is absent, checked defaults to false and enabled to true.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BydListItem, defStyleAttr, R.style.Sys_BydListItem);
        mIsChecked = a.getBoolean(R.styleable.BydListItem_android_checked, false);
        mIsEnabled = a.getBoolean(R.styleable.BydListItem_android_enabled, true);
        a.recycle();
    }

    private void initValue() {
        // Must be set before getBydSwitch, which returns null without it.
        mRootView = getRootView();
        mDefaultTextContentView = getDefaultTextContenView();
        mDefaultTContentView = getDefaultContenView();
        mBydSwitch = getBydSwitch();
        // The item is not attached yet, so a checked change here stops the track animation instead
        // of playing it.
        setChecked(mIsChecked);
        // Uses this class's override, so both the item and its switch receive the value.
        setEnabled(mIsEnabled);
    }

    @Override
    public void refreshViewLayoutDirection() {
        super.refreshViewLayoutDirection();
        // For RTL, text runs RTL and the other content LTR. For LTR with mIsRightRudder the two
        // are swapped. Otherwise the whole item is forced to LTR.
        if (ViewUtil.isLayoutRtl(this)) {
            if (mDefaultTextContentView != null) {
                mDefaultTextContentView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
            if (mDefaultTContentView != null) {
                mDefaultTContentView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        } else {
            if (mIsRightRudder) {
                if (mDefaultTextContentView != null) {
                    mDefaultTextContentView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                }
                if (mDefaultTContentView != null) {
                    mDefaultTContentView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                }
            } else {
                setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        }
    }

    @Override
    public int getBydListViewLayout() {
        return R.layout.byd_switch_list_item_layout;
    }

    /**
     * Obtains the {@link BydSwitch} of this item.
     *
     * @return The BydSwitch, or null if the root view is not set.
     */
    public BydSwitch getBydSwitch() {
        // Looked up on every call; returns null before initValue or when the layout has no
        // byd_switch.
        if (mRootView != null) {
            return mRootView.findViewById(R.id.byd_switch);
        }
        return null;
    }

    /**
     * Sets whether the switch is on or off.
     *
     * @param on The state, isChecked equals on.
     */
    public void setChecked(boolean on) {
        // Does nothing when there is no switch.
        if (mBydSwitch != null) {
            mBydSwitch.setChecked(on);
        }
    }

    /**
     * Returns the on/off state of the switch widget.
     *
     * @return True if it is switched on, false otherwise.
     */
    public boolean getChecked() {
        if (mBydSwitch != null) {
            return mBydSwitch.isChecked();
        }
        // Also false when there is no switch, so callers cannot tell that case from an unchecked
        // switch.
        return false;
    }

    /**
     * Registers a callback to be invoked when the checked state of the {@link BydSwitch} changes.
     *
     * @param onCheckedChangeListener The callback that will run.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        if (mBydSwitch != null) {
            mBydSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
        }
    }

    /**
     * Set the enabled state of this {@link BydSwitchListItem}, synchronized {@link BydSwitch}'s
     * enable status.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Changes the row as well as the switch, whereas setSingleSwitchEnabled leaves the row's
        // own state unchanged.
        super.setEnabled(enabled);
        if (mBydSwitch != null) {
            mBydSwitch.setEnabled(enabled);
        }
    }

    /**
     * Set the enabled state of this {@link BydSwitch}.
     *
     * @param enabled The state, enabled equals {@link BydSwitch#setEnabled(boolean)}.
     */
    public void setSingleSwitchEnabled(boolean enabled) {
        if (mBydSwitch != null) {
            mBydSwitch.setEnabled(enabled);
        }
    }
}
