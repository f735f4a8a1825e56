/*
 * Builds a popup menu from a list of BydPopupItem entries, shown through a BydPopUpWindow whose
 * content is an inflated panel holding a RecyclerView. The list constructor resolves theme
 * attributes into static fields, inflates the panel (initPopupWindow), then attaches the nested
 * adapter (initContentView). The adapter and the menu share one item list, so checked flags set by
 * clicks, setChecked or setChoiceIconVisible are seen by both and redrawn with a payload refresh.
 * On a configuration change the host calls onConfigurationChanged, which re-reads style colors and
 * re-attaches the adapter while keeping scroll position and, on expanded screens, keyboard focus.
 */
package com.fenvevia.widget;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvevia.animation.scrollview.BydVerticalOverScrollView;
import com.fenvevia.widget.animation.BydLinearInterpolatorInternal;
import com.fenvevia.widget.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 做展示弹出整个菜单使用
 */
public class BydPopupMenu {

    /**
     * Line limit used when the caller passes no maxLine.
     */
    private static final int DEFAULT_TEXT_LINE = 3;

    /**
     * Static, so it is shared by every menu and the most recently built one decides the line limit
     * that onCreateViewHolder applies to new rows.
     */
    private static int mMaxTextMaxLine;

    /**
     * Taken once while the window is built; getPopupWindow treats zero as "nothing to show".
     */
    private int mListItemCount;

    private Context mContext;

    /**
     * One-shot theme id: set by the two-argument onConfigurationChanged, applied at the next
     * reload and then reset to 0.
     */
    private int mThemeId;

    /**
     * Layout-manager state saved before the adapter is re-attached, so scroll position survives a
     * reload.
     */
    private Parcelable mRecyclerViewState;

    /**
     * Only its night bits are compared when deciding whether a configuration change needs a
     * reload.
     */
    private int mLastUiMode;

    /**
     * item数据集合
     */
    private ArrayList<BydPopupItem> mItemList = new ArrayList<>();

    /**
     * 弹出菜单
     */
    private BydPopUpWindow mPopupWindow = null;


    /**
     * popupMenu布局
     */
    private View mPwContentView;

    /**
     * popupMenu滚动视图
     */
    private RecyclerView mRecyclerView;

    /**
     * Cast to CardView when the background and shadow colors are re-applied, so the panel's
     * content_layout view must be a CardView.
     */
    private ViewGroup mContentLayout;

    private BydVerticalOverScrollView mVerticalOverScrollView;

    /**
     * 是不是展开屏的标志
     */
    private static boolean mIsExpandedScreen;

    /**
     * 配置改变焦点处理RecycleView Item序列
     */
    private static int mFocusItemViewPosition;

    /**
     * popupMenu适配器
     */
    private BydPopupMenuAdapter mPwAdapter;

    /**
     * Resource id of the style resolved from sysBydPopupMenuSt; zero means the default panel and
     * item layouts are used. It is static so the static adapter class can read it, and it keeps
     * its value when a later theme does not resolve the attribute.
     */
    private static int mExplicitStyleId;

    private ColorStateList mBackgroundColor;

    private Drawable mThumbVertical;

    /**
     * Zero means no shadow color was resolved and the outline shadow is left as it is.
     */
    private int mShadowColor;

    /**
     * These window-only constructors leave the context, item list, panel and adapter unset, so
     * setChecked and setChoiceIconVisible do nothing on such a menu.
     */
    public BydPopupMenu() {
        mPopupWindow = new BydPopUpWindow();
    }

    public BydPopupMenu(int defStyleAttr, int defStyleRes) {
        mPopupWindow = new BydPopUpWindow(defStyleAttr, defStyleRes);
    }

    public BydPopupMenu(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        mPopupWindow = new BydPopUpWindow(context, attrs, defStyleAttr, defStyleRes);
    }

    public BydPopupMenu(View contentView, int width, int height, boolean isRemoveFold) {
        mPopupWindow = new BydPopUpWindow(contentView, width, height, isRemoveFold);
    }

    /**
     * 构造方法
     *
     * @param context 上下文
     */
    public BydPopupMenu(Context context) {
        this(context, (AttributeSet) null);
    }

    /**
     * 构造方法
     *
     * @param context 上下文
     * @param attrs   属性
     */
    public BydPopupMenu(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BydPopupMenu(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }


    /**
     * 构造方法
     *
     * @param contentView 显示内容的view
     */
    public BydPopupMenu(View contentView) {
        this(contentView, 0, 0);
    }

    /**
     * 构造方法
     *
     * @param contentView 显示内容的view
     * @param width       弹窗的宽
     * @param height      弹窗的高
     */
    public BydPopupMenu(View contentView, int width, int height) {
        this(contentView, width, height, false);
    }

    /**
     * Same as the three-argument list constructor with a limit of DEFAULT_TEXT_LINE (3) lines per
     * item.
     */
    public BydPopupMenu(Context context, ArrayList<BydPopupItem> itemList) {
        this(context, itemList, DEFAULT_TEXT_LINE);
    }

    /**
     * 构造方法
     *
     * @param context  上下文
     * @param itemList item对象集合
     */
    public BydPopupMenu(Context context, ArrayList<BydPopupItem> itemList, int maxLine) {
        // The style id and expanded-screen flag must be resolved before initPopupWindow, because
        // getAttrsValue picks the panel layout from the style id and the window is made focusable
        // from the flag.
        mContext = context;
        mItemList = itemList;
        TypedValue typedValue = new TypedValue();
        if (mContext.getTheme().resolveAttribute(R.attr.sysBydPopupMenuSt, typedValue, true)) {
            mExplicitStyleId = typedValue.resourceId;
        }
        TypedValue deviceTypeValue = new TypedValue();
        boolean deviceTypeResult = mContext.getTheme().resolveAttribute(R.attr.bydDeviceType, deviceTypeValue, true);
        if (deviceTypeResult) {
            // Updated only when the theme defines bydDeviceType; otherwise the static keeps the
            // value from an earlier menu.
            mIsExpandedScreen = ViewUtil.isExpandedScreen(deviceTypeValue.data);
        }
        // Baseline for the night-mode comparison in onConfigurationChanged.
        mLastUiMode = mContext.getResources().getConfiguration().uiMode;

        // Must be set before the adapter creates view holders, since each new row reads it.
        mMaxTextMaxLine = maxLine;
        // 1.初始化PopupWindow
        initPopupWindow();
        // 2.初始化Item布局，数据集合
        initContentView();

    }


    /*******************************************************************************************************************
     *
     *                         BydPopupMenu 初始化方法
     *
     ******************************************************************************************************************/

    /**
     * 初始化方法
     */
    private void initPopupWindow() {
        // Inflates mPwContentView first; the window below is built around that view.
        getAttrsValue();
        // A null list leaves the count at 0, which makes getPopupWindow mark the window as not to
        // be shown.
        if (null != mItemList) {
            mListItemCount = mItemList.size();
        }
        // Any window from another constructor is replaced; the window wraps the inflated panel at
        // its natural size.
        mPopupWindow = new BydPopUpWindow(mPwContentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // On expanded screens the window takes focus so ENTER key events reach the rows' key
        // listeners.
        if (mIsExpandedScreen) {
            mPopupWindow.setFocusable(true);
        }
        // 标记为自定义PopupWindow
        mPopupWindow.mIsCustomPw = true;
        // 关联当前PopupMenu
        mPopupWindow.mBydPopupMenu = BydPopupMenu.this;
    }


    private void getAttrsValue() {
        // LayoutInflater 转换BydPopupMenu-panel-Layout
        // Without a popup menu style the default panel layout is used.
        int layoutId = R.layout.byd_popup_menu_layout;
        // With a popup menu style, its layout attribute chooses the panel layout, falling back to
        // the default layout when the attribute is absent.
        if (mExplicitStyleId != 0) {
            // 从当前context中获取相关的Resources信息
            mContext.getResources();

            // 从context对应的theme中获取当前样式元素信息
            TypedArray styleTypedArray = mContext.getTheme().obtainStyledAttributes(mExplicitStyleId, R.styleable.BydPopupMenu);
            // 获取当前panel布局样式ID
            layoutId = styleTypedArray.getResourceId(R.styleable.BydPopupMenu_layout, R.layout.byd_popup_menu_layout);

            // recycle styleTypedArray
            styleTypedArray.recycle();
        }
        // 获取绑定的布局
        mPwContentView = LayoutInflater.from(mContext).inflate(layoutId, null);
        // 设置布局圆角和阴影
        mPwContentView.setClipToOutline(true);


        // Kept for the CardView color updates made in onConfigurationChanged.
        mContentLayout = mPwContentView.findViewById(R.id.content_layout);
    }


    /**
     * 初始化Item(内容)布局，数据集合
     */
    private void initContentView() {
        // The panel layout must contain a pw_recycler_view, because the list is configured on it
        // below without a null check.
        mRecyclerView = mPwContentView.findViewById(R.id.pw_recycler_view);

        mVerticalOverScrollView = mPwContentView.findViewById(R.id.vertical_over_scroll_view);

        // 设置弹出窗口数组数据
        mPwAdapter = new BydPopupMenuAdapter(mContext, mItemList, mPopupWindow);

        // A LinearLayoutManager lays the items out as a single vertical list.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));// 创建布局管理

        // The adapter holds the same list object as mItemList, so checked flags it sets are
        // visible through this menu too.
        mRecyclerView.setAdapter(mPwAdapter);
    }


    /**
     * 设置选中模式
     *
     * @param position
     * @return BydPopupMenu
     */
    public BydPopupMenu setChecked(int position) {
        // The adapter is null for menus built without an item list, making this a no-op.
        if (null != mPwAdapter) {
            // Clears every item's checked flag and checks only the given index, so the position
            // must be inside the list.
            mPwAdapter.setChecked(position);
        }
        return this;
    }

    /**
     * Gives the first row as the initial focus target on expanded screens; null elsewhere, and
     * also null when row 0 has not been laid out yet.
     */
    protected ViewHolder getInitFocusHolder() {
        if (mIsExpandedScreen) {
            return (ViewHolder) mRecyclerView.findViewHolderForLayoutPosition(0);
        }
        return null;
    }

    /**
     * BydPopupMenu设置是否显示选中icon
     *
     * @param visible
     * @return BydPopupMenu
     */
    public BydPopupMenu setChoiceIconVisible(boolean visible) {
        // Only the adapter's visibility flag changes; each row's choice icon is then refreshed
        // through the image payload.
        if (null != mPwAdapter) {
            mPwAdapter.setChoiceIconVisible(visible);
        }
        return this;
    }


    /*******************************************************************************************************************
     *
     *                           PopupMenu内部类，自定义适配器
     *
     ******************************************************************************************************************/

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textView;
        ImageView choiceIcon;

        ImageView divider;

        /**
         * Views are looked up by id, so any item layout chosen through the style must use these
         * ids; only choiceIcon is null-checked before use.
         */
        public ViewHolder(View view) {
            super(view);
            // define item
            this.imageView = view.findViewById(R.id.pw_item_image);
            this.textView = view.findViewById(R.id.pw_item_text_view);
            this.choiceIcon = view.findViewById(R.id.pw_item_choice_icon);
            this.divider = view.findViewById(R.id.pw_item_divider);
        }

    }


    /**
     * BydPopupMenu内部适配器，用于每个菜单item填充数据
     */
    static class BydPopupMenuAdapter extends RecyclerView.Adapter<ViewHolder> {
        // Original Context
        private final Context mContext;
        /**
         * Same list instance as the menu's mItemList, so check-state changes here are shared with
         * it.
         */
        private ArrayList<BydPopupItem> mAdapterItemList = new ArrayList<>();
        private final BydPopUpWindow mBydPopupWindow;

        /**
         * When false, every row hides its choice icon regardless of checked state.
         */
        private boolean mChoiceIconVisible = true;

        /**
         * Set by onChange before a reload and cleared once the row at mFocusItemViewPosition is
         * rebound and asks for focus.
         */
        private boolean mOnConfigChangeFlag;

        /**
         * One animator shared by all rows: a new press ends the previous fade before starting its
         * own.
         */
        private ValueAnimator mItemPressAnimator;

        /**
         * Payload tag that makes a rebind refresh only the choice icon instead of the whole row.
         */
        private final String PAY_LOADS_IMAGE = "image";
        /**
         * constructor
         *
         * @param context Context
         * @param itemList data set
         */
        public BydPopupMenuAdapter(Context context, ArrayList<BydPopupItem> itemList, BydPopUpWindow bydPopupWindow) {
            mContext = context;
            mAdapterItemList = itemList;
            mBydPopupWindow = bydPopupWindow;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated without a parent, so layout params are set explicitly below; when a style
            // exists the default view is replaced by the style's item layout.
            View view = LayoutInflater.from(mContext).inflate(R.layout.byd_popup_menu_item_layout, null);
            if (mExplicitStyleId != 0) {
                TypedArray typedArray = mContext.getTheme().obtainStyledAttributes(mExplicitStyleId, R.styleable.BydPopupMenu);
                // Falls back to the default item layout when the style has no
                // listPreferredItemLayout.
                int layoutId = typedArray.getResourceId(R.styleable.BydPopupMenu_listPreferredItemLayout, R.layout.byd_popup_menu_item_layout);
                view = LayoutInflater.from(mContext).inflate(layoutId, null);
                typedArray.recycle();
            }
            // Rows fill the list width and size their height to their text.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            final ViewHolder viewHolder = new ViewHolder(view);
            // Applies the static line limit, 3 unless a maxLine was given.
            viewHolder.textView.setMaxLines(mMaxTextMaxLine);
            return viewHolder;
        }


        /**
         * 设置选中模式
         *
         * @param index
         */
        public void setChecked(int index) {
            // Unchecking every item before checking one keeps at most one item checked.
            if (null != mAdapterItemList) {
                for (BydPopupItem bydPopupItem : mAdapterItemList) {
                    bydPopupItem.setChecked(false);
                }
                mAdapterItemList.get(index).setChecked(true);
                notifyItemImageChanged();
            }
        }

        public void setChoiceIconVisible(boolean visible) {
            if (null != mAdapterItemList) {
                mChoiceIconVisible = visible;
                notifyItemImageChanged();
            }
        }

        /**
         * Sends the image payload to every row so only choice icons are redrawn; an empty list
         * sends nothing.
         */
        private void notifyItemImageChanged(){
            if (!mAdapterItemList.isEmpty()){
                for (int i = 0; i < mAdapterItemList.size(); i++) {
                    notifyItemChanged(i, PAY_LOADS_IMAGE);
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
            // An empty payload list means a full bind; otherwise only the image tag is handled and
            // other payloads are ignored.
            if (payloads.isEmpty()) {
                bindHolder(holder,position);
            } else {
                for (Object payload : payloads) {
                    if (payload instanceof String && PAY_LOADS_IMAGE.equals(payload)) {
                        updateImageView(holder,position);
                    }
                }
            }
        }

        /**
         * The listeners are reinstalled on every full bind, so a recycled row always acts for its
         * current item.
         */
        private void bindHolder(@NonNull ViewHolder holder, int position) {
            addItemViewOnClicKListener(holder);
            bindView(holder, position);
        }

        private void addItemViewOnClicKListener(@NonNull ViewHolder holder) {
            // Click flow: uncheck all, check the clicked item, report its position to the window's
            // listener, then redraw the choice icons.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choice icon
                    for (BydPopupItem bydPopupItem : mAdapterItemList) {
                        bydPopupItem.setChecked(false);
                    }

                    // The position is read when the click happens, not captured at bind time, so a
                    // row that moved reports its current index.
                    int position = holder.getAdapterPosition();
                    if (mAdapterItemList.get(position) != null) {
                        mAdapterItemList.get(position).setChecked(true);
                    }
                    // The listener runs before the icons are redrawn and may be absent, in which
                    // case only the check state changes.
                    if (mBydPopupWindow != null && mBydPopupWindow.mListener != null) {
                        mBydPopupWindow.mListener.onItemClickable(position);
                    }
                    notifyItemImageChanged();
                }
            });

            holder.itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A fresh press-colored foreground is set on every touch event, including
                    // DOWN, so the row shows the press color while held.
                    ColorDrawable vd = getItemForegroundDrawable();
                    v.setForeground(vd);
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_UP:
                            // On expanded screens a tap also moves keyboard focus to the tapped
                            // row.
                            if (mIsExpandedScreen) {
                                v.requestFocus();
                            }
                            startAnimation(v, vd);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            v.setForeground(null);
                            break;
                        default:
                            break;
                    }
                    // Returning false lets the click listener above still receive the tap.
                    return false;
                }
            });

            holder.itemView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Handled only for ENTER on expanded screens; both key actions show the press
                    // color, only UP starts the fade, and returning false keeps the default key
                    // handling.
                    if (mIsExpandedScreen && keyCode == KeyEvent.KEYCODE_ENTER) {
                        ColorDrawable colorDrawable = getItemForegroundDrawable();
                        v.setForeground(colorDrawable);
                        switch (event.getAction()) {
                            case KeyEvent.ACTION_UP:
                                startAnimation(v, colorDrawable);
                                break;
                            default:
                                break;
                        }
                    }
                    return false;
                }
            });
        }

        private void startAnimation(final View v, final ColorDrawable vd) {
            // Update listeners are not removed here, so end() jumps the previous fade to its
            // transparent final frame and the earlier row's highlight clears at once.
            if (mItemPressAnimator != null && mItemPressAnimator.isRunning()) {
                mItemPressAnimator.removeAllListeners();
                mItemPressAnimator.end();
                mItemPressAnimator = null;
            }
            if (mItemPressAnimator != null && mItemPressAnimator.isRunning()) {
                return;
            }
            // Interpolates each ARGB channel from the theme's press color down to 0, which is
            // fully transparent.
            mItemPressAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), resolveColor(R.attr.bydPvtPopupMenuItemForegroundPressColor), 0);
            // The fade lasts 400 ms.
            mItemPressAnimator.setDuration(400);
            mItemPressAnimator.setInterpolator(new BydLinearInterpolatorInternal());
            mItemPressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int mValue = (int) animation.getAnimatedValue();
                    // Alpha falls linearly with progress; at fraction 0.5 it is (int)(255 * 0.5) =
                    // 127, and it multiplies with the interpolated color's own alpha.
                    int alphaValue = (int) (255 * (1 - animation.getAnimatedFraction()));
                    vd.setColor(mValue);
                    vd.setAlpha(alphaValue);
                    v.invalidate();
                }
            });
            mItemPressAnimator.start();
        }

        private int resolveColor(int value) {
            TypedValue typedValue = new TypedValue();

            // The resolve result is not checked; when the attribute is missing, data stays 0 and
            // the color is transparent.
            mContext.getTheme().resolveAttribute(value, typedValue, true);

            return typedValue.data;
        }

        private ColorDrawable getItemForegroundDrawable() {
            // A new drawable per call, so each press animates its own instance and does not change
            // a drawable another row still shows.
            return new ColorDrawable(resolveColor(R.attr.bydPvtPopupMenuItemForegroundPressColor));
        }

        /**
         * 绑定值id
         *
         * @param holder   ViewHolder
         * @param position 当前
         */
        private void bindView(@NonNull ViewHolder holder, int position) {
            // update data from this position & item details
            Drawable itemImg = mAdapterItemList.get(position).getItemImg();
            // GONE removes the image's space, so text-only items align to the row start.
            if (null == itemImg) {
                holder.imageView.setVisibility(View.GONE);
            } else {
                holder.imageView.setImageDrawable(itemImg);
                holder.imageView.setVisibility(View.VISIBLE);
            }
            // 加载文字内容
            holder.textView.setText(mAdapterItemList.get(position).getItemContent());


            // 加载选中/选中图标
            updateImageView(holder, position);

            // divider , last item divider INVISIBLE
            holder.divider.setVisibility(View.VISIBLE);
            // The last row's divider is INVISIBLE rather than GONE, so it keeps the same height as
            // other rows.
            if (mAdapterItemList.size() - 1 == position) {
                holder.divider.setVisibility(View.INVISIBLE);
            }

            if (mIsExpandedScreen) {
                // After a reload, the row that held focus before the change takes focus again, and
                // the flag is cleared so later binds leave focus alone.
                if (mOnConfigChangeFlag && mFocusItemViewPosition == position) {
                    holder.itemView.requestFocus();
                    mOnConfigChangeFlag = false;
                }
            }

        }

        private void updateImageView(@NonNull ViewHolder holder, int position) {
            // A layout without a choice icon view skips both branches.
            if (mChoiceIconVisible && holder.choiceIcon != null) {
                holder.choiceIcon.setVisibility(View.VISIBLE);
                // Unchecked rows keep a transparent background, which also clears the checked icon
                // from a recycled or newly unchecked row.
                holder.choiceIcon.setBackgroundColor(mContext.getColor(android.R.color.transparent));
                if (mAdapterItemList.get(position).isChecked()) {
                    holder.choiceIcon.setBackground(AppCompatResources.getDrawable(mContext, R.drawable.svg_pvt_popup_menu_checked_icon));
                }
            } else if (holder.choiceIcon != null) {
                holder.choiceIcon.setVisibility(View.GONE);
            }
        }

        /**
         * @return 获取列表中Item个数
         */
        @Override
        public int getItemCount() {
            // Reads the shared list directly, so its size is always the current number of items.
            return mAdapterItemList.size();
        }

        /**
         * Called just before the adapter is re-attached so the rebind can restore focus.
         */
        public void onChange() {
            mOnConfigChangeFlag = true;
        }
    }

    public BydPopUpWindow getPopupWindow() {
        // A menu with no items is marked as not to be shown before the window is handed out.
        if (mListItemCount == 0) {
            mPopupWindow.mIsShowPw = false;
        }
        return mPopupWindow;
    }

    /**
     * Re-reads the style-dependent colors after a theme or night-mode change; fields keep their
     * old values when nothing resolves.
     */
    private void getAttrsRes() {
        if (mExplicitStyleId != 0) {
            // 从context对应的theme中获取当前样式元素信息
            TypedArray styleTypedArray = mContext.getTheme().obtainStyledAttributes(mExplicitStyleId, R.styleable.BydPopupMenu);

            mBackgroundColor = styleTypedArray.getColorStateList(R.styleable.BydPopupMenu_cardBackgroundColor);

            mThumbVertical = styleTypedArray.getDrawable(R.styleable.BydPopupMenu_android_scrollbarThumbVertical);

            // recycle styleTypedArray
            styleTypedArray.recycle();
        }
        TypedValue typedShadowColorValue = new TypedValue();
        mContext.getTheme().resolveAttribute(R.attr.bydPvtPopupMenuShadowColor, typedShadowColorValue, true);
        // A resourceId of 0 means the attribute did not resolve to a color resource, so the
        // previous shadow color is kept.
        if (typedShadowColorValue.resourceId != 0) {
            mShadowColor = mContext.getColor(typedShadowColorValue.resourceId);
        }
    }

    /**
     * Reloads only when the night bits changed or a theme id is pending; other configuration
     * changes leave the panel untouched.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        int newUiMode = mContext.getResources().getConfiguration().uiMode;
        //区分是否是夜间模式
        int uiModeNight = newUiMode & Configuration.UI_MODE_NIGHT_MASK;
        int lastUiModeNight = mLastUiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (uiModeNight != lastUiModeNight || mThemeId != 0) {
            mLastUiMode = newUiMode;
            if (mThemeId != 0) {
                // The pending theme is applied before the attributes are read, so getAttrsRes sees
                // the new theme's values.
                mContext.setTheme(mThemeId);
                mThemeId = 0;
            }
            // Must run before the colors below are applied, since it refreshes the fields they
            // use.
            getAttrsRes();

            if(null != mBackgroundColor) {
                ((CardView)mContentLayout).setCardBackgroundColor(mBackgroundColor);
            }
            // The thumb may be null when no style is set; it is passed on as is.
            if (null != mVerticalOverScrollView) {
                mVerticalOverScrollView.setVerticalScrollbarThumbDrawable(mThumbVertical);
            }
            // Note : 先保存当前滚动位置State
            mRecyclerViewState = mRecyclerView.getLayoutManager().onSaveInstanceState();
            // 获取焦点位置
            if (mIsExpandedScreen) {
                // Finds the adapter position of the focused row so bindView can give focus back to
                // it after the reload.
                mFocusItemViewPosition = mRecyclerView.getChildAdapterPosition(mRecyclerView.getFocusedChild());
            }
            // 配置切换后马上重新加载新的
            if (null != mPwAdapter) {
                // onChange must come first; re-setting the same adapter rebinds every row with the
                // new theme's colors and icons.
                mPwAdapter.onChange();
                mRecyclerView.setAdapter(mPwAdapter);
            }
            // Restoring the state saved before the reload returns the list to its previous scroll
            // position.
            if(null != mRecyclerViewState) {
                mRecyclerView.getLayoutManager().onRestoreInstanceState(mRecyclerViewState);
            }

            // The shadow color is applied only when one was resolved.
            if(0 != mShadowColor){
                ((CardView)mContentLayout).setOutlineSpotShadowColor(mShadowColor);
            }
        }

    }

    /**
     * Stores the theme to apply, then runs the normal change path, which the non-zero theme id
     * forces into a reload.
     */
    public void onConfigurationChanged(Configuration newConfig, int themeId) {
        mThemeId = themeId;
        onConfigurationChanged(newConfig);
    }
}
