/*
 * Title bar built on a RelativeLayout that inflates a layout holding a start icon, a title and up
 * to three end icons. It reads icon size, margins, layout and a press mask from styled attributes,
 * and exposes setters for icons, visibility and accessibility text. Setters that change end-icon
 * visibility or images call setTitleWidth, which sizes the title so equal space is reserved on
 * both sides. Touch or Enter/center-key presses put the press mask in an icon's foreground, and
 * release starts that icon's animator, kept in a map keyed by the view's hash code. Configuration
 * changes re-apply layout direction, margins, theme, press mask and animators.
 */
package com.fenvevia.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.LocaleList;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvevia.widget.utils.BydWidgetAnimatorUtil;
import com.fenvevia.widget.utils.ViewUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 自定义标题栏
 *
 */

public class BydTitleBar extends RelativeLayout implements View.OnClickListener,
        View.OnTouchListener, View.OnKeyListener {
    /**
     * 标题
     */
    private TextView mTitle;
    /**
     * 起始位置的图片
     */
    private ImageView mStartIcon;
    /**
     * 第一个结尾位置的图片
     */
    private ImageView mEndIcon1;
    /**
     * 第二个结尾位置的图片
     */
    private ImageView mEndIcon2;
    /**
     * 第三个结尾位置的图片
     */
    private ImageView mEndIcon3;
    /**
     * 图片大小
     */
    private int mTitleBarIconSize;
    /**
     * 图片间距
     */
    private int mTitleBarIconMargin;

    /**
     * 左右间距
     */
    private int mTitleBarHorizontalMargin;
    /**
     * 标题栏自定义布局
     */
    private int mTitleBarLayout;
    /**
     * 当前布局宽度
     */
    private int mLayoutWidth;
    /**
     * 图标个数为零
     */
    public static final int IMAGE_NUMS_ZERO = 0;
    /**
     * 待切换的主题id
     */
    private int mThemeId;
    /**
     * Kept so resource lookups and theme switches use the context passed in;
     * onConfigurationChanged calls setTheme on it.
     */
    Context mContext;
    /**
     * 遮罩
     */
    private Drawable mPressMask;

    /**
     * Set on touch down and cleared on cancel or up; an up requests focus for the icon only when a
     * down was seen first.
     */
    private boolean mIsTouchDown = false;
    /**
     * True between a qualifying key down and its up, so repeated down events before the up skip
     * the mask setup.
     */
    private boolean mIsKeyDown = false;

    /**
     * Read once in the constructor; it decides the bar's layout direction and which side of the
     * end icons gets the icon margin.
     */
    private final boolean mIsRightRudder;
    /**
     * 屏幕类型
     */
    private int mScreenType = 0;

    /**
     * First locale of the configuration; onConfigurationChanged compares against it so direction
     * and margins are redone only when it changes.
     */
    private Locale mLocale;
    /**
     * 按压动画缓存
     */
    private final HashMap<Integer, ValueAnimator> mAnimatorHashMap;
    /**
     * 上次uiMode缓存
     */
    private int mLastUiMode;
    /**
     * 显式指定的样式
     */
    private int mExplicitStyleId;

    /**
     * Positions used by the position-based setters, getEndIcon and the click callback; other
     * values fall into default branches that change nothing or return null.
     */
    public static final int END_ICON_POSITION_ONE = 1;
    public static final int END_ICON_POSITION_TWO = 2;
    public static final int END_ICON_POSITION_THREE = 3;

    /**
     * Delegates with no attributes, so only the default style attribute and the fallback style
     * supply values.
     */
    public BydTitleBar(Context context) {
        this(context, null);
    }

    /**
     * Uses R.attr.sysTitleBarSt as the default style attribute; the same attribute is used to find
     * the explicit style.
     */
    public BydTitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.sysTitleBarSt);
    }

    /**
     * Order matters: readFromAttr must run before initValue because initValue inflates the layout
     * id it reads, and mIsRightRudder must be set before refreshViewLayoutDirection reads it. The
     * animator map is assigned after inflation, so animator calls before that point are skipped by
     * their null checks.
     */
    public BydTitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mScreenType = ViewUtil.getScreenType(context);
        LocaleList localeList = getResources().getConfiguration().getLocales();
        mLocale = localeList.get(0);
        // The full uiMode is stored, but only its night-mode bits are compared later.
        mLastUiMode = mContext.getResources().getConfiguration().uiMode;
        // The style applied explicitly to this widget is kept so the press mask can be re-read
        // from it after a theme change.
        mExplicitStyleId = ViewUtil.getCurrentWidgetExplicitStyle(mContext, attrs,
                R.attr.sysTitleBarSt);
        readFromAttr(context, attrs, defStyleAttr);
        initValue();
        mAnimatorHashMap = new HashMap<>();
        mIsRightRudder = ViewUtil.isRightRudder();
        // Direction is set before margins because updateMarginEndImageViews picks the margin side
        // from the resolved layout direction.
        refreshViewLayoutDirection();
        updateMarginEndImageViews();
    }

    private void readFromAttr(Context context, AttributeSet attrs, int defStyleAttr) {
        // Values in attrs win over the default style attribute, which wins over the Sys_TitleBar
        // style; each dimension also falls back to a dimen resource when none of them sets it.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.BydTitleBar, defStyleAttr, R.style.Sys_TitleBar);

        mTitleBarIconSize = typedArray.getDimensionPixelSize(
                R.styleable.BydTitleBar_bydPvtTitleBarIconSize,
                context.getResources().getDimensionPixelSize(
                        R.dimen.byd_pvt_title_bar_icon_size));
        mTitleBarIconMargin = typedArray.getDimensionPixelSize(
                R.styleable.BydTitleBar_bydPvtTitleBarIconMargin,
                context.getResources().getDimensionPixelSize(
                        R.dimen.byd_pvt_title_bar_end_icon_margin));
        mTitleBarHorizontalMargin = typedArray.getDimensionPixelSize(
                R.styleable.BydTitleBar_bydPvtTitleBarHorizontalMargin,
                context.getResources().getDimensionPixelSize(
                        R.dimen.byd_pvt_title_bar_horizontal_margin));
        // Any layout given here must contain the five title bar ids, since initValue and the
        // setters use the looked-up views directly.
        mTitleBarLayout = typedArray.getResourceId(R.styleable.BydTitleBar_layout, R.layout.byd_title_bar);
        // May be null; then presses show no mask because both press handlers check for it.
        mPressMask = typedArray.getDrawable(R.styleable.BydTitleBar_bydPressMask);

        // Recycled after every value has been copied into fields.
        typedArray.recycle();
    }

    private void initValue() {
        // 加载标题栏自定义布局
        LayoutInflater.from(getContext()).inflate(mTitleBarLayout, this, true);
        // The inflated children are attached to this bar, so these lookups search the inflated
        // layout.
        mStartIcon = findViewById(R.id.title_bar_start_icon);
        mTitle = findViewById(R.id.title_bar_title);
        mEndIcon1 = findViewById(R.id.title_bar_end_icon_1);
        mEndIcon2 = findViewById(R.id.title_bar_end_icon_2);
        mEndIcon3 = findViewById(R.id.title_bar_end_icon_3);

        // The start icon gets touch and key handling for the mask but no click listener from this
        // class; callers attach one with startIconOnClickListener.
        mStartIcon.setOnTouchListener(this);
        mStartIcon.setOnKeyListener(this);
        setImageViewListener();
        // The title width needs a measured bar width, so a one-shot layout listener defers the
        // first computation.
        setViewTreeObserver();
    }

    /**
     * 设置左上角图标的visibility
     */
    public void setStartIconVisible(int visible) {
        // Only VISIBLE and GONE change the animator map; INVISIBLE keeps any existing animator.
        mStartIcon.setVisibility(visible);
        if (visible == View.VISIBLE) {
            addAnimator(mStartIcon);
        } else if (visible == View.GONE) {
            removeAnimator(mStartIcon);
        }
        setTitleWidth();
    }

    /**
     * 设置左上角图标
     *
     * @param resId 图标id
     */
    public void setStartIcon(int resId) {
        setStartIcon(resId, null);
    }

    /**
     * 设置左上角图标
     *
     * @param resId             图标id
     * @param contentDescription 图标无障碍信息
     */
    public void setStartIcon(int resId, String contentDescription) {
        // Resolves the drawable from the context's resources and forwards; a null description
        // leaves any existing description in place.
        setStartIcon(mContext.getResources().getDrawable(resId), contentDescription);
    }

    /**
     * 设置左上角图标
     *
     * @param drawable 图标drawable
     */
    public void setStartIcon(Drawable drawable) {
        setStartIcon(drawable, null);
    }

    /**
     * 设置左上角图标
     *
     * @param drawable          图标drawable
     * @param contentDescription 图标无障碍信息
     */
    public void setStartIcon(Drawable drawable, String contentDescription) {
        // The icon is shown and its animator rebuilt for the new drawable; addAnimator replaces
        // any earlier map entry for this view.
        mStartIcon.setVisibility(VISIBLE);
        mStartIcon.setImageDrawable(drawable);
        addAnimator(mStartIcon);
        setTitleWidth();
        setStartIconContentDesc(contentDescription);
    }

    /**
     * 为左上角图标设置点击监听
     *
     * @param onClickListener 点击监听
     */
    public void startIconOnClickListener(View.OnClickListener onClickListener) {
        mStartIcon.setOnClickListener(onClickListener);
    }

    /**
     * 设置标题
     *
     * @param title 标题
     */
    public void setTitle(String title) {
        mTitle.setText(title);
    }

    /**
     * 设置右边图标visibility
     *
     * @param visible 对应visibility
     */
    public void setEndIconsVisibility(int visible) {
        // All three end icons get the same value; INVISIBLE icons keep their animators but, like
        // GONE ones, are not counted by setTitleWidth.
        mEndIcon1.setVisibility(visible);
        mEndIcon2.setVisibility(visible);
        mEndIcon3.setVisibility(visible);
        if (visible == View.VISIBLE) {
            addAnimator(mEndIcon1);
            addAnimator(mEndIcon2);
            addAnimator(mEndIcon3);
        } else if (visible == View.GONE) {
            removeAnimator(mEndIcon1);
            removeAnimator(mEndIcon2);
            removeAnimator(mEndIcon3);
        }
        setTitleWidth();
    }

    /**
     * 指定右边某个位置icon visibility
     *
     * @param endIconPosition
     * @param visibility
     */
    public void setEndIconsVisibility(int endIconPosition, int visibility) {
        // An unknown position changes nothing, yet the title width is still recomputed.
        switch (endIconPosition) {
            case END_ICON_POSITION_ONE:
                mEndIcon1.setVisibility(visibility);
                if (visibility == View.VISIBLE) {
                    addAnimator(mEndIcon1);
                } else if (visibility == View.GONE) {
                    removeAnimator(mEndIcon1);
                }
                break;
            case END_ICON_POSITION_TWO:
                mEndIcon2.setVisibility(visibility);
                if (visibility == View.VISIBLE) {
                    addAnimator(mEndIcon2);
                } else if (visibility == View.GONE) {
                    removeAnimator(mEndIcon2);
                }
                break;
            case END_ICON_POSITION_THREE:
                mEndIcon3.setVisibility(visibility);
                if (visibility == View.VISIBLE) {
                    addAnimator(mEndIcon3);
                } else if (visibility == View.GONE) {
                    removeAnimator(mEndIcon3);
                }
                break;
            default:
                break;
        }
        setTitleWidth();
    }

    /**
     * 设置右侧图标images
     *
     * @param resIds 图标
     */
    public void setEndIconImages(int... resIds) {
        // Null or empty input returns before the title width is touched.
        if (null == resIds || resIds.length == BydTitleBar.IMAGE_NUMS_ZERO) {
            return;
        }
        // Icons are filled from position one; with fewer than three ids the remaining icons keep
        // their image and visibility, and ids past the third are ignored. For example, two ids
        // show icons 1 and 2 and leave icon 3 as it was.
        switch (resIds.length) {
            case 1:
                mEndIcon1.setVisibility(VISIBLE);
                mEndIcon1.setImageResource(resIds[0]);
                addAnimator(mEndIcon1);
                break;
            case 2:
                mEndIcon1.setVisibility(VISIBLE);
                mEndIcon1.setImageResource(resIds[0]);
                mEndIcon2.setVisibility(VISIBLE);
                mEndIcon2.setImageResource(resIds[1]);
                addAnimator(mEndIcon1);
                addAnimator(mEndIcon2);
                break;
            default:
                mEndIcon1.setVisibility(VISIBLE);
                mEndIcon1.setImageResource(resIds[0]);
                mEndIcon2.setVisibility(VISIBLE);
                mEndIcon2.setImageResource(resIds[1]);
                mEndIcon3.setVisibility(VISIBLE);
                mEndIcon3.setImageResource(resIds[2]);
                addAnimator(mEndIcon1);
                addAnimator(mEndIcon2);
                addAnimator(mEndIcon3);
                break;
        }

        setTitleWidth();
    }

    /**
     * 设置右侧图标
     *
     * @param drawables 图标
     */
    public void setEndIconImages(Drawable... drawables) {
        // Same assignment rules as the resource-id variant, using the drawables directly.
        if (null == drawables || drawables.length == BydTitleBar.IMAGE_NUMS_ZERO) {
            return;
        }
        switch (drawables.length) {
            case 1:
                mEndIcon1.setVisibility(VISIBLE);
                mEndIcon1.setImageDrawable(drawables[0]);
                addAnimator(mEndIcon1);
                break;
            case 2:
                mEndIcon1.setVisibility(VISIBLE);
                mEndIcon1.setImageDrawable(drawables[0]);
                mEndIcon2.setVisibility(VISIBLE);
                mEndIcon2.setImageDrawable(drawables[1]);
                addAnimator(mEndIcon1);
                addAnimator(mEndIcon2);
                break;
            default:
                mEndIcon1.setVisibility(VISIBLE);
                mEndIcon1.setImageDrawable(drawables[0]);
                mEndIcon2.setVisibility(VISIBLE);
                mEndIcon2.setImageDrawable(drawables[1]);
                mEndIcon3.setVisibility(VISIBLE);
                mEndIcon3.setImageDrawable(drawables[2]);
                addAnimator(mEndIcon1);
                addAnimator(mEndIcon2);
                addAnimator(mEndIcon3);
                break;
        }

        setTitleWidth();
    }

    /**
     * 指定位置设置右侧图标
     *
     * @param endIconPosition
     * @param resId
     */
    public void setEndIconImages(int endIconPosition, int resId) {
        setEndIconImages(endIconPosition, resId, null);
    }

    /**
     * 指定位置设置右侧图标，同时设置contentDescription
     *
     * @param endIconPosition
     * @param resId
     * @param contentDescription
     */
    public void setEndIconImages(int endIconPosition, int resId, String contentDescription) {
        // A null description is passed through and leaves the icon's existing description
        // unchanged.
        setEndIconImages(endIconPosition, mContext.getResources().getDrawable(resId), contentDescription);
    }

    /**
     * 指定位置设置右侧图标
     *
     * @param endIconPosition
     * @param drawable
     */
    public void setEndIconImages(int endIconPosition, Drawable drawable) {
        setEndIconImages(endIconPosition, drawable, null);
    }

    /**
     * 指定位置设置右侧图标，同时设置contentDescription
     *
     * @param endIconPosition
     * @param drawable
     * @param contentDescription
     */
    public void setEndIconImages(int endIconPosition, Drawable drawable, String contentDescription) {
        // A position outside 1 to 3 sets no image, and setEndIconContentDesc ignores it as well.
        switch (endIconPosition) {
            case END_ICON_POSITION_ONE:
                mEndIcon1.setVisibility(VISIBLE);
                mEndIcon1.setImageDrawable(drawable);
                addAnimator(mEndIcon1);
                break;
            case END_ICON_POSITION_TWO:
                mEndIcon2.setVisibility(VISIBLE);
                mEndIcon2.setImageDrawable(drawable);
                addAnimator(mEndIcon2);
                break;
            case END_ICON_POSITION_THREE:
                mEndIcon3.setVisibility(VISIBLE);
                mEndIcon3.setImageDrawable(drawable);
                addAnimator(mEndIcon3);
                break;
            default:
                break;
        }
        setTitleWidth();
        setEndIconContentDesc(endIconPosition, contentDescription);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a change in measured width triggers a recompute, so repeated layout passes at the
        // same width do not reset the title's layout params.
        int width = getMeasuredWidth();
        if (mLayoutWidth != width) {
            mLayoutWidth = width;
            setTitleWidth();
        }
    }

    /**
     * Counts visible end icons and gives the title the bar width minus space reserved on both
     * sides. With width 1000, icon size 48, icon margin 16 and horizontal margin 24: no end icons
     * gives 1000 - (48+16+24)*2 = 824 and a margin end of 88; two end icons give 1000 - 48 -
     * 2*64*2 = 696 and a margin end of 24.
     */
    private void setTitleWidth() {
        int widthUsed = 0;
        int num = 0;
        // The null checks let this run from onLayout or the layout listener even when the layout
        // lacks some end icons.
        if (mEndIcon1 != null && mEndIcon1.getVisibility() == VISIBLE) {
            num++;
        }
        if (mEndIcon2 != null && mEndIcon2.getVisibility() == VISIBLE) {
            num++;
        }
        if (mEndIcon3 != null && mEndIcon3.getVisibility() == VISIBLE) {
            num++;
        }
        // 标题两侧预留相同的宽度
        if (num == IMAGE_NUMS_ZERO) {
            // With no end icons, one icon slot plus both margins is still reserved on each side.
            widthUsed = mLayoutWidth;
            widthUsed -= (mTitleBarIconSize + mTitleBarIconMargin + mTitleBarHorizontalMargin) * 2;
        } else {
            widthUsed = mLayoutWidth - mTitleBarHorizontalMargin * 2;
            // Each visible end icon's slot is subtracted twice, once for its own side and once to
            // mirror it on the other side.
            widthUsed -= num * (mTitleBarIconSize + mTitleBarIconMargin) * 2;
        }
        // The cast requires the title's parent to be a RelativeLayout.
        LayoutParams layoutParams = (LayoutParams) mTitle.getLayoutParams();
        layoutParams.width = widthUsed;
        // The margin end matches the space reserved on that side, so the title stays clear of the
        // end icons' area.
        if (num == IMAGE_NUMS_ZERO) {
            layoutParams.setMarginEnd(mTitleBarIconSize + mTitleBarIconMargin
                    + mTitleBarHorizontalMargin);
        } else {
            layoutParams.setMarginEnd(mTitleBarHorizontalMargin);
        }
        // Reassigning the params requests a new layout for the title.
        mTitle.setLayoutParams(layoutParams);
    }

    /**
     * Only end icons report clicks through onClick; all three also get touch and key handling for
     * the press mask.
     */
    private void setImageViewListener() {
        if (mEndIcon1 != null) {
            mEndIcon1.setOnClickListener(this);
            mEndIcon1.setOnTouchListener(this);
            mEndIcon1.setOnKeyListener(this);
        }
        if (mEndIcon2 != null) {
            mEndIcon2.setOnClickListener(this);
            mEndIcon2.setOnTouchListener(this);
            mEndIcon2.setOnKeyListener(this);
        }
        if (mEndIcon3 != null) {
            mEndIcon3.setOnClickListener(this);
            mEndIcon3.setOnTouchListener(this);
            mEndIcon3.setOnKeyListener(this);
        }
    }

    public interface OnEndIconClickListener {
        void onEndIconClick(int position);
    }

    private OnEndIconClickListener mOnEndIconClickListener;

    @Override
    public void onClick(View v) {
        // Stays 0 for any view that is not one of the three end icons.
        int position = 0;
        if (v.getId() == R.id.title_bar_end_icon_1) {
            position = END_ICON_POSITION_ONE;
        }
        if (v.getId() == R.id.title_bar_end_icon_2) {
            position = END_ICON_POSITION_TWO;
        }
        if (v.getId() == R.id.title_bar_end_icon_3) {
            position = END_ICON_POSITION_THREE;
        }
        if (mOnEndIconClickListener != null) {
            mOnEndIconClickListener.onEndIconClick(position);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        ValueAnimator pressAlphaAnimator = null;
        if (mAnimatorHashMap != null) {
            // Looks up the animator stored for the pressed view; it is null when the view has no
            // entry in the map.
            pressAlphaAnimator = mAnimatorHashMap.get(v.hashCode());
        }
        // hasFocus is true when this bar or one of its children has focus; other keys, and presses
        // while the bar has no focus, skip the mask entirely.
        if (hasFocus() && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (mIsKeyDown) {
                        break;
                    }
                    mIsKeyDown = true;
                    // Before masking the new view, each stored animator is ended if ready;
                    // otherwise this bar's own foreground is cleared.
                    if (mAnimatorHashMap != null) {
                        mAnimatorHashMap.forEach((k, value) -> {
                            if (!BydWidgetAnimatorUtil.isAnimatorReady(value)) {
                                setForeground(null);
                            } else {
                                BydWidgetAnimatorUtil.endAnimator(value);
                            }
                        });
                    }
                    // The mask is applied only when the view has no foreground yet, so an existing
                    // foreground is not replaced.
                    if (mPressMask != null && v.getForeground() == null) {
                        v.setForeground(mPressMask);
                    }
                    break;
                case KeyEvent.ACTION_UP:
                case KeyEvent.KEYCODE_DPAD_UP:
                    mIsKeyDown = false;
                    // This is null when the view never got an animator.
                    BydWidgetAnimatorUtil.startAnimator(pressAlphaAnimator);
                    break;
                default:
                    break;
            }
        }

        // Returning false leaves the event unconsumed, so the view's own key handling still runs.
        return false;
    }

    public void setOnEndIconClickListener(OnEndIconClickListener listener) {
        mOnEndIconClickListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ValueAnimator pressAlphaAnimator = null;
        if (mAnimatorHashMap != null) {
            pressAlphaAnimator = mAnimatorHashMap.get(v.hashCode());
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Unlike the key path there is no repeat guard, so each down repeats the setup
                // below.
                mIsTouchDown = true;
                if (mAnimatorHashMap != null) {
                    mAnimatorHashMap.forEach((k, value) -> {
                        if (!BydWidgetAnimatorUtil.isAnimatorReady(value)) {
                            setForeground(null);
                        } else {
                            BydWidgetAnimatorUtil.endAnimator(value);
                        }
                    });
                }
                if (mPressMask != null && v.getForeground() == null) {
                    v.setForeground(mPressMask);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // On cancel no animator is started: the mask is cleared directly when the animator
                // is not ready, otherwise the animator is ended.
                mIsTouchDown = false;
                if (!BydWidgetAnimatorUtil.isAnimatorReady(pressAlphaAnimator)) {
                    v.setForeground(null);
                } else {
                    BydWidgetAnimatorUtil.endAnimator(pressAlphaAnimator);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Focus moves to the icon only after a down followed by an up, not after a cancel.
                if (mIsTouchDown) {
                    v.requestFocus();
                }
                mIsTouchDown = false;
                BydWidgetAnimatorUtil.startAnimator(pressAlphaAnimator);
                break;
            default:
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * 添加对应view的遮罩动画
     *
     * @param view 对应view
     */
    private void addAnimator(View view) {
        // The map is null while the constructor is still inflating, so calls made then are
        // skipped.
        if (mAnimatorHashMap != null) {
            // A new animator is built for the view and the current press mask, replacing any entry
            // under the view's hash code.
            ValueAnimator pressAlphaAnimator = BydWidgetAnimatorUtil.getPressAlphaAnimator(view,
                    mPressMask);
            mAnimatorHashMap.put(view.hashCode(), pressAlphaAnimator);
        }
    }

    /**
     * 删除对应view的遮罩动画
     *
     * @param view 对应view
     */
    private void removeAnimator(View view) {
        if (mAnimatorHashMap != null) {
            ValueAnimator animator = mAnimatorHashMap.get(view.hashCode());
            // If the stored animator is not ready the foreground is cleared directly; otherwise
            // the animator is ended.
            if (!BydWidgetAnimatorUtil.isAnimatorReady(animator)) {
                view.setForeground(null);
            } else {
                BydWidgetAnimatorUtil.endAnimator(animator);
            }
            // After removal, presses on this view find no animator until addAnimator runs again.
            mAnimatorHashMap.remove(view.hashCode());
        }
    }

    private void setViewTreeObserver() {
        ViewTreeObserver vto = mTitle.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so this fires once; onLayout handles later width changes.
                mTitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setTitleWidth();
            }
        });
    }

    /**
     * 为左上角图标添加无障碍contentDescription
     *
     * @param contentDescription 目标发声的字符
     */
    public void setStartIconContentDesc(String contentDescription) {
        // Null leaves any existing description unchanged.
        if (contentDescription != null) {
            mStartIcon.setContentDescription(contentDescription);
        }
    }

    /**
     * 为右侧图标添加无障碍contentDescription
     *
     * @param endIconPosition
     * @param contentDescription 目标发声的字符
     */
    public void setEndIconContentDesc(int endIconPosition, String contentDescription) {
        if (contentDescription == null) {
            return;
        }
        switch (endIconPosition) {
            case END_ICON_POSITION_ONE:
                mEndIcon1.setContentDescription(contentDescription);
                break;
            case END_ICON_POSITION_TWO:
                mEndIcon2.setContentDescription(contentDescription);
                break;
            case END_ICON_POSITION_THREE:
                mEndIcon3.setContentDescription(contentDescription);
                break;
            default:
                break;
        }
    }

    /**
     * 为右侧图标添加无障碍contentDescription
     *
     * @param contentDescriptions 目标发声的字符
     */
    public void setEndIconContentDesc(String... contentDescriptions) {
        if (null == contentDescriptions || contentDescriptions.length == IMAGE_NUMS_ZERO) {
            return;
        }
        // Descriptions map to positions in order, as in setEndIconImages; entries past the third
        // are ignored and a null entry changes nothing.
        switch (contentDescriptions.length) {
            case 1:
                setEndIconContentDesc(END_ICON_POSITION_ONE, contentDescriptions[0]);
                break;
            case 2:
                setEndIconContentDesc(END_ICON_POSITION_ONE, contentDescriptions[0]);
                setEndIconContentDesc(END_ICON_POSITION_TWO, contentDescriptions[1]);
                break;
            default:
                setEndIconContentDesc(END_ICON_POSITION_ONE, contentDescriptions[0]);
                setEndIconContentDesc(END_ICON_POSITION_TWO, contentDescriptions[1]);
                setEndIconContentDesc(END_ICON_POSITION_THREE, contentDescriptions[2]);
                break;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        LocaleList localeList = configuration.getLocales();
        Locale locale = localeList.get(0);
        // Direction and margins are redone only when the first locale changes.
        if (!locale.equals(mLocale)) {
            mLocale = locale;
            refreshViewLayoutDirection();
            updateMarginEndImageViews();
        }
        // Read from the context's current resources, not from the configuration passed in.
        int curUiMode = mContext.getResources().getConfiguration().uiMode;
        // Only the night-mode bits are compared, so other uiMode changes alone do nothing here; a
        // pending theme id forces the update too.
        if ((((mLastUiMode & Configuration.UI_MODE_NIGHT_MASK) !=
                ((curUiMode & Configuration.UI_MODE_NIGHT_MASK))) || mThemeId != 0)) {
            mLastUiMode = curUiMode;
            if (mThemeId != 0) {
                // The theme is applied before the style is read so the press mask resolves against
                // it; clearing the id makes it apply only once.
                mContext.setTheme(mThemeId);
                mThemeId = 0;
            }
            // Without an explicit style the press mask keeps its old value.
            if (mExplicitStyleId != 0) {
                TypedArray ta = mContext.getTheme().obtainStyledAttributes(
                        mExplicitStyleId, R.styleable.BydTitleBar);
                mPressMask = ta.getDrawable(R.styleable.BydTitleBar_bydPressMask);
                if (mAnimatorHashMap != null) {
                    // Rebuilds animators with the new mask, only for views that already have one.
                    updateAnimator();
                }
                ta.recycle();
            }

            // Icon backgrounds are replaced only when the screen type counts as expanded.
            if (ViewUtil.isExpandedScreen(mScreenType)) {
                updateImagesBackground();
            }
        }
    }

    /**
     * 更新主题
     *
     * @param themeId
     */
    public void onConfigurationChanged(Configuration newConfig, int themeId) {
        // Stores the theme so the next call applies it even when night mode has not changed.
        mThemeId = themeId;
        onConfigurationChanged(newConfig);
    }

    /**
     * 刷新view左右适配
     */
    private void refreshViewLayoutDirection() {
        // The bar's own direction follows the rudder flag, not the locale.
        if (mIsRightRudder) {
            setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        } else {
            setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        List<ImageView> views = Arrays.asList(mStartIcon, mEndIcon1, mEndIcon2, mEndIcon3);
        // The icons follow the direction the bar resolves to, checked after the bar's direction is
        // set above.
        if (ViewUtil.isLayoutRtl(this)) {
            setLayoutDirectionForImageViews(views, View.LAYOUT_DIRECTION_RTL);
        } else {
            setLayoutDirectionForImageViews(views, View.LAYOUT_DIRECTION_LTR);
        }

    }

    private void setLayoutDirectionForImageViews(List<ImageView> views, int layoutDirection) {
        for (ImageView view : views) {
            if (view != null) {
                view.setLayoutDirection(layoutDirection);
            }
        }
    }

    /**
     * 更新右侧图标的起止外边距
     */
    private void updateMarginEndImageViews() {
        // Only the end icons are adjusted; the start icon's margins come from the layout.
        List<ImageView> views = Arrays.asList(mEndIcon1, mEndIcon2, mEndIcon3);
        boolean isRtl = ViewUtil.isLayoutRtl(this);
        for (ImageView view : views) {
            if (view != null) {
                // 获取当前布局参数
                ViewGroup.MarginLayoutParams layoutParams =
                        (ViewGroup.MarginLayoutParams) view.getLayoutParams();

                // 非右舵且非RTL时设置起始边距，否则设置结束边距
                if (!mIsRightRudder && !isRtl) {
                    layoutParams.setMarginEnd(0);
                    layoutParams.setMarginStart(mTitleBarIconMargin);
                } else {
                    layoutParams.setMarginEnd(mTitleBarIconMargin);
                    layoutParams.setMarginStart(0);
                }
                view.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * 根据theme更改图片背景
     */
    private void updateImagesBackground() {
        List<ImageView> views = Arrays.asList(mStartIcon, mEndIcon1, mEndIcon2, mEndIcon3);
        for (ImageView view : views) {
            if (view != null) {
                // Each call builds the drawable against the context's current theme, so
                // backgrounds follow a theme just applied.
                view.setBackground(getResources().getDrawable(
                        R.drawable.shp_expanded_pvt_title_bar_bg, mContext.getTheme()));
            }
        }

    }

    /**
     * 更新view动画遮罩
     */
    private void updateAnimator() {
        List<ImageView> views = Arrays.asList(mStartIcon, mEndIcon1, mEndIcon2, mEndIcon3);
        for (View view : views) {
            // Views without an entry, such as icons made GONE, stay without an animator.
            if (view != null && mAnimatorHashMap.get(view.hashCode()) != null) {
                addAnimator(view);
            }
        }
    }

    public ImageView getStartIcon() {
        return mStartIcon;
    }

    /**
     * Returns null for positions outside 1 to 3.
     */
    public ImageView getEndIcon(int endIconPosition) {
        switch (endIconPosition) {
            case BydTitleBar.END_ICON_POSITION_ONE:
                return mEndIcon1;
            case BydTitleBar.END_ICON_POSITION_TWO:
                return mEndIcon2;
            case BydTitleBar.END_ICON_POSITION_THREE:
                return mEndIcon3;
            default:
                return null;
        }
    }
}
