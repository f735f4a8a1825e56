/*
 * A list row layout that inflates a configurable child layout holding title, summary, info icon
 * and sub icon views. Attributes are read into fields first, then pushed through the public
 * setters. A touch listener on the inflated root view shows a press mask and fades it with
 * animators kept in a map keyed by view hashCode. The mask is shown on press only while the
 * sub-index icon is enabled. The constructor's order matters: the layout id and field values must
 * exist before inflation, and the map must exist before the first animator is registered.
 */
package com.fenvevia.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvevia.widget.utils.BydWidgetAnimatorUtil;
import com.fenvevia.widget.utils.ViewUtil;

import java.util.HashMap;

public class BydListItem extends RelativeLayout implements View.OnTouchListener {
    private final boolean mIsRightRudder;

    /**
     * Animators are keyed by view hashCode.
     */
    private final HashMap<Integer, ValueAnimator> mAnimatorHashMap;
    private Context mContext;
    private Drawable mInfoIconPressMask;
    private Drawable mPressMask;
    private boolean mIsEnabled;

    private View mRootView;
    private TextView mTitleTextView;
    private String mTitle;
    private TextView mSummaryTextView;
    private String mSummary;
    private ImageView mSubIcon;
    /**
     * Boxed, but always non-null after readFromAttr because getBoolean returns a primitive.
     */
    private Boolean mShowTitleInfoIcon;
    private BydImageView mTitleInfo;
    private Boolean mShowSubIndexIcon;
    /**
     * Layout resource id, defaulting to byd_list_item_layout when the attribute is absent.
     */
    private int mBydListViewLayout;

    /**
     * May be null if the inflated layout lacks these ids; callers reach both through the getters
     * below.
     */
    private View mDefaultTextContentView;
    private View mDefaultContentView;

    public BydListItem(Context context) {
        this(context, null);
    }

    public BydListItem(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.sysBydListItemSt);
    }

    public BydListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.Sys_BydListItem);
    }

    public BydListItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        // Runs before initValue because inflation uses mBydListViewLayout and the setters use the
        // stored title, summary and flags.
        readFromAttr(context, attrs, defStyleAttr);
        // Created before initValue, since addValueAnimator skips registration when the map is
        // null.
        mAnimatorHashMap = new HashMap<>();
        mIsRightRudder = ViewUtil.isRightRudder();
        initValue();
        refreshViewLayoutDirection();
    }

    private void readFromAttr(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BydListItem, defStyleAttr, R.style.Sys_BydListItem);

        mBydListViewLayout = ta.getResourceId(R.styleable.BydListItem_layout, R.layout.byd_list_item_layout);
        mShowSubIndexIcon = ta.getBoolean(R.styleable.BydListItem_bydShowSubIcon, false);
        mShowTitleInfoIcon = ta.getBoolean(R.styleable.BydListItem_bydShowTitleInfoIcon, false);
        mPressMask = ta.getDrawable(R.styleable.BydListItem_bydPressMask);
        mTitle = ta.getString(R.styleable.BydListItem_android_title);
        mSummary = ta.getString(R.styleable.BydListItem_android_summary);
        mIsEnabled = ta.getBoolean(R.styleable.BydListItem_android_enabled, true);

        ta.recycle();
    }

    private void initValue() {
        // Attaches to this. The layout must provide list_item_view, title, summary, info_icon and
        // sub_icon, because the setters called below use them without null checks.
        LayoutInflater.from(getContext()).inflate(getBydListViewLayout(), this, true);
        mRootView = findViewById(R.id.list_item_view);
        mTitleTextView = findViewById(R.id.title);
        mSummaryTextView = findViewById(R.id.summary);
        mTitleInfo = findViewById(R.id.info_icon);
        mSubIcon = findViewById(R.id.sub_icon);

        mDefaultTextContentView = findViewById(R.id.default_text_content);
        mDefaultContentView = findViewById(R.id.default_content);

        // The listener goes on the inflated root view, so onTouch receives that view as v.
        mRootView.setOnTouchListener(this);

        addValueAnimator(mRootView, mPressMask);

        /* set attribute */
        setTitle(mTitle);
        setSummary(mSummary);

        setShowTitleInfoIcon(mShowTitleInfoIcon);
        setShowSubIndexIcon(mShowSubIndexIcon);

        setEnabled(mIsEnabled);
    }

    /**
     * Stores the animator under v.hashCode(), so registering the same view again replaces its
     * earlier entry.
     */
    public void addValueAnimator(View v, Drawable drawable) {
        if (mAnimatorHashMap != null) {
            ValueAnimator valueAnimator = BydWidgetAnimatorUtil.getPressAlphaAnimator(v, drawable);
            mAnimatorHashMap.put(v.hashCode(), valueAnimator);
        }
    }

    public void setTitleInfoOnClickListener(View.OnClickListener l) {
        if (mTitleInfo != null) {
            mTitleInfo.setOnClickListener(l);
        }
    }

    public void setTitle(String title) {
        mTitle = title;
        mTitleTextView.setText(title);
        // A null title hides the view, while an empty string keeps it visible.
        mTitleTextView.setVisibility(title != null ? VISIBLE : GONE);
    }

    public void setSummary(String summary) {
        mSummary = summary;
        mSummaryTextView.setText(summary);
        mSummaryTextView.setVisibility(summary != null ? VISIBLE : GONE);
    }

    public void setShowTitleInfoIcon(boolean show) {
        mShowTitleInfoIcon = show;
        mTitleInfo.setVisibility(mShowTitleInfoIcon ? VISIBLE : GONE);
    }

    public void setShowSubIndexIcon(boolean show) {
        mShowSubIndexIcon = show;
        mSubIcon.setVisibility(mShowSubIndexIcon ? VISIBLE : GONE);
    }

    public void refreshViewLayoutDirection() {
        if (ViewUtil.isLayoutRtl(this)) {
            setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        } else {
            setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
    }

    public int getBydListViewLayout() {
        return mBydListViewLayout;
    }

    /**
     * Returns the inflated row view instead of the view hierarchy's top-level root.
     */
    @Override
    public View getRootView() {
        return mRootView;
    }

    public View getDefaultTextContenView() {
        return mDefaultTextContentView;
    }

    public View getDefaultContenView() {
        return mDefaultContentView;
    }

    /**
     * Propagates to the root and child views but does not call super, so this layout's own enabled
     * flag is unchanged.
     */
    @Override
    public void setEnabled(boolean enabled) {
        mRootView.setEnabled(enabled);

        if (mTitleInfo != null) {
            mTitleInfo.setEnabled(enabled);
        }

        if (mSubIcon != null) {
            mSubIcon.setEnabled(enabled);
        }

        if (mTitleTextView != null) {
            mTitleTextView.setEnabled(enabled);
        }

        if (mSummaryTextView != null) {
            mSummaryTextView.setEnabled(enabled);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ValueAnimator animator = null;
        // With the sub icon hidden, animator stays null for every action.
        if (mAnimatorHashMap != null && mShowSubIndexIcon) {
            animator = mAnimatorHashMap.get(v.hashCode());
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mAnimatorHashMap != null) {
                    // Every registered animator is ended, or when not ready the touched view's
                    // foreground is cleared, so a new press starts from no mask.
                    mAnimatorHashMap.forEach((integer, valueAnimator) -> {
                        if (!BydWidgetAnimatorUtil.isAnimatorReady(valueAnimator)) {
                            v.setForeground(null);
                        } else {
                            BydWidgetAnimatorUtil.endAnimator(valueAnimator);
                        }
                    });
                }
                if (mPressMask != null && v.getForeground() == null && mShowSubIndexIcon) {
                    v.setForeground(mPressMask);
                }
                break;
            case MotionEvent.ACTION_UP:
                BydWidgetAnimatorUtil.startAnimator(animator);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (!BydWidgetAnimatorUtil.isAnimatorReady(animator)) {
                    v.setForeground(null);
                } else {
                    BydWidgetAnimatorUtil.endAnimator(animator);
                }
                break;
        }
        // Returns this layout's onTouchEvent result for the event, not the result of v.
        return super.onTouchEvent(event);
    }
}
