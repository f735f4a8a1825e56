/*
 * Builds a title bar with a scrolling title strip (BydTitleSubTabView) and up to three
 * BydImageView icon buttons, all inflated from byd_title_tab_layout. The style, read from XML or
 * set by setStyle, decides how many icons show. Every setIcon and setLottieAnimIcon overload
 * writes only into the icons that style exposes. Clicks, whether real taps or sent through
 * checkIcon, land in onClick, which records the checked position, plays that icon's animation and
 * informs the listener. When ViewUtil reports a right rudder, the bar is mirrored so the icons sit
 * on the other side, and this check runs again whenever the primary locale changes.
 */
package com.fenvevia.widget.tab;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fenvevia.widget.BydImageView;
import com.fenvevia.widget.R;
import com.fenvevia.widget.utils.UiKitLogUtil;
import com.fenvevia.widget.utils.ViewUtil;

import java.util.Locale;

/**
 * The view is the click listener for its own icons, so every icon tap goes through one handler.
 */
public class BydTitleTab extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "BydTitleTab";

    /**
     * These int styles are the values of the bydTitleTabSt attribute and of setStyle. Each value
     * equals the number of visible icons, so style 2 shows icons 0 and 1.
     */
    public static final int STYLE_DEFAULT = 0;
    public static final int STYLE_ONE_ICON = 1;
    public static final int STYLE_TWO_ICON = 2;
    public static final int STYLE_THREE_ICON = 3;
    /**
     * This marks that no icon is checked yet. It lies outside 0..2, so isIconChecked returns false
     * for every valid position until the first click.
     */
    private static final int INVALID_POSITION = -1;
    private Context mContext;
    //图标样式
    private int mStyle = STYLE_DEFAULT;
    /**
     * Holds the last icon index set by onClick. It starts as INVALID_POSITION and is not reset
     * when the style or the icons change.
     */
    private int mCheckedPosition = INVALID_POSITION;
    private OnCheckedChangeListener mOnCheckedChangeListener;
    private LinearLayout mIconContainer;
    public BydImageView mImageIcon_0, mImageIcon_1, mImageIcon_2;
    private BydTitleSubTabView mTitleScrollView;
    /**
     * Read once in the constructor and fixed for the view's life. Only a locale change re-runs the
     * direction logic.
     */
    private final boolean mIsRightRudder;
    private int mScreenType;
    /**
     * Holds the primary locale from construction or from the last change that was handled.
     * onConfigurationChanged compares against it so it can skip a refresh when other settings
     * change.
     */
    private Locale mLocale;
    /**
     * The centering mode from bydTitleTabCenterSt, with a default of 0. It is passed to the title
     * strip only on screens that are not expanded.
     */
    private int mCenterType;

    public enum Style {
        STYLE_DEFAULT,
        STYLE_ONE_ICON,
        STYLE_TWO_ICON,
        STYLE_THREE_ICON,

    }

    public BydTitleTab(Context context) {
        this(context, null);
    }

    public BydTitleTab(Context context, AttributeSet attrs) {
        // Uses the theme attribute sysBydTitleTabSt as the source of default styling.
        this(context, attrs, R.attr.sysBydTitleTabSt);
    }

    public BydTitleTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        // Captured before inflation so the first onConfigurationChanged has a locale to compare
        // against.
        mLocale = getResources().getConfiguration().getLocales().get(0);
        mIsRightRudder = ViewUtil.isRightRudder();
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.BydTitleTab, defStyleAttr, 0);
        mStyle = typedArray.getInt(R.styleable.BydTitleTab_bydTitleTabSt, STYLE_DEFAULT);
        mCenterType = typedArray.getInt(R.styleable.BydTitleTab_bydTitleTabCenterSt, 0);
        typedArray.recycle();
        // mScreenType and mIsRightRudder must be set before initBydTitleTab, because inflation
        // reads the screen type and the direction refresh reads the rudder flag.
        mScreenType = ViewUtil.getScreenType(context);
        initBydTitleTab();
    }

    private void initBydTitleTab(){
        // Inflation must run first, because the direction refresh and the click wiring both use
        // views it looks up.
        inflateBydTitleTabLayout();
        refreshViewLayoutDirection();
        setImageViewClickListener();
    }

    /**
     * Each icon forwards its click to onClick, which tells the icons apart by view id.
     */
    private void setImageViewClickListener() {
        if (null != mImageIcon_0){
            mImageIcon_0.setOnClickListener(this);
        }
        if (null != mImageIcon_1){
            mImageIcon_1.setOnClickListener(this);
        }
        if (null != mImageIcon_2){
            mImageIcon_2.setOnClickListener(this);
        }
    }

    private void inflateBydTitleTabLayout(){
        // The layout is inflated with this view as parent, so its views become children of this
        // LinearLayout and root is this view itself.
        View root = LayoutInflater.from(mContext).inflate(R.layout.byd_title_tab_layout, this);
        mTitleScrollView = root.findViewById(R.id.bydTitleScrollView);
        mIconContainer = root.findViewById(R.id.iconContainer);
        mImageIcon_0 = root.findViewById(R.id.imageIcon_0);
        // Each icon stores its index as a tag keyed by its own id. checkIcon later reads it back
        // with getTag(child id) to find the icon for a position.
        mImageIcon_0.setTag(R.id.imageIcon_0,0);
        mImageIcon_1 = root.findViewById(R.id.imageIcon_1);
        mImageIcon_1.setTag(R.id.imageIcon_1,1);
        mImageIcon_2 = root.findViewById(R.id.imageIcon_2);
        mImageIcon_2.setTag(R.id.imageIcon_2,2);
        // On expanded screens the icons are made focusable, in touch mode too. Otherwise the
        // center type goes to the title strip, so expanded screens never receive it.
        if (ViewUtil.isExpandedScreen(mScreenType)){
            mImageIcon_0.setFocusable(true);
            mImageIcon_0.setFocusableInTouchMode(true);
            mImageIcon_1.setFocusable(true);
            mImageIcon_1.setFocusableInTouchMode(true);
            mImageIcon_2.setFocusable(true);
            mImageIcon_2.setFocusableInTouchMode(true);
        }else {
            mTitleScrollView.setTabCenterType(mCenterType);
        }

        // Applies the visibility for the XML style once the icons exist.
        refreshIconState();
    }

    private void refreshViewLayoutDirection() {
        UiKitLogUtil.d(TAG,"refreshViewLayoutDirection:  mIsRightRudder = " + mIsRightRudder
                + ",  isLayoutRtl = " + ViewUtil.isLayoutRtl(this));
        // There are three outcomes. With no right rudder the bar is forced to LTR. With a right
        // rudder and an LTR locale, the bar is flipped to RTL. With a right rudder and an RTL
        // locale, nothing changes and the inherited direction stays.
        if (!mIsRightRudder){
            //如果不是右舵，则将LayoutDirection设置到默认值，此时不对图片数据翻转
            setLayoutDirection(LAYOUT_DIRECTION_LTR);
        }else {
            //如果系统语言不是从右往左渲染，需要将Title布局渲染方式定为从右往左，这时整个布局翻转，并将数据显示方式定为从左往右，这样图片文字等正常显示，避免翻转
            if ( !ViewUtil.isLayoutRtl(this)){
                setLayoutDirection(LAYOUT_DIRECTION_RTL);
                // Flipping the whole bar moves the icon container to the other side. Setting the
                // strip back to LTR keeps the titles in reading order inside it.
                mTitleScrollView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                // Tab gravity is forced to LEFT unless the sub-tab is already centred.
                if (mTitleScrollView.getTabGravity() != BydTitleSubTabView.GRAVITY_CENTER){
                    mTitleScrollView.setTabGravity(Gravity.LEFT);
                }
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the primary locale is checked, so a change limited to a secondary locale triggers
        // no refresh.
        Locale refreshedLocale = newConfig.getLocales().get(0);
        UiKitLogUtil.d(TAG,"onConfigurationChanged:  locale = " + refreshedLocale);
        //屏蔽非必要的刷新，提高性能
        if (!refreshedLocale.equals(mLocale)){
            mLocale = refreshedLocale;
            refreshViewLayoutDirection();
        }
    }

    private void refreshIconState(){
        //图标栏不显示滚动条
        if (null != mTitleScrollView){
            mTitleScrollView.setHorizontalScrollBarEnabled(false);
        }
        UiKitLogUtil.d(TAG,"refreshIconState:  mStyle = "+mStyle);
        // Any style outside 1..3 falls through to default and hides all icons. With style 1 only
        // icon 0 stays visible. Hidden icons are GONE, so they take no space in the container.
        switch (mStyle){
            case STYLE_ONE_ICON:
                mImageIcon_0.setVisibility(VISIBLE);
                mImageIcon_1.setVisibility(GONE);
                mImageIcon_2.setVisibility(GONE);
                break;

            case STYLE_TWO_ICON:
                mImageIcon_0.setVisibility(VISIBLE);
                mImageIcon_1.setVisibility(VISIBLE);
                mImageIcon_2.setVisibility(GONE);
                break;

            case STYLE_THREE_ICON:
                mImageIcon_0.setVisibility(VISIBLE);
                mImageIcon_1.setVisibility(VISIBLE);
                mImageIcon_2.setVisibility(VISIBLE);
                break;
            case STYLE_DEFAULT:
            default:
                mImageIcon_0.setVisibility(GONE);
                mImageIcon_1.setVisibility(GONE);
                mImageIcon_2.setVisibility(GONE);
        }
    }

    private FrameLayout createRootContainer() {
        FrameLayout container = new FrameLayout(getContext());
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        return container;
    }

    public BydTitleSubTabView getTitleScrollView(){
        return mTitleScrollView;
    }



    /**
     * 在UI线程中执行
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        // Icons are matched by view id here, not by their position tags. checkIcon's performClick
        // reaches this same path.
        int id = view.getId();
        if (id == R.id.imageIcon_0) {
            mCheckedPosition = 0;
            mImageIcon_0.playAnimation();

        } else if (id == R.id.imageIcon_1) {
            mCheckedPosition = 1;
            mImageIcon_1.playAnimation();

        } else if (id == R.id.imageIcon_2) {
            mCheckedPosition = 2;
            mImageIcon_2.playAnimation();
        }

        // The listener fires on every click, including a repeat click on the icon that is already
        // checked, since no earlier value is compared.
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(mCheckedPosition);
        }
    }

    /**
     * checked选中的监听
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.mOnCheckedChangeListener = onCheckedChangeListener;
    }


    /**
     * 选中指定的键
     *
     * @param position
     */
    public void checkIcon(int position) {
        UiKitLogUtil.d(TAG,"checkIcon("+position+")");
        // An invalid position is logged and ignored, and nothing is clicked.
        if (!postionIsValid(position)){
            UiKitLogUtil.e(TAG, "Invalid value of position: " + position);
            return;
        }
        // In STYLE_DEFAULT nothing is clicked even for a valid position, so the checked position
        // and the listener stay untouched.
        if (mStyle != STYLE_DEFAULT && mIconContainer != null) {
            int childCount = mIconContainer.getChildCount();
            for (int i = 0; i < childCount; i++) {
                int type = mIconContainer.getChildAt(i).getId();
                // Reads the index tag stored under the child's own id during inflation. For
                // example, checkIcon(1) finds imageIcon_1 and calls performClick on it, which runs
                // onClick the same way a tap would.
                int childPosition = (Integer) mIconContainer.getChildAt(i).getTag(type);
                if (childPosition == position) {
                    mIconContainer.getChildAt(i).performClick();
                }
            }
        }
    }

    /**
     * 键是否选中
     *
     * @param position
     */
    public boolean isIconChecked(int position) {
        if (!postionIsValid(position)){
            UiKitLogUtil.e(TAG, "Invalid value of position: " + position);
            return false;
        }
        // The result reflects only the last click. Setting icons or the style does not change it.
        return mCheckedPosition == position;
    }

    /**
     * Fills icons from the front, up to the number the style shows, and ignores extra ids. For
     * example, STYLE_TWO_ICON with three ids sets icons 0 and 1 and drops the third, while a
     * single id sets only icon 0 in any icon style. STYLE_DEFAULT ignores every id.
     */
    public void setIcon(int... ids) {
        int iconsNum = ids.length;
        if (iconsNum == 0) return;
        if (iconsNum == 1) {
            if (mStyle == STYLE_ONE_ICON || mStyle == STYLE_TWO_ICON || mStyle == STYLE_THREE_ICON) {
                mImageIcon_0.setNormalIcon(ids[0]);
            }
        }
        if (iconsNum == 2) {
            if (mStyle == STYLE_ONE_ICON) {
                mImageIcon_0.setNormalIcon(ids[0]);
            } else if (mStyle == STYLE_TWO_ICON || mStyle == STYLE_THREE_ICON) {
                mImageIcon_0.setNormalIcon(ids[0]);
                mImageIcon_1.setNormalIcon(ids[1]);
            }
        }
        if (iconsNum >= 3) {
            if (mStyle == STYLE_ONE_ICON) {
                mImageIcon_0.setNormalIcon(ids[0]);
            } else if (mStyle == STYLE_TWO_ICON) {
                mImageIcon_0.setNormalIcon(ids[0]);
                mImageIcon_1.setNormalIcon(ids[1]);
            } else if (mStyle == STYLE_THREE_ICON) {
                mImageIcon_0.setNormalIcon(ids[0]);
                mImageIcon_1.setNormalIcon(ids[1]);
                mImageIcon_2.setNormalIcon(ids[2]);
            }
        }
    }

    /**
     * Uses the same front-filling mapping as the id overload, but assigns each image with
     * setImageDrawable instead of setNormalIcon.
     */
    public void setIcon(Drawable... drawables) {
        int iconsNum = drawables.length;
        if (iconsNum == 0) return;
        if (iconsNum == 1) {
            if (mStyle == STYLE_ONE_ICON || mStyle == STYLE_TWO_ICON || mStyle == STYLE_THREE_ICON) {
                mImageIcon_0.setImageDrawable(drawables[0]);
            }
        }
        if (iconsNum == 2) {
            if (mStyle == STYLE_ONE_ICON) {
                mImageIcon_0.setImageDrawable(drawables[0]);
            } else if (mStyle == STYLE_TWO_ICON || mStyle == STYLE_THREE_ICON) {
                mImageIcon_0.setImageDrawable(drawables[0]);
                mImageIcon_1.setImageDrawable(drawables[1]);
            }
        }
        if (iconsNum >= 3) {
            if (mStyle == STYLE_ONE_ICON) {
                mImageIcon_0.setImageDrawable(drawables[0]);
            } else if (mStyle == STYLE_TWO_ICON) {
                mImageIcon_0.setImageDrawable(drawables[0]);
                mImageIcon_1.setImageDrawable(drawables[1]);
            } else if (mStyle == STYLE_THREE_ICON) {
                mImageIcon_0.setImageDrawable(drawables[0]);
                mImageIcon_1.setImageDrawable(drawables[1]);
                mImageIcon_2.setImageDrawable(drawables[2]);
            }
        }
    }

    /**
     * Sets one slot, and only if the current style shows it. The position range is checked first.
     * A slot beyond the style, such as position 2 in STYLE_TWO_ICON, is logged and skipped.
     */
    public void setIcon(Drawable drawable, int position) {
        if (!postionIsValid(position)){
            UiKitLogUtil.e(TAG, "Invalid value of position: " + position);
            return;
        }
        if (position == 0) {
            if (mStyle == STYLE_DEFAULT) {
                UiKitLogUtil.d(TAG,"no position of "+position+" for STYLE_DEFAULT");
            } else if (mStyle == STYLE_ONE_ICON || mStyle == STYLE_TWO_ICON || mStyle == STYLE_THREE_ICON) {
                mImageIcon_0.setNormalIcon(drawable);
            }
        }
        if (position == 1) {
            if (mStyle == STYLE_DEFAULT || mStyle == STYLE_ONE_ICON) {
                UiKitLogUtil.d(TAG,"no position of "+position+" for STYLE_DEFAULT or STYLE_ONE_ICON");
            } else if (mStyle == STYLE_TWO_ICON || mStyle == STYLE_THREE_ICON) {
                mImageIcon_1.setNormalIcon(drawable);
            }
        }
        if (position == 2) {
            if (mStyle == STYLE_DEFAULT || mStyle == STYLE_ONE_ICON || mStyle == STYLE_TWO_ICON) {
                UiKitLogUtil.d(TAG,"no position of "+position+" for STYLE_DEFAULT or STYLE_ONE_ICON or STYLE_TWO_ICON");
            } else if (mStyle == STYLE_THREE_ICON) {
                mImageIcon_2.setNormalIcon(drawable);
            }
        }
    }

    /**
     * Follows the same slot rules as the Drawable version, taking a resource id instead.
     */
    public void setIcon(int id, int position) {
        if (!postionIsValid(position)){
            UiKitLogUtil.e(TAG, "Invalid value of position: " + position);
            return;
        }
        if(position == 0) {
            if (mStyle == STYLE_DEFAULT) {
                UiKitLogUtil.d(TAG,"no position of "+position+" for STYLE_DEFAULT");
            } else if (mStyle == STYLE_ONE_ICON || mStyle == STYLE_TWO_ICON || mStyle == STYLE_THREE_ICON) {
                mImageIcon_0.setNormalIcon(id);
            }
        }
        if (position == 1) {
            if (mStyle == STYLE_DEFAULT || mStyle == STYLE_ONE_ICON){
                UiKitLogUtil.d(TAG,"no position of "+position+" for STYLE_DEFAULT or STYLE_ONE_ICON");
            } else if (mStyle == STYLE_TWO_ICON || mStyle == STYLE_THREE_ICON) {
                mImageIcon_1.setNormalIcon(id);
            }
        }
        if (position == 2) {
            if(mStyle == STYLE_DEFAULT || mStyle == STYLE_ONE_ICON || mStyle == STYLE_TWO_ICON) {
                UiKitLogUtil.d(TAG, "no position of " + position + " for STYLE_DEFAULT or STYLE_ONE_ICON or STYLE_TWO_ICON");
            } else if (mStyle == STYLE_THREE_ICON){
                mImageIcon_2.setNormalIcon(id);
            }
        }
    }

    /**
     * Applies setIcon's front-filling rule to each icon's setLottieAnimIcon, so extra ids are
     * dropped and STYLE_DEFAULT sets nothing.
     */
    public void setLottieAnimIcon(int... ids) {
        int iconsNum = ids.length;
        if (iconsNum == 0) return;
        if (iconsNum == 1) {
            if (mStyle == STYLE_ONE_ICON || mStyle == STYLE_TWO_ICON || mStyle == STYLE_THREE_ICON) {
                mImageIcon_0.setLottieAnimIcon(ids[0]);
            }
        }
        if (iconsNum == 2) {
            if (mStyle == STYLE_ONE_ICON) {
                mImageIcon_0.setLottieAnimIcon(ids[0]);
            } else if (mStyle == STYLE_TWO_ICON || mStyle == STYLE_THREE_ICON) {
                mImageIcon_0.setLottieAnimIcon(ids[0]);
                mImageIcon_1.setLottieAnimIcon(ids[1]);
            }
        }
        if (iconsNum >= 3) {
            if (mStyle == STYLE_ONE_ICON) {
                mImageIcon_0.setLottieAnimIcon(ids[0]);
            } else if (mStyle == STYLE_TWO_ICON) {
                mImageIcon_0.setLottieAnimIcon(ids[0]);
                mImageIcon_1.setLottieAnimIcon(ids[1]);
            } else if (mStyle == STYLE_THREE_ICON) {
                mImageIcon_0.setLottieAnimIcon(ids[0]);
                mImageIcon_1.setLottieAnimIcon(ids[1]);
                mImageIcon_2.setLottieAnimIcon(ids[2]);
            }
        }
    }

    /**
     * Per-slot version with the same style checks as setIcon(int, int). A slot the style hides is
     * only logged.
     */
    public void setLottieAnimIcon(int id, int position) {
        if (!postionIsValid(position)){
            UiKitLogUtil.e(TAG, "Invalid value of position: " + position);
            return;
        }
        if(position == 0) {
            if (mStyle == STYLE_DEFAULT) {
                UiKitLogUtil.d(TAG,"no position of "+position+" for STYLE_DEFAULT");
            } else if (mStyle == STYLE_ONE_ICON || mStyle == STYLE_TWO_ICON || mStyle == STYLE_THREE_ICON) {
                mImageIcon_0.setLottieAnimIcon(id);
            }
        }
        if (position == 1) {
            if (mStyle == STYLE_DEFAULT || mStyle == STYLE_ONE_ICON){
                UiKitLogUtil.d(TAG,"no position of "+position+" for STYLE_DEFAULT or STYLE_ONE_ICON");
            } else if (mStyle == STYLE_TWO_ICON || mStyle == STYLE_THREE_ICON) {
                mImageIcon_1.setLottieAnimIcon(id);
            }
        }
        if (position == 2) {
            if(mStyle == STYLE_DEFAULT || mStyle == STYLE_ONE_ICON || mStyle == STYLE_TWO_ICON) {
                UiKitLogUtil.d(TAG, "no position of " + position + " for STYLE_DEFAULT or STYLE_ONE_ICON or STYLE_TWO_ICON");
            } else if (mStyle == STYLE_THREE_ICON){
                mImageIcon_2.setLottieAnimIcon(id);
            }
        }
    }

    /**
     * Name-based overload of the same front-filling rule. For example, two names in STYLE_ONE_ICON
     * set only icon 0.
     */
    public void setLottieAnimIcon(String... names) {
        int iconsNum = names.length;
        if (iconsNum == 0) return;
        if (iconsNum == 1) {
            if (mStyle == STYLE_ONE_ICON || mStyle == STYLE_TWO_ICON || mStyle == STYLE_THREE_ICON) {
                mImageIcon_0.setLottieAnimIcon(names[0]);
            }
        }
        if (iconsNum == 2) {
            if (mStyle == STYLE_ONE_ICON) {
                mImageIcon_0.setLottieAnimIcon(names[0]);
            } else if (mStyle == STYLE_TWO_ICON || mStyle == STYLE_THREE_ICON) {
                mImageIcon_0.setLottieAnimIcon(names[0]);
                mImageIcon_1.setLottieAnimIcon(names[1]);
            }
        }
        if (iconsNum >= 3) {
            if (mStyle == STYLE_ONE_ICON) {
                mImageIcon_0.setLottieAnimIcon(names[0]);
            } else if (mStyle == STYLE_TWO_ICON) {
                mImageIcon_0.setLottieAnimIcon(names[0]);
                mImageIcon_1.setLottieAnimIcon(names[1]);
            } else if (mStyle == STYLE_THREE_ICON) {
                mImageIcon_0.setLottieAnimIcon(names[0]);
                mImageIcon_1.setLottieAnimIcon(names[1]);
                mImageIcon_2.setLottieAnimIcon(names[2]);
            }
        }
    }

    /**
     * Name-based per-slot overload with the same range and style checks.
     */
    public void setLottieAnimIcon(String name, int position) {
        if (!postionIsValid(position)){
            UiKitLogUtil.e(TAG, "Invalid value of position: " + position);
            return;
        }
        if(position == 0) {
            if (mStyle == STYLE_DEFAULT) {
                UiKitLogUtil.d(TAG,"no position of "+position+" for STYLE_DEFAULT");
            } else if (mStyle == STYLE_ONE_ICON || mStyle == STYLE_TWO_ICON || mStyle == STYLE_THREE_ICON) {
                mImageIcon_0.setLottieAnimIcon(name);
            }
        }
        if (position == 1) {
            if (mStyle == STYLE_DEFAULT || mStyle == STYLE_ONE_ICON){
                UiKitLogUtil.d(TAG,"no position of "+position+" for STYLE_DEFAULT or STYLE_ONE_ICON");
            } else if (mStyle == STYLE_TWO_ICON || mStyle == STYLE_THREE_ICON) {
                mImageIcon_1.setLottieAnimIcon(name);
            }
        }
        if (position == 2) {
            if(mStyle == STYLE_DEFAULT || mStyle == STYLE_ONE_ICON || mStyle == STYLE_TWO_ICON) {
                UiKitLogUtil.d(TAG, "no position of " + position + " for STYLE_DEFAULT or STYLE_ONE_ICON or STYLE_TWO_ICON");
            } else if (mStyle == STYLE_THREE_ICON){
                mImageIcon_2.setLottieAnimIcon(name);
            }
        }
    }

    /**
     * 设置图标样式
     *
     * @param style
     */
    public void setStyle(int style) {
        UiKitLogUtil.d(TAG,"setStyle("+style+")");
        // Any value outside 0..3 is rejected before any state changes.
        if (style != STYLE_DEFAULT && style != STYLE_ONE_ICON && style != STYLE_TWO_ICON && style != STYLE_THREE_ICON){
            Log.d(TAG, "style is invalid,return!");
            return;
        }
        // An unchanged style skips refreshIconState. A new style changes only visibility and
        // leaves the assigned icons and the checked position as they are.
        if (mStyle == style){
            return;
        }
        mStyle = style;
        refreshIconState();
    }

    /**
     * Shared range check for the position methods. Three slots exist whatever the style, so each
     * caller applies the style limits separately.
     */
    private boolean postionIsValid(int position) {
        // Position of an icon must be >= 0 and <= 2
        return position >= 0 && position <= 2;
    }

    /**
     * checked选中
     */
    public interface OnCheckedChangeListener {
        /**
         * Receives mCheckedPosition after each icon click.
         */
        void onCheckedChanged(int position);
    }
}
