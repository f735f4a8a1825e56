/*
 * Static factories that wrap a scrollable view in an adapter and build a vertical or horizontal
 * bounce decorator for it. Each call creates a new decorator. The direction is fixed by the method
 * chosen or, for the adapter overloads, by the adapter's type and flag. The static variants use a
 * fixed distance of 155 dp and a duration of 200, and can defer creation until after layout so
 * that content fitting its container gets no bounce.
 */
package com.fenvevia.viewsup;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.fenvevia.viewsup.adapters.AbsListViewOverScrollDecorAdapter;
import com.fenvevia.viewsup.adapters.HorizontalScrollViewOverScrollDecorAdapter;
import com.fenvevia.viewsup.adapters.IOverScrollDecoratorAdapter;
import com.fenvevia.viewsup.adapters.NestedFragLayoutAdapter;
import com.fenvevia.viewsup.adapters.NestedFrameLayoutScrollDecorAdapter;
import com.fenvevia.viewsup.adapters.ScrollViewOverScrollDecorAdapter;
import com.fenvevia.viewsup.adapters.StaticOverScrollDecorAdapter;

/**
 * 统一封装 scrollview相关的
 */
 
public class BydOverScrollHelper {


    public static final String TAG="BydOverScrollHelper";


    /**
     * 纵向
     */
    public static final int ORIENTATION_VERTICAL=0;

    /**
     * 水平
     */
    public static final int ORIENTATION_HORIZONTAL=1;


    /**
     * 水平的 NestedFragLayoutAdapter 使用水平回弹，其它一律使用纵向回弹。
     */
    public static IOverScrollDecor setUpOverScroll(IOverScrollDecoratorAdapter adapter,
                                                   float maxOverScrollDistance, long wholeAnimationDuration,
                                                   float overScrollScale) {
        // Same direction choice as the overload below; the only difference is that overScrollScale
        // is forwarded to the decorator.
        Log.d(TAG,"setUpOverScroll");
        if (adapter instanceof NestedFragLayoutAdapter) {
            NestedFragLayoutAdapter fragAdapter = (NestedFragLayoutAdapter) adapter;
            if (fragAdapter.isHorizontal()) {
                return new HorizontalOverScrollBounceEffectDecorator(adapter, maxOverScrollDistance, wholeAnimationDuration, overScrollScale);
            } else {
                return new VerticalOverScrollBounceEffectDecorator(adapter, maxOverScrollDistance, wholeAnimationDuration, overScrollScale);
            }
        } else {
            return new VerticalOverScrollBounceEffectDecorator(adapter, maxOverScrollDistance, wholeAnimationDuration, overScrollScale);
        }

    }

    /**
     * Takes no scale argument; the horizontal decorator then falls back to a scale of 1.
     */
    public static IOverScrollDecor setUpOverScroll(IOverScrollDecoratorAdapter adapter, float maxOverScrollDistance, long wholeAnimationDuration) {
        if (adapter instanceof NestedFragLayoutAdapter) {
            NestedFragLayoutAdapter fragAdapter = (NestedFragLayoutAdapter) adapter;
            if (fragAdapter.isHorizontal()) {
                return new HorizontalOverScrollBounceEffectDecorator(adapter, maxOverScrollDistance, wholeAnimationDuration);
            } else {
                return new VerticalOverScrollBounceEffectDecorator(adapter, maxOverScrollDistance, wholeAnimationDuration);
            }
        } else {
            return new VerticalOverScrollBounceEffectDecorator(adapter, maxOverScrollDistance, wholeAnimationDuration);
        }
    }

    /**
     * Initializes horizontal over-scroll bounce effect for HorizontalScrollView
     *
     * @param view HorizontalScrollView to be decorated
     */
    public static IOverScrollDecor setUpOverScroll(HorizontalScrollView view) {
        // Uses the horizontal decorator's defaults: unbounded distance and a duration of -1.
        return new HorizontalOverScrollBounceEffectDecorator(new HorizontalScrollViewOverScrollDecorAdapter(view));
    }

    /**
     * Initializes vertical over-scroll bounce effect for ScrollView
     *
     * @param view ScrollView to be decorated
     */
    private static IOverScrollDecor setUpOverScroll(ScrollView view, float maxOverScrollDistance, long wholeAnimationDuration) {
        return new VerticalOverScrollBounceEffectDecorator(new ScrollViewOverScrollDecorAdapter(view), maxOverScrollDistance, wholeAnimationDuration);
    }


    public static IOverScrollDecor setUpOverScroll(HorizontalScrollView view, float maxOverScrollDistance, long wholeAnimationDuration) {
        return new HorizontalOverScrollBounceEffectDecorator(new HorizontalScrollViewOverScrollDecorAdapter(view), maxOverScrollDistance, wholeAnimationDuration);
    }


    public static IOverScrollDecor setVerUpOverScroll(FrameLayout view, float maxOverScrollDistance, long wholeAnimationDuration) {

        // The nested adapter gets false as its second argument, the same value
        // StaticOverScrollDecorAdapter receives for vertical use below.
        return new VerticalOverScrollBounceEffectDecorator(new NestedFrameLayoutScrollDecorAdapter(view, false), maxOverScrollDistance, wholeAnimationDuration);
    }


    /**
     * Initializes vertical over-scroll bounce effect for GridView
     *
     * @param view GridView to be decorated
     */
    public static IOverScrollDecor setUpOverScroll(GridView view) {
        // No distance or duration is given, so the vertical decorator's own defaults apply.
        return new VerticalOverScrollBounceEffectDecorator(new AbsListViewOverScrollDecorAdapter(view));
    }

    /**
     * The distance is 155 dp converted to pixels by BydScrollerSupportedFrameLayout.dp2px, and the
     * duration is 200. The adapter's boolean is true only in the horizontal case. Any orientation
     * other than 0 or 1 throws IllegalArgumentException.
     */
    public static IOverScrollDecor setUpStaticOverScroll(View view, int orientation) {
        switch (orientation) {
            case ORIENTATION_VERTICAL:
                return new VerticalOverScrollBounceEffectDecorator(new StaticOverScrollDecorAdapter(view, false), BydScrollerSupportedFrameLayout.dp2px(155), 200);
            case ORIENTATION_HORIZONTAL:
                return new HorizontalOverScrollBounceEffectDecorator(new StaticOverScrollDecorAdapter(view, true), BydScrollerSupportedFrameLayout.dp2px(155), 200);
            default:
                throw new IllegalArgumentException("orientation");
        }
    }


    /**
     * Returns true only when child 0's measured height (its width for ORIENTATION_HORIZONTAL)
     * exceeds this view's. A view that is not a ViewGroup, or has no children, returns false.
     */
    public static boolean isOverOnePage(View tar, int orientation) {
        if (!(tar instanceof ViewGroup)) {
            return false;
        }
        View v = ((ViewGroup) tar).getChildAt(0);
        if (v == null) {
            return false;
        } else {
            // Compares the child's measured size with the container's laid-out size. Before layout
            // both can be 0, and 0 > 0 gives false.
            return orientation == ORIENTATION_HORIZONTAL ? v.getMeasuredWidth() > tar.getWidth() : v.getMeasuredHeight() > tar.getHeight();
        }


    }

    /**
     * With ignoreStaticViewOverScroll false, the decorator is built at once; with true, the
     * decision waits for the posted check. In neither path is the created decorator handed back to
     * the caller. The posted check runs once per call, so content that later grows past one page
     * gains no bounce from this call.
     */
    public static void setUpStaticOverScroll(View view, final int orientation, boolean ignoreStaticViewOverScroll) {

        //对于不满一屏的内容，不需要进行 回弹。
        if (ignoreStaticViewOverScroll) {
            // The check is posted so that it runs later, usually after layout has set the sizes.
            // When the content fits, no decorator is created at all.
            view.post(() -> {
                if(isOverOnePage(view, orientation)) {
                    setUpStaticOverScroll(view, orientation);
                }
            });

        } else {
            setUpStaticOverScroll(view, orientation);
        }

    }

}
