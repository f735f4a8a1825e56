package com.fenvevia.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * @Title:BydPopUpWindow
 * @Description:popup window which can show its content anchored beside a view
 */
public class BydPopUpWindow extends PopupWindow {
    private static final String TAG = "BydPopUpWindow";
    // define anchored popmenu alignment
    private static final int ANCHORED_GRAVITY_FIRST_PRIORITY = 1;
    private static final int ANCHORED_GRAVITY_SECOND_PRIORITY = 2;
    private static final int ANCHORED_GRAVITY_THIRD_PRIORITY = 3;
    private static final int ANCHORED_GRAVITY_FORTH_PRIORITY = 4;

    /**
     * Positions from adjustPopupWindowPositionAndAnim are passed with this gravity, so x and y
     * count from the window's top-start corner.
     */
    private static final int DEFAULT_ANCHORED_GRAVITY = Gravity.START | Gravity.TOP;

    protected OnPopupWindowItemChangeListener mListener;

    /**
     * Only consulted together with mIsShowPw: when this is true and mIsShowPw is false, every show
     * call returns without showing anything.
     */
    protected boolean mIsCustomPw;

    /**
     * Stays null unless assigned elsewhere; every use except the two-argument
     * onConfigurationChanged checks it for null first.
     */
    protected BydPopupMenu mBydPopupMenu;

    // default value : show popmenu
    protected boolean mIsShowPw = true;

    /**
     * Set only by the Context constructors and by the contentView constructors when the view is
     * non-null. The placement helpers read a dimension and the display size through it.
     */
    private Context mContext;

    /**
     * constructor
     */
    public BydPopUpWindow()
    {
        // Leaves mContext null. The fixed-side show methods then place the popup at the raw
        // offsets, and the automatic ones require a context.
        super();
        mBydPopupMenu = null;
    }

    /**
     * constructor
     * 
     * @param context : the context of popupwindow
     */
    public BydPopUpWindow(Context context) {
        this(context, null);
    }

    /**
     * constructor
     * 
     * @param context : the context of popupwindow
     * @param attrs : the AttributeSet which attached to popupwindow
     */
    public BydPopUpWindow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * constructor
     * 
     * @param context : the context of popupwindow
     * @param attrs : the AttributeSet which attached to popupwindow
     * @param defStyleAttr : default style of view, general set 0 here
     */
    public BydPopUpWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * constructor
     * 
     * @param context : the context of popupwindow
     * @param attrs : the AttributeSet which attached to popupwindow
     * @param defStyleAttr : default style of view, general set 0 here
     * @param defStyleRes : default style resource, general set 0 here
     */
    public BydPopUpWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
    }

    /**
     * constructor
     * 
     * @param width
     * @param height
     */
    public BydPopUpWindow(int width, int height) {
        // Leaves mContext null, with the same effect on placement as the no-argument constructor.
        super(width, height);
    }

    /**
     * constructor
     * 
     * @param contentView : the view which will be shown as popupwindow
     */
    public BydPopUpWindow(View contentView) {
        super(contentView);
        if (contentView != null) {
            mContext = contentView.getContext();
        }
    }

    /**
     * constructor
     * 
     * @param contentView
     * @param width
     * @param height
     */
    public BydPopUpWindow(View contentView, int width, int height) {
        this(contentView, width, height, false);
    }

    /**
     * constructor
     * 
     * @param contentView
     * @param width
     * @param height
     * @param focusable
     */
    public BydPopUpWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        if (contentView != null) {
            mContext = contentView.getContext();
        }
    }

    /**
     * Display the popup window, if the parameter of constructor is a view, then
     * parent param only use anchor View to get WindowToken when passes in anchor
     * View as the param of parent, if anchor View is not attached to a window
     * yet, can't display the popupwindow, so the display method is invalid for
     * that anchor View
     * 
     * @param parent : a parent view to get the {@link android.view.View#getWindowToken()}
     *            token from
     * @param gravity : the gravity which controls the placement of the popup window
     * @param x : the popup's x location offset
     * @param y : the popup's y location offset
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y)
    {
        // Custom window with showing disabled: the call is dropped. Every showAtAnchorView and
        // automatic method ends here too, so they are suppressed as well.
        if (mIsCustomPw && !mIsShowPw) {
            return;
        }
        // Focus is requested on the initial item before the window is shown, on every show path.
        setInitFocusItem();
        super.showAtLocation(parent, gravity, x, y);
    }

    /**
     * Does nothing unless the menu exists and has an initial focus holder.
     */
    private void setInitFocusItem()
    {
        if (null != mBydPopupMenu && mBydPopupMenu.getInitFocusHolder() != null)
        {
            mBydPopupMenu.getInitFocusHolder().itemView.requestFocus();
        }
    }

    /**
     * Display the content view in a PopupWindow anchored to the bottom-left
     * corner of a view. If it cannot fit on screen, it will be clipped.
     * 
     * @param anchor : the view the popup window will be anchored to
     */
    @Override
    public void showAsDropDown(View anchor)
    {
        // Same suppression rule and focus step as showAtLocation.
        if (mIsCustomPw && !mIsShowPw) {
            return;
        }
        setInitFocusItem();

        super.showAsDropDown(anchor);
    }

    /**
     * Same as {@link #showAsDropDown(android.view.View)} but you can specify
     * offsets. The offsets will be provided to
     * {@link #update(android.view.View, int, int, int, int)} when the popup is
     * already showing.
     * 
     * @param anchor : the view the popup window will be anchored to
     * @param xOff : A horizontal offset from the starting point
     * @param yOff : A vertical offset from the starting point
     */
    @Override
    public void showAsDropDown(View anchor, int xOff, int yOff)
    {
        if (mIsCustomPw && !mIsShowPw) {
            return;
        }
        setInitFocusItem();

        super.showAsDropDown(anchor, xOff, yOff);
    }

    /**
     * Same as {@link #showAsDropDown(android.view.View)} but you can specify
     * offsets and the position of the popup window's anchor on the anchor view.
     * You can define the anchor's Gravity : {@link android.view.Gravity}.
     * 
     * @param anchor : the view the popup window will be anchored to
     * @param xOff : A horizontal offset from the starting point
     * @param yOff : A vertical offset from the starting point
     * @param gravity : the gravity which controls the placement of the popup
     *            window
     */
    @Override
    public void showAsDropDown(View anchor, int xOff, int yOff, int gravity)
    {
        if (mIsCustomPw && !mIsShowPw) {
            return;
        }
        setInitFocusItem();

        super.showAsDropDown(anchor, xOff, yOff, gravity);
    }

    /**
     * @Description: set the click listener of the content of the popupwindow,
     *               only taken for a custom popupwindow and a non-null listener
     * @param listener : the item selected listener
     */
    public void setOnItemClickListener(OnPopupWindowItemChangeListener listener)
    {
        // Ignored for non-custom windows; a null listener never clears one already set.
        if (mIsCustomPw) {
            if (listener != null){
                mListener = listener;
            }
        }
    }

    /**
     * @Function: onConfigurationChanged
     * @Description: pass the config changed event to the popmenu of a custom
     *               popupwindow
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        // A null config or a non-custom window is dropped here, unlike the two-argument overload.
        if (null != newConfig && mIsCustomPw) {
            if(null != mBydPopupMenu) {
                mBydPopupMenu.onConfigurationChanged(newConfig);
            }
        }
    }

    /**
     * @throws NullPointerException : if mBydPopupMenu is null
     * @Description: response to the config changed event by custom mode
     * @param newConfig : changed config
     * @param mode : layout mode passed to the popmenu
     */
    public void onConfigurationChanged(Configuration newConfig, int mode)
    {
        // No null or mIsCustomPw check: mBydPopupMenu must be set before calling, and mode is
        // forwarded for any window.
        mBydPopupMenu.onConfigurationChanged(newConfig, mode);
    }

    /**
     * Returns fit flags in the fixed order {above, below, left, right}. Callers read [1] for below
     * and [2] for left, so the order must not change. The tests are the same as in
     * calculatePopupWindowGravity.
     */
    private boolean[] checkPossibleGravity(View anchor , View bydPopupMenu){
        int[] anchoredViewLocation = new int[2];
        anchor.getLocationInWindow(anchoredViewLocation);
        int anchoredTopY = anchor.getHeight();
        int anchoredLeftX = anchor.getWidth();

        // screen height, width
        int screenHeight = getScreenHeight(mContext);
        int screenWidth = getScreenWidth(mContext);

        // A 0 spec is MeasureSpec.UNSPECIFIED with size 0, so the content reports its own wanted
        // size.
        bydPopupMenu.measure(0, 0);
        // Height and width are measured from content, as in adjustPopupWindowPositionAndAnim.
        int PopupWindowHeight = bydPopupMenu.getMeasuredHeight();
        int PopupWindowWidth = bydPopupMenu.getMeasuredWidth();

        // menu margin offset
        int xOffsetForMenu = mContext.getResources()
                .getDimensionPixelSize(R.dimen.sys_popup_menu_x_offset);

        // menu can show left side
        boolean isPopupAlignLeft = anchoredViewLocation[0] - xOffsetForMenu > PopupWindowWidth;

        // menu can show right side
        boolean isPopupAlignRight = anchoredViewLocation[0] + anchoredLeftX + xOffsetForMenu
                + PopupWindowWidth < screenWidth;

        // menu can show upon
        boolean isPopupAlignAbove = anchoredViewLocation[1] + anchoredTopY > PopupWindowHeight;

        // menu can show below
        boolean isPopupAlignBelow = anchoredViewLocation[1] + PopupWindowHeight < screenHeight;

        return new boolean[]{isPopupAlignAbove,isPopupAlignBelow, isPopupAlignLeft, isPopupAlignRight};
    }

    /**
     * Returns the first placement that fits, in the order below-left 1, below-right 2, above-left
     * 3, above-right 4, or 0 when none fits. Left means the popup sits left of the anchor with a
     * gap of sys_popup_menu_x_offset: anchor x 500, gap 16 and width 300 give 484 > 300, so it
     * fits. Below means the popup top lines up with the anchor top and must end before the screen
     * height. Above means its bottom lines up with the anchor bottom and its top must stay above
     * 0.
     */
    private int calculatePopupWindowGravity(View anchor , View bydPopupMenu){

        int[] anchoredViewLocation = new int[2];
        anchor.getLocationInWindow(anchoredViewLocation);
        int anchoredTopY = anchor.getHeight();
        int anchoredLeftX = anchor.getWidth();

        // screen height, width
        int screenHeight = getScreenHeight(mContext);
        int screenWidth = getScreenWidth(mContext);

        bydPopupMenu.measure(0, 0);
        int PopupWindowHeight = bydPopupMenu.getMeasuredHeight();
        int PopupWindowWidth = bydPopupMenu.getMeasuredWidth();

        // menu margin offset
        int xOffsetForMenu = mContext.getResources()
                .getDimensionPixelSize(R.dimen.sys_popup_menu_x_offset);

        // menu can show left side
        boolean isPopupAlignLeft = anchoredViewLocation[0] - xOffsetForMenu > PopupWindowWidth;

        // menu can show right side
        boolean isPopupAlignRight = anchoredViewLocation[0] + anchoredLeftX + xOffsetForMenu
                + PopupWindowWidth < screenWidth;

        // menu can show upon
        boolean isPopupAlignAbove = anchoredViewLocation[1] + anchoredTopY > PopupWindowHeight;

        // menu can show below
        boolean isPopupAlignBelow = anchoredViewLocation[1] + PopupWindowHeight < screenHeight;

        // 1. try - 'bottom left' alignment
        // 2. try - 'bottom right' alignment
        // 3. try - 'top left' alignment
        // 4. try - 'top right' alignment
        if (isPopupAlignLeft && isPopupAlignBelow) {
            // align to bottom left
            return ANCHORED_GRAVITY_FIRST_PRIORITY;
        } else if (isPopupAlignRight && isPopupAlignBelow) {
            // align to bottom right
            return ANCHORED_GRAVITY_SECOND_PRIORITY;
        } else if (isPopupAlignLeft && isPopupAlignAbove) {
            // align to top left
            return ANCHORED_GRAVITY_THIRD_PRIORITY;
        } else if (isPopupAlignRight && isPopupAlignAbove) {
            // align to top right
            return ANCHORED_GRAVITY_FORTH_PRIORITY;
        } else {
            // Nothing fits; the caller then shows at the raw offsets with no gravity and no new
            // animation.
            return 0;
        }

    }

    /**
     * calculate the x, y position of the popup window beside the anchor view
     * for the given priority and set the matching animation
     *
     * @param anchor
     * @param bydPopupMenu
     * @param priority
     * @return int[] { x, top }
     */
    private int[] adjustPopupWindowPositionAndAnim(View anchor ,View bydPopupMenu, int priority)
    {

        // Stays {0, 0} for null input or an unknown priority, so callers then show at their
        // offsets alone.
        int[] topLeftPointCoordinate = new int[2];

        if (anchor == null || bydPopupMenu == null || mContext == null) {
            Log.d(TAG, "adjustPopupWindowPositionAndAnim but parameter is null , return ");
            return topLeftPointCoordinate;
        }
        // anchored left top corner of origin coordinate
        int[] anchoredViewLocation = new int[2];
        anchor.getLocationInWindow(anchoredViewLocation);
        int anchoredTopY = anchor.getHeight();
        int anchoredLeftX = anchor.getWidth();

        bydPopupMenu.measure(0, 0);
        // Here the height is the measured content height, so the above placements end exactly at
        // the anchor bottom.
        int PopupWindowHeight = bydPopupMenu.getMeasuredHeight();
        int PopupWindowWidth = bydPopupMenu.getMeasuredWidth();

        // menu margin offset
        int xOffsetForMenu = mContext.getResources()
                .getDimensionPixelSize(R.dimen.sys_popup_menu_x_offset);

        switch (priority)
        {
            // x = anchor x - popup width - gap: anchor x 500, width 300 and gap 16 give 184, which
            // leaves the right edge 16 px left of the anchor.
            case ANCHORED_GRAVITY_FIRST_PRIORITY:
                // align to bottom left
                topLeftPointCoordinate[0] = anchoredViewLocation[0] - PopupWindowWidth
                        - xOffsetForMenu;
                // Top edge aligned with the anchor top, so the popup grows downward from it.
                topLeftPointCoordinate[1] = anchoredViewLocation[1];
                // The animation style must be set before showAtLocation; PopupWindow applies a
                // changed style only on the next show or update.
                setAnimationStyle(R.style.Sys_PopupMenu_AnimationDownLeft);
                return topLeftPointCoordinate;
            // x starts one gap past the anchor's right edge: anchor x 500, anchor width 100 and
            // gap 16 give 616.
            case ANCHORED_GRAVITY_SECOND_PRIORITY:
                // align to bottom right
                topLeftPointCoordinate[0] = anchoredViewLocation[0] + anchoredLeftX
                        + xOffsetForMenu;
                topLeftPointCoordinate[1] = anchoredViewLocation[1];
                setAnimationStyle(R.style.Sys_PopupMenu_AnimationDownRight);
                return topLeftPointCoordinate;
            case ANCHORED_GRAVITY_THIRD_PRIORITY:
                // align to top left
                topLeftPointCoordinate[0] = anchoredViewLocation[0] - PopupWindowWidth
                        - xOffsetForMenu;
                // Bottom edge aligned with the anchor bottom: anchor y 400, anchor height 60 and
                // popup height 200 give a top of 260.
                topLeftPointCoordinate[1] = anchoredViewLocation[1] + anchoredTopY
                        - PopupWindowHeight;
                setAnimationStyle(R.style.Sys_PopupMenu_AnimationUpLeft);
                return topLeftPointCoordinate;
            case ANCHORED_GRAVITY_FORTH_PRIORITY:
                // align to top right
                topLeftPointCoordinate[0] = anchoredViewLocation[0] + anchoredLeftX
                        + xOffsetForMenu;
                topLeftPointCoordinate[1] = anchoredViewLocation[1] + anchoredTopY
                        - PopupWindowHeight;
                setAnimationStyle(R.style.Sys_PopupMenu_AnimationUpRight);
                return topLeftPointCoordinate;
            // Unknown priority: coordinates stay {0, 0} and the previous animation style is kept.
            default:
                break;
        }
        return topLeftPointCoordinate;
    }

    /**
     * Places the popup left of the anchor, growing downward, without any fit check; xOffset and
     * yOffset are added after placement.
     */
    public void showAtAnchorViewLeftBottom(View anchoredView, int xOffset, int yOffset)
    {
        int[] posXY = adjustPopupWindowPositionAndAnim(anchoredView, getContentView(), ANCHORED_GRAVITY_FIRST_PRIORITY);
        showAtLocation(anchoredView, DEFAULT_ANCHORED_GRAVITY, posXY[0] + xOffset, posXY[1] + yOffset);
    }

    public void showAtAnchorViewRightBottom(View anchoredView, int xOffset, int yOffset)
    {
        int[] posXY = adjustPopupWindowPositionAndAnim(anchoredView, getContentView(), ANCHORED_GRAVITY_SECOND_PRIORITY);
        showAtLocation(anchoredView, DEFAULT_ANCHORED_GRAVITY, posXY[0] + xOffset, posXY[1] + yOffset);
    }

    public void showAtAnchorViewLeftTop(View anchoredView, int xOffset, int yOffset)
    {
        int[] posXY = adjustPopupWindowPositionAndAnim(anchoredView, getContentView(), ANCHORED_GRAVITY_THIRD_PRIORITY);
        showAtLocation(anchoredView, DEFAULT_ANCHORED_GRAVITY, posXY[0] + xOffset, posXY[1] + yOffset);
    }

    public void showAtAnchorViewRightTop(View anchoredView, int xOffset, int yOffset)
    {
        int[] posXY = adjustPopupWindowPositionAndAnim(anchoredView, getContentView(), ANCHORED_GRAVITY_FORTH_PRIORITY);
        showAtLocation(anchoredView, DEFAULT_ANCHORED_GRAVITY, posXY[0] + xOffset, posXY[1] + yOffset);
    }

    /**
     * Side fixed to left; below is used when it fits, otherwise above, without checking that above
     * fits.
     */
    public void showLeftAndVerticalAutomatic(View anchoredView, int xOffset, int yOffset) {
        boolean[] gravitys = checkPossibleGravity(anchoredView, getContentView());
        if(gravitys[1]) {
            int[] posXY = adjustPopupWindowPositionAndAnim(anchoredView, getContentView(), ANCHORED_GRAVITY_FIRST_PRIORITY);
            showAtLocation(anchoredView, DEFAULT_ANCHORED_GRAVITY, posXY[0] + xOffset, posXY[1] + yOffset);
        } else {
            int[] posXY = adjustPopupWindowPositionAndAnim(anchoredView, getContentView(), ANCHORED_GRAVITY_THIRD_PRIORITY);
            showAtLocation(anchoredView, DEFAULT_ANCHORED_GRAVITY, posXY[0] + xOffset, posXY[1] + yOffset);
        }
    }

    /**
     * Side fixed to right; below is used when it fits, otherwise above, without checking that
     * above fits.
     */
    public void showRightAndVerticalAutomatic(View anchoredView, int xOffset, int yOffset) {
        boolean[] gravitys = checkPossibleGravity(anchoredView, getContentView());
        if(gravitys[1]) {
            int[] posXY = adjustPopupWindowPositionAndAnim(anchoredView, getContentView(), ANCHORED_GRAVITY_SECOND_PRIORITY);
            showAtLocation(anchoredView, DEFAULT_ANCHORED_GRAVITY, posXY[0] + xOffset, posXY[1] + yOffset);
        } else {
            int[] posXY = adjustPopupWindowPositionAndAnim(anchoredView, getContentView(), ANCHORED_GRAVITY_FORTH_PRIORITY);
            showAtLocation(anchoredView, DEFAULT_ANCHORED_GRAVITY, posXY[0] + xOffset, posXY[1] + yOffset);
        }
    }

    /**
     * Always grows upward; left when it fits, otherwise right, without checking that right fits.
     */
    public void showTopAndHorizontalAutomatic(View anchoredView, int xOffset, int yOffset) {
        boolean[] gravitys = checkPossibleGravity(anchoredView, getContentView());
        if(gravitys[2]) {
            int[] posXY = adjustPopupWindowPositionAndAnim(anchoredView, getContentView(), ANCHORED_GRAVITY_THIRD_PRIORITY);
            showAtLocation(anchoredView, DEFAULT_ANCHORED_GRAVITY, posXY[0] + xOffset, posXY[1] + yOffset);
        } else {
            int[] posXY = adjustPopupWindowPositionAndAnim(anchoredView, getContentView(), ANCHORED_GRAVITY_FORTH_PRIORITY);
            showAtLocation(anchoredView, DEFAULT_ANCHORED_GRAVITY, posXY[0] + xOffset, posXY[1] + yOffset);
        }
    }

    /**
     * Always grows downward; left when it fits, otherwise right, without checking that right fits.
     */
    public void showBottomAndHorizontalAutomatic(View anchoredView, int xOffset, int yOffset) {
        boolean[] gravitys = checkPossibleGravity(anchoredView, getContentView());
        if(gravitys[2]) {
            int[] posXY = adjustPopupWindowPositionAndAnim(anchoredView, getContentView(), ANCHORED_GRAVITY_FIRST_PRIORITY);
            showAtLocation(anchoredView, DEFAULT_ANCHORED_GRAVITY, posXY[0] + xOffset, posXY[1] + yOffset);
        } else {
            int[] posXY = adjustPopupWindowPositionAndAnim(anchoredView, getContentView(), ANCHORED_GRAVITY_SECOND_PRIORITY);
            showAtLocation(anchoredView, DEFAULT_ANCHORED_GRAVITY, posXY[0] + xOffset, posXY[1] + yOffset);
        }
    }

    /**
     * The fit check and the placement each measure the content again. Case 0 uses
     * Gravity.NO_GRAVITY with the raw offsets and keeps the last animation style.
     */
    public void showPopupViewDirectionAutomatic(View anchoredView, int xOffset, int yOffset) {

        int bestGravity = calculatePopupWindowGravity(anchoredView, getContentView());

        switch (bestGravity) {
            case 0:
                showAtLocation(anchoredView, Gravity.NO_GRAVITY, xOffset, yOffset);
            break;
            case BydPopUpWindow.ANCHORED_GRAVITY_FIRST_PRIORITY: {
                int[] posXY = adjustPopupWindowPositionAndAnim(anchoredView, getContentView(), ANCHORED_GRAVITY_FIRST_PRIORITY);
                showAtLocation(anchoredView, DEFAULT_ANCHORED_GRAVITY, posXY[0] + xOffset, posXY[1] + yOffset);
            } break;
            case BydPopUpWindow.ANCHORED_GRAVITY_SECOND_PRIORITY: {
                int[] posXY = adjustPopupWindowPositionAndAnim(anchoredView, getContentView(), ANCHORED_GRAVITY_SECOND_PRIORITY);
                showAtLocation(anchoredView, DEFAULT_ANCHORED_GRAVITY, posXY[0] + xOffset, posXY[1] + yOffset);
            } break;
            case BydPopUpWindow.ANCHORED_GRAVITY_THIRD_PRIORITY: {
                int[] posXY = adjustPopupWindowPositionAndAnim(anchoredView, getContentView(), ANCHORED_GRAVITY_THIRD_PRIORITY);
                showAtLocation(anchoredView, DEFAULT_ANCHORED_GRAVITY, posXY[0] + xOffset, posXY[1] + yOffset);
            } break;
            case BydPopUpWindow.ANCHORED_GRAVITY_FORTH_PRIORITY: {
                int[] posXY = adjustPopupWindowPositionAndAnim(anchoredView, getContentView(), ANCHORED_GRAVITY_FORTH_PRIORITY);
                showAtLocation(anchoredView, DEFAULT_ANCHORED_GRAVITY, posXY[0] + xOffset, posXY[1] + yOffset);
            } break;
            default:
                break;
        }
    }

    /**
     * Size of the default display in pixels; it is compared against anchor positions taken with
     * getLocationInWindow.
     */
    private int getScreenWidth(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        return point.x;
    }
    private int getScreenHeight(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        return point.y;
    }
}
