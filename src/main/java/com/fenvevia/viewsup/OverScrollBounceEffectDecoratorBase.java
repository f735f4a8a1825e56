package com.fenvevia.viewsup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.fenvevia.viewsup.adapters.IOverScrollDecoratorAdapter;

/**
 * Bounce over-scroll on one axis (the subclass names it): when the adapter's view rests at an
 * edge and the finger keeps pulling, the view itself is translated; on release it slides back
 * to where the pull began.
 * <ul>
 * <li>dragRatioFwd: finger pixels per view pixel while pulling away from the edge (3: the view
 * follows a third of the finger); dragRatioBck: the same while pushing back toward it.</li>
 * <li>deceleration (px/s², negative): what stops the view's release speed before the bounce
 * back.</li>
 * <li>maxOverScrollDistance: the largest offset a pull reaches; wholeAnimationDuration: the
 * bounce-back duration in ms (not above 0: it follows the offset, 200 to 800 ms);
 * overScrollScale: factor on every pulled offset.</li>
 * </ul>
 * The decorator listens to the view's touches from construction on, until {@link #detach()}.
 */
public abstract class OverScrollBounceEffectDecoratorBase implements IOverScrollDecor, View.OnTouchListener {

    /**
     * Bounds apply only when mMaxDuration is 0 or negative.
     */
    protected static final int MAX_BOUNCE_BACK_DURATION_MS = 800;
    protected static final int MIN_BOUNCE_BACK_DURATION_MS = 200;

    protected final IOverScrollDecoratorAdapter mViewAdapter;
    protected final OverScrollStartAttributes mStartAttr = new OverScrollStartAttributes();
    protected final IdleState mIdleState;
    protected final OverScrollingState mOverScrollingState;
    protected final BounceBackState mBounceBackState;
    /**
     * Always one of the three state objects below, which are created once and reused.
     */
    protected IDecoratorState mCurrentState;

    protected IOverScrollStateListener mStateListener = new ListenerStubs.OverScrollStateListenerStub();
    protected IOverScrollUpdateListener mUpdateListener = new ListenerStubs.OverScrollUpdateListenerStub();

    protected final float mDeceleration;
    protected final float mDragRatioFwd;
    protected final float mDragRatioBck;
    protected float mMaxDistance;
    protected long mMaxDuration;
    protected final float mScale;
    protected Interpolator mInterpolator = new DecelerateInterpolator();
    /** Release speed of the view in px/s, taken from the last move. */
    protected float mVelocity;

    protected static abstract class MotionAttributes {
        public float mAbsOffset;
        public float mDeltaOffset;
        /** true: the finger moves toward larger x or y, which pulls at the start edge. */
        public boolean mDir;

        protected abstract boolean init(View view, MotionEvent event);
    }

    protected static class OverScrollStartAttributes {
        /**
         * Id of the pointer at index 0 when the drag began; a different id there ends the drag.
         */
        protected int mPointerId;
        protected float mAbsOffset;
        protected boolean mDir;
    }

    protected static abstract class AnimationAttributes {
        public Property<View, Float> mProperty;
        public float mAbsOffset;
        public float mMaxOffset;

        protected abstract void init(View view);
    }

    protected interface IDecoratorState {
        boolean handleMoveTouchEvent(MotionEvent event);

        boolean handleUpOrCancelTouchEvent(MotionEvent event);

        int getStateId();

        void handleEntryTransition(IDecoratorState fromState);
    }

    public OverScrollBounceEffectDecoratorBase(IOverScrollDecoratorAdapter adapter, float deceleration, float dragRatioFwd,
                                               float dragRatioBck, float maxOverScrollDistance,
                                               long wholeAnimationDuration, float overScrollScale) {
        mViewAdapter = adapter;
        mDeceleration = deceleration;
        mDragRatioFwd = dragRatioFwd;
        mDragRatioBck = dragRatioBck;
        mMaxDistance = maxOverScrollDistance;
        mMaxDuration = wholeAnimationDuration;
        mScale = overScrollScale;
        // The states' field initializers call createMotionAttributes and createAnimationAttributes
        // here, inside the base constructor, before subclass fields are set; those methods must
        // not rely on them.
        mIdleState = new IdleState();
        mOverScrollingState = new OverScrollingState();
        mBounceBackState = new BounceBackState();
        mCurrentState = mIdleState;
        // Last, so no touch arrives before the states exist. It replaces any OnTouchListener the
        // view already had.
        attach();
    }

    protected abstract MotionAttributes createMotionAttributes();

    protected abstract AnimationAttributes createAnimationAttributes();

    protected abstract void translateView(View view, float value);

    protected abstract void translateViewAndEvent(View view, float value, MotionEvent ev);

    /**
     * ACTION_DOWN and pointer events return false, so the view's own handling still sees them.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                return mCurrentState.handleMoveTouchEvent(event);
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                return mCurrentState.handleUpOrCancelTouchEvent(event);
        }
        return false;
    }

    protected void attach() {
        getView().setOnTouchListener(this);
        // Turns off the platform's edge glow while the bounce is active; detach() sets ALWAYS, not
        // the mode the view had before.
        getView().setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    public void detach() {
        getView().setOnTouchListener(null);
        getView().setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }

    @Override
    public View getView() {
        return mViewAdapter.getView();
    }

    @Override
    public void setOverScrollStateListener(IOverScrollStateListener listener) {
        // Null becomes a stub, so listener calls never need a null check.
        mStateListener = listener != null ? listener : new ListenerStubs.OverScrollStateListenerStub();
    }

    @Override
    public void setOverScrollUpdateListener(IOverScrollUpdateListener listener) {
        mUpdateListener = listener != null ? listener : new ListenerStubs.OverScrollUpdateListenerStub();
    }

    @Override
    public void setMaxDuration(long duration) {
        // Read only when a bounce-back animator is built, so an animation already running keeps
        // its old duration.
        mMaxDuration = duration;
    }

    @Override
    public int getCurrentState() {
        return mCurrentState.getStateId();
    }

    @Override
    public void setCustomInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    @Override
    public void setMaxDistance(float distance) {
        mMaxDistance = distance;
    }

    @Override
    public void setCanRebound(boolean canRebound) {
        mViewAdapter.setCanRebound(canRebound);
    }

    /**
     * The new state is current before its entry handler runs, so getCurrentState() inside a state
     * listener already reports it.
     */
    protected void issueStateTransition(IDecoratorState state) {
        IDecoratorState oldState = mCurrentState;
        mCurrentState = state;
        mCurrentState.handleEntryTransition(oldState);
    }

    /**
     * At rest: a move that pulls past an edge the adapter reports (and permits) starts the drag.
     */
    protected class IdleState implements IDecoratorState {
        final MotionAttributes mMoveAttr = createMotionAttributes();

        @Override
        public int getStateId() {
            return IOverScrollState.STATE_IDLE;
        }

        @Override
        public boolean handleMoveTouchEvent(MotionEvent event) {
            final View view = getView();
            if (!mMoveAttr.init(view, event)) {
                return false;
            }
            // mDir true pulls at the start edge, so each edge accepts only the direction that
            // pulls away from it.
            if ((mViewAdapter.isInAbsoluteStart() && mMoveAttr.mDir && mViewAdapter.preConditionStart())
                    || (mViewAdapter.isInAbsoluteEnd() && !mMoveAttr.mDir && mViewAdapter.preConditionEnd())) {
                mStartAttr.mPointerId = event.getPointerId(0);
                mStartAttr.mAbsOffset = mMoveAttr.mAbsOffset;
                mStartAttr.mDir = mMoveAttr.mDir;
                issueStateTransition(mOverScrollingState);
                // The same move becomes the first drag step, so the pull does not lose that event.
                return mOverScrollingState.handleMoveTouchEvent(event);
            }
            return false;
        }

        @Override
        public boolean handleUpOrCancelTouchEvent(MotionEvent event) {
            return false;
        }

        @Override
        public void handleEntryTransition(IDecoratorState fromState) {
            mStateListener.onOverScrollStateChange(OverScrollBounceEffectDecoratorBase.this, fromState.getStateId(), getStateId());
        }
    }

    /**
     * Dragging: the view follows the finger at the drag ratio, up to the max distance; moving back
     * past the start offset ends the drag.
     */
    protected class OverScrollingState implements IDecoratorState {
        final MotionAttributes mMoveAttr = createMotionAttributes();
        int mCurrDragState;

        @Override
        public int getStateId() {
            return mCurrDragState;
        }

        @Override
        public boolean handleMoveTouchEvent(MotionEvent event) {
            // Another pointer at index 0 (the first finger was lifted) releases the view.
            if (mStartAttr.mPointerId != event.getPointerId(0)) {
                issueStateTransition(mBounceBackState);
                return true;
            }
            final View view = getView();
            if (!mMoveAttr.init(view, event)) {
                return true;
            }
            // Example: a 30 px finger move with scale 1 and ratio 3 moves the view 10 px.
            float deltaOffset = mMoveAttr.mDeltaOffset * mScale
                    / (mMoveAttr.mDir == mStartAttr.mDir ? mDragRatioFwd : mDragRatioBck);
            float newOffset = mMoveAttr.mAbsOffset + deltaOffset;
            // Pushing back past the start offset snaps the view there, reports offset 0 and goes
            // idle. The event is adjusted and passed on so the view can scroll normally.
            if ((mStartAttr.mDir && !mMoveAttr.mDir && newOffset <= mStartAttr.mAbsOffset)
                    || (!mStartAttr.mDir && mMoveAttr.mDir && newOffset >= mStartAttr.mAbsOffset)) {
                translateViewAndEvent(view, mStartAttr.mAbsOffset, event);
                mUpdateListener.onOverScrollUpdate(OverScrollBounceEffectDecoratorBase.this, mCurrDragState, 0);
                issueStateTransition(mIdleState);
                return true;
            }
            // Example: start offset 0 and max distance 465 keep the offset within -465 to 465.
            newOffset = Math.max(mStartAttr.mAbsOffset - mMaxDistance, Math.min(mStartAttr.mAbsOffset + mMaxDistance, newOffset));
            if (view.getParent() != null) {
                // Stops the parent from taking over the gesture while the view is being pulled.
                view.getParent().requestDisallowInterceptTouchEvent(true);
            }
            long dt = event.getEventTime() - event.getHistoricalEventTime(0);
            // A move with no time gap keeps the previous velocity instead of dividing by zero.
            // Example: 10 px over 16 ms gives 625 px/s.
            if (dt > 0) {
                mVelocity = deltaOffset * 1000f / dt;
            }
            translateView(view, newOffset);
            mUpdateListener.onOverScrollUpdate(OverScrollBounceEffectDecoratorBase.this, mCurrDragState, newOffset);
            return true;
        }

        @Override
        public boolean handleUpOrCancelTouchEvent(MotionEvent event) {
            issueStateTransition(mBounceBackState);
            // Returns false so the up or cancel still reaches the view.
            return false;
        }

        @Override
        public void handleEntryTransition(IDecoratorState fromState) {
            mCurrDragState = mStartAttr.mDir ? IOverScrollState.STATE_DRAG_START_SIDE : IOverScrollState.STATE_DRAG_END_SIDE;
            mStateListener.onOverScrollStateChange(OverScrollBounceEffectDecoratorBase.this, fromState.getStateId(), getStateId());
        }
    }

    /**
     * Released: the view's speed runs out against the deceleration, then the view slides back to
     * the start offset; at the end the decorator is idle again.
     */
    protected class BounceBackState extends AnimatorListenerAdapter implements IDecoratorState, ValueAnimator.AnimatorUpdateListener {
        final AnimationAttributes mAnimAttributes = createAnimationAttributes();

        @Override
        public int getStateId() {
            return IOverScrollState.STATE_BOUNCE_BACK;
        }

        @Override
        public void handleEntryTransition(IDecoratorState fromState) {
            mStateListener.onOverScrollStateChange(OverScrollBounceEffectDecoratorBase.this, fromState.getStateId(), getStateId());
            Animator animator = createAnimator();
            animator.addListener(this);
            animator.start();
        }

        @Override
        public boolean handleMoveTouchEvent(MotionEvent event) {
            // Touches are swallowed until the animation ends.
            return true;
        }

        @Override
        public boolean handleUpOrCancelTouchEvent(MotionEvent event) {
            return true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Also reached after a cancel, since the animator calls onAnimationEnd then as well.
            issueStateTransition(mIdleState);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            mUpdateListener.onOverScrollUpdate(OverScrollBounceEffectDecoratorBase.this, IOverScrollState.STATE_BOUNCE_BACK, (Float) animation.getAnimatedValue());
        }

        protected Animator createAnimator() {
            final View view = getView();
            mAnimAttributes.init(view);
            // A release toward the edge (or without speed) slides back at once.
            if (mVelocity == 0f || (mVelocity < 0 && mStartAttr.mDir) || (mVelocity > 0 && !mStartAttr.mDir) || mDeceleration >= 0) {
                return createBounceBackAnimator(mAnimAttributes.mAbsOffset);
            }
            float speed = Math.abs(mVelocity);
            // Example: 2000 px/s at -10000 px/s² takes 200 ms and travels 2000² / 20000 = 200 px.
            float slowdownDuration = speed / -mDeceleration * 1000f;
            float slowdownDistance = Math.signum(mVelocity) * speed * speed / (-2 * mDeceleration);
            float slowdownEndOffset = mAnimAttributes.mAbsOffset + slowdownDistance;
            // The slowdown is kept within the same range as the drag.
            slowdownEndOffset = Math.max(mStartAttr.mAbsOffset - mMaxDistance, Math.min(mStartAttr.mAbsOffset + mMaxDistance, slowdownEndOffset));
            ObjectAnimator slowdownAnim = ObjectAnimator.ofFloat(view, mAnimAttributes.mProperty, slowdownEndOffset);
            slowdownAnim.setDuration((long) slowdownDuration);
            slowdownAnim.setInterpolator(mInterpolator);
            slowdownAnim.addUpdateListener(this);
            AnimatorSet wholeAnim = new AnimatorSet();
            // The slowdown runs first, then the slide back; both report through onAnimationUpdate.
            wholeAnim.playSequentially(slowdownAnim, createBounceBackAnimator(slowdownEndOffset));
            return wholeAnim;
        }

        protected ObjectAnimator createBounceBackAnimator(float startOffset) {
            long duration = mMaxDuration;
            if (duration <= 0) {
                float maxOffset = mAnimAttributes.mMaxOffset > 0 ? mAnimAttributes.mMaxOffset : 1;
                // Example: mMaxDuration 0, offset 150 and max offset 300 give 400 ms. An offset of
                // 30 gives 80 ms, which is raised to 200. A max offset of 0 or less is treated as
                // 1.
                duration = Math.max((long) (Math.abs(startOffset) / maxOffset * MAX_BOUNCE_BACK_DURATION_MS), MIN_BOUNCE_BACK_DURATION_MS);
            }
            // The slide always ends at the offset where the pull began.
            ObjectAnimator bounceBackAnim = ObjectAnimator.ofFloat(getView(), mAnimAttributes.mProperty, mStartAttr.mAbsOffset);
            bounceBackAnim.setDuration(duration);
            bounceBackAnim.setInterpolator(mInterpolator);
            bounceBackAnim.addUpdateListener(this);
            return bounceBackAnim;
        }
    }
}
