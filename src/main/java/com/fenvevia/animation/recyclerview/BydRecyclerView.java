/*
 * A RecyclerView with a linear layout whose edge pulls move the rows themselves. It installs a
 * BydRecyclerViewEdgeEffectCompat with no callback. On each touch cancel and each scroll step it
 * releases the last edge effect that factory created, so rows that were pulled start springing
 * back. The nested ViewHolder caches child views by id and owns lazily built spring animations
 * that return its itemView's translation to 0. The edge effects call its cancelAnim on pull,
 * startAnim on release and startAnimWithValue on an absorbed fling. Adapters must create this
 * ViewHolder type, because the edge effects cast each visible row's holder to it.
 */
package com.fenvevia.animation.recyclerview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EdgeEffect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvevia.animation.R;

import java.util.Optional;

/**
 * byd 滚动组件  <br>
 */
public class BydRecyclerView extends RecyclerView {

    private static final String TAG = "BydRecyclerView";
    // 边缘效果处理类
    private BydRecyclerViewEdgeEffectCompat mEdgeEffectFactory;

    public BydRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public BydRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Edge effect setup runs before the layout manager is chosen. A null attrs makes the
     * orientation read fall back to VERTICAL.
     */
    public BydRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Log.d(TAG, "BydRecyclerView()");
        init(context);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BydRecyclerView);
        // An android:orientation of HORIZONTAL gives a horizontal list. Any other value gives a
        // vertical, non-reversed list, including the default VERTICAL.
        int orientation = typedArray.getInt(R.styleable.BydRecyclerView_android_orientation, VERTICAL);
        if (orientation == HORIZONTAL) {
            setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, false));
        } else {
            setLayoutManager(new LinearLayoutManager(context, VERTICAL, false));
        }
        // The TypedArray goes back to the pool only after the orientation has been read from it.
        typedArray.recycle();
    }


    /**
     * The factory is kept in a field as well as installed, so resetTouch can reach the edge effect
     * it created last. setHasFixedSize(true) tells RecyclerView that changes to the adapter's
     * contents do not alter its own size.
     */
    private void init(Context context) {
        mEdgeEffectFactory = buildEdgeEffectFactory();
        setHasFixedSize(true);
        setEdgeEffectFactory(mEdgeEffectFactory);
    }

    private BydRecyclerViewEdgeEffectCompat buildEdgeEffectFactory() {
        return new BydRecyclerViewEdgeEffectCompat();
    }

    /**
     * On ACTION_CANCEL the factory's last edge effect is released before RecyclerView handles the
     * event, which starts the spring-back on the visible rows.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getAction();
        if (action == MotionEvent.ACTION_CANCEL) {
            resetTouch();
        }
        return super.onTouchEvent(e);
    }

    /**
     * Only the most recently created edge effect is released, because the factory keeps a single
     * reference that each createEdgeEffect call overwrites. The instanceof test is also false
     * while the field is null. The effect's onRelease starts each visible row's spring toward
     * translation 0.
     */
    private void resetTouch() {
        if (mEdgeEffectFactory instanceof BydRecyclerViewEdgeEffectCompat) {
            EdgeEffect edgeEffect = mEdgeEffectFactory.getEdgeEffect();
            if (edgeEffect != null) {
                edgeEffect.onRelease();
            }
        }
    }

    /**
     * Runs on each scroll step, so any row offset left by a pull starts springing back as soon as
     * the content actually scrolls.
     */
    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        resetTouch();
    }


    /**
     * recycle viewHolder <br>
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Child views found by id, filled lazily by getView; an id that is not found is not
         * stored.
         */
        private final SparseArray<View> views;
        private final Context context;
        private static final String TAG = "BydRecyclerView-ViewHolder";

        public ViewHolder(View itemView) {
            super(itemView);
            views = new SparseArray<>();
            context = itemView.getContext();
        }

        /**
         * Inflates layoutId using parent for layout params but without attaching to it, as
         * RecyclerView requires for item views.
         */
        public ViewHolder(Context context, ViewGroup parent, int layoutId) {
            this(LayoutInflater.from(context).inflate(layoutId, parent, false));
        }


        /**
         * Each spring is created on first use and reused after that. All three have no bounce and
         * a final position of 0, so starting one returns the itemView's translation to rest.
         */
        private SpringAnimation springAnimationXLow;
        private SpringAnimation springAnimationXMedium;
        private SpringAnimation springAnimationY;

        /**
         * The spring is chosen by exact match. A stiffnessX of exactly 1500f starts the medium
         * spring; any other value, such as the callback default 200f, starts the low-stiffness
         * one. The value itself is never set on a spring.
         */
        public void startAnim(boolean isHorizonTrans, float stiffnessX) {
            if (isHorizonTrans) {
                if (stiffnessX == 1500f) {
                    getSpringAnimationXMedium().start();
                } else {
                    getSpringAnimationXLow().start();
                }
            } else {
                getSpringAnimationY().start();
            }

        }

        /**
         * value is the start velocity in pixels per second. The horizontal case always uses the
         * low-stiffness spring, whatever spring startAnim would pick.
         */
        public void startAnimWithValue(boolean isHorizonTrans, float value) {
            if (isHorizonTrans) {
                getSpringAnimationXLow().setStartVelocity(value).start();
            } else {
                getSpringAnimationY().setStartVelocity(value).start();
            }
        }

        /**
         * Springs that were never built are skipped. A cancelled spring leaves the translation
         * where it stopped.
         */
        public void cancelAnim() {
            Optional.ofNullable(springAnimationXLow).ifPresent(springAnimation -> {
                springAnimation.cancel();
            });
            Optional.ofNullable(springAnimationXMedium).ifPresent(springAnimation -> {
                springAnimation.cancel();
            });
            Optional.ofNullable(springAnimationY).ifPresent(springAnimation -> {
                springAnimation.cancel();
            });
        }

        private SpringAnimation getSpringAnimationXLow() {
            if (null == springAnimationXLow) {
                springAnimationXLow = new SpringAnimation(itemView, SpringAnimation.TRANSLATION_X
                ).setSpring(new SpringForce()
                        .setFinalPosition(0f)
                        .setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY)
                        .setStiffness(SpringForce.STIFFNESS_LOW));
            }
            return springAnimationXLow;
        }

        private SpringAnimation getSpringAnimationXMedium() {
            if (null == springAnimationXMedium) {
                springAnimationXMedium = new SpringAnimation(itemView, SpringAnimation.TRANSLATION_X
                ).setSpring(new SpringForce()
                        .setFinalPosition(0f)
                        .setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY)
                        .setStiffness(1500f));
            }
            return springAnimationXMedium;
        }

        private SpringAnimation getSpringAnimationY() {
            if (null == springAnimationY) {
                springAnimationY = new SpringAnimation(itemView, SpringAnimation.TRANSLATION_Y
                ).setSpring(new SpringForce()
                        .setFinalPosition(0f)
                        .setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY)
                        .setStiffness(SpringForce.STIFFNESS_LOW));
            }
            return springAnimationY;
        }

        /**
         * The first lookup searches itemView and caches a hit, and later calls read the cache. A
         * missing id logs an error and returns null each time, searching again on every call. The
         * cast is unchecked, so asking for the wrong view type fails at the caller's assignment.
         */
        public <T extends View> T getView(int viewId) {
            View view = views.get(viewId);
            if (view == null) {
                view = itemView.findViewById(viewId);
                if (view == null) {
                    Log.e(TAG, "viewId not found id");
                    return null;
                }
                views.put(viewId, view);
            }
            return (T) view;
        }


    }
}
