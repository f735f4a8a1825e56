package com.fenvevia.viewsup;

import android.view.MotionEvent;
import android.view.View;

import com.fenvevia.viewsup.adapters.IOverScrollDecoratorAdapter;

/**
 * The base class supplies the bounce logic; this class supplies Y-axis attributes and translation.
 */
public class VerticalOverScrollBounceEffectDecorator extends OverScrollBounceEffectDecoratorBase {

    public boolean isInAbsoluteStart() {
        return mViewAdapter.isInAbsoluteStart();
    }

    public boolean isInAbsoluteEnd() {
        return mViewAdapter.isInAbsoluteEnd();
    }

    public VerticalOverScrollBounceEffectDecorator(IOverScrollDecoratorAdapter adapter) {
        // Defaults are a forward drag ratio of 3, a backward one of 1, a deceleration of -72000,
        // no distance limit, a duration of -1 and a scale of 1.
        this(adapter, 3, 1, -36 * 2000f, Float.MAX_VALUE, -1, 1);
    }

    public VerticalOverScrollBounceEffectDecorator(IOverScrollDecoratorAdapter adapter, float maxOverScrollDistance, long wholeAnimationDuration) {
        this(adapter, 3, 1, -36 * 2000f, maxOverScrollDistance, wholeAnimationDuration, 1);
    }

    public VerticalOverScrollBounceEffectDecorator(IOverScrollDecoratorAdapter adapter, float maxOverScrollDistance, long wholeAnimationDuration, float overScrollScale) {
        this(adapter, 3, 1, -36 * 2000f, maxOverScrollDistance, wholeAnimationDuration, overScrollScale);
    }

    public VerticalOverScrollBounceEffectDecorator(IOverScrollDecoratorAdapter adapter, float dragRatioFwd, float dragRatioBck, float deceleration, float maxOverScrollDistance, long wholeAnimationDuration, float overScrollScale) {
        // The base constructor takes the deceleration before the two drag ratios, so the arguments
        // are passed in a different order from this constructor's.
        super(adapter, deceleration, dragRatioFwd, dragRatioBck, maxOverScrollDistance, wholeAnimationDuration, overScrollScale);
    }

    @Override
    protected MotionAttributes createMotionAttributes() {
        return new MotionAttributesVertical();
    }

    @Override
    protected AnimationAttributes createAnimationAttributes() {
        return new AnimationAttributesVertical();
    }

    @Override
    protected void translateView(View view, float value) {
        view.setTranslationY(value);
    }

    @Override
    protected void translateViewAndEvent(View view, float value, MotionEvent ev) {
        view.setTranslationY(value);
        // offsetLocation adds a delta. Shifting by value minus the current Y puts pointer 0 at Y =
        // value. For example, Y 120 and value 30 give a delta of -90, so Y becomes 30.
        ev.offsetLocation(0, value - ev.getY(0));
    }

    protected static class MotionAttributesVertical extends MotionAttributes {
        @Override
        public boolean init(View view, MotionEvent event) {
            // With no historical sample in this event there is no delta to judge the direction
            // from.
            if (event.getHistorySize() == 0)
                return false;

            // The comparison is against sample 0, the oldest one batched into this event.
            float deltaY = event.getY(0) - event.getHistoricalY(0, 0);
            float deltaX = event.getX(0) - event.getHistoricalX(0, 0);
            // Moves that are mainly horizontal are rejected; a tie counts as vertical.
            if (Math.abs(deltaY) < Math.abs(deltaX))
                return false;

            mAbsOffset = view.getTranslationY();
            mDeltaOffset = deltaY;
            // mDir is true only when Y grows. A delta of zero gives false.
            mDir = mDeltaOffset > 0;

            return true;
        }
    }

    protected static class AnimationAttributesVertical extends AnimationAttributes {
        public AnimationAttributesVertical() {
            mProperty = View.TRANSLATION_Y;
        }

        @Override
        protected void init(View view) {
            mAbsOffset = view.getTranslationY();
            // mMaxOffset is the view's full height.
            mMaxOffset = view.getHeight();
        }
    }
}
