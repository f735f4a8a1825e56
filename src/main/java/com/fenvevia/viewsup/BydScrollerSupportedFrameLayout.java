package com.fenvevia.viewsup;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.fenvevia.viewsup.adapters.ICustomerOverScrollDecoratorAdapter;
import com.fenvevia.viewsup.adapters.NestedFragLayoutAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Frame that gives its scrolling child the bounce over-scroll: each child added is offered to the
 * registered adapter generators, and the first adapter that takes the view (setView true) gets a
 * bounce decorator. A child that is a BydScrollerTouchChildView learns the decorator's axis.
 */
public class BydScrollerSupportedFrameLayout extends FrameLayout {

    /**
     * Shared by every frame in the process and guarded by its own monitor.
     */
    private static final List<AdapterGenerator> sAdapterGenerators = new ArrayList<>();

    private final int mScaledTouchSlop;
    private IOverScrollDecor mOverScrollDecor;

    public BydScrollerSupportedFrameLayout(Context context) {
        this(context, null);
    }

    public BydScrollerSupportedFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BydScrollerSupportedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Registers a generator for every frame created afterwards; the same generator is kept once.
     */
    public static void addAdapterGenerator(AdapterGenerator generator) {
        synchronized (sAdapterGenerators) {
            if (generator != null && !sAdapterGenerators.contains(generator)) {
                sAdapterGenerators.add(generator);
            }
        }
    }

    /**
     * dp to px at the display's density, rounded.
     */
    public static int dp2px(int dp) {
        // Uses the system display density, not this view's context. At density 2.625, 10 dp gives
        // 26.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public int getScaledTouchSlop() {
        return mScaledTouchSlop;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // One decorator per frame: only the first child that an adapter accepts gets the bounce.
        if (mOverScrollDecor != null) {
            return;
        }
        List<AdapterGenerator> generators;
        synchronized (sAdapterGenerators) {
            // Copied under the lock so generators can be registered while this loop runs.
            generators = new ArrayList<>(sAdapterGenerators);
        }
        for (AdapterGenerator generator : generators) {
            // Each generator is asked for a fresh adapter per child.
            ICustomerOverScrollDecoratorAdapter adapter = generator.generate();
            if (adapter != null && adapter.setView(child) && adapter.getView() != null) {
                // dp2px(155) is 465 px at density 3.
                mOverScrollDecor = BydOverScrollHelper.setUpOverScroll(adapter, dp2px(155), 200);
                // Any adapter other than a horizontal NestedFragLayoutAdapter marks the child as
                // not horizontal.
                if (child instanceof BydScrollerTouchChildView) {
                    ((BydScrollerTouchChildView) child).setHorizontal(adapter instanceof NestedFragLayoutAdapter
                            && ((NestedFragLayoutAdapter) adapter).isHorizontal());
                }
                return;
            }
        }
    }
}
