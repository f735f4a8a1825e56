/*
 * Supplies the horizontal side of the bounce effect. It passes gesture and animation settings to
 * OverScrollBounceEffectDecoratorBase and overrides its hooks with X-axis versions: edge checks go
 * through the adapter, the view moves by translationX, and touch deltas and sizes are read along
 * X. Its motion attributes accept a gesture only when it is at least as horizontal as vertical.
 * Its animation attributes animate TRANSLATION_X, bounded by the view's width.
 */
package com.fenvevia.viewsup;

import android.view.MotionEvent;
import android.view.View;

import com.fenvevia.viewsup.adapters.IOverScrollDecoratorAdapter;

public class HorizontalOverScrollBounceEffectDecorator extends OverScrollBounceEffectDecoratorBase {


    public boolean isInAbsoluteStart() {
        return mViewAdapter.isInAbsoluteStart();
    }

    public boolean isInAbsoluteEnd() {
        return mViewAdapter.isInAbsoluteEnd();
    }

    public HorizontalOverScrollBounceEffectDecorator(IOverScrollDecoratorAdapter adapter) {
        // Defaults are dragRatioFwd 3, dragRatioBck 1, deceleration -72000 (-36 * 2000), an
        // unbounded distance, a duration of -1 and a scale of 1.
        this(adapter, 3, 1, -36 * 2000f, Float.MAX_VALUE, -1, 1);
    }

    public HorizontalOverScrollBounceEffectDecorator(IOverScrollDecoratorAdapter adapter, float maxOverScrollDistance, long wholeAnimationDuration) {
        this(adapter, 3, 1, -36 * 2000f, maxOverScrollDistance, wholeAnimationDuration, 1);
    }

    public HorizontalOverScrollBounceEffectDecorator(IOverScrollDecoratorAdapter adapter, float maxOverScrollDistance, long wholeAnimationDuration, float overScrollScale) {
        this(adapter, 3, 1, -36 * 2000f, maxOverScrollDistance, wholeAnimationDuration, overScrollScale);
    }

    public HorizontalOverScrollBounceEffectDecorator(IOverScrollDecoratorAdapter adapter, float dragRatioFwd, float dragRatioBck, float deceleration, float maxOverScrollDistance, long wholeAnimationDuration, float overScrollScale) {
        // The base expects deceleration first, so the arguments are reordered here.
        super(adapter, deceleration, dragRatioFwd, dragRatioBck, maxOverScrollDistance, wholeAnimationDuration, overScrollScale);
    }

    @Override
    protected MotionAttributes createMotionAttributes() {
        return new MotionAttributesHorizontal();
    }

    @Override
    protected AnimationAttributes createAnimationAttributes() {
        return new AnimationAttributesHorizontal();
    }

    @Override
    protected void translateView(View view, float value) {
        view.setTranslationX(value);
    }

    @Override
    protected void translateViewAndEvent(View view, float value, MotionEvent ev) {
        view.setTranslationX(value);
        ev.offsetLocation(value - ev.getX(0), 0);
    }

    protected static class MotionAttributesHorizontal extends MotionAttributes {
        @Override
        public boolean init(View view, MotionEvent event) {
            if (event.getHistorySize() == 0)
                return false;

            float deltaY = event.getY(0) - event.getHistoricalY(0, 0);
            float deltaX = event.getX(0) - event.getHistoricalX(0, 0);
            if (Math.abs(deltaX) < Math.abs(deltaY))
                return false;

            mAbsOffset = view.getTranslationX();
            mDeltaOffset = deltaX;
            mDir = mDeltaOffset > 0;

            return true;
        }
    }

    protected static class AnimationAttributesHorizontal extends AnimationAttributes {
        public AnimationAttributesHorizontal() {
            mProperty = View.TRANSLATION_X;
        }

        @Override
        protected void init(View view) {
            mAbsOffset = view.getTranslationX();
            mMaxOffset = view.getWidth();
        }
    }
}
