/*
 * Builds edge effects for a RecyclerView that move the visible rows. A pull adds an offset to each
 * row's translation along the scroll axis, a release springs each row back to 0, and an absorbed
 * fling starts each row's spring with a velocity. An optional callback can switch off pull,
 * release or absorb handling and supplies the X stiffness; with no callback all three run and 200f
 * is used. The last effect created is kept for BydRecyclerView, which releases it on scroll and on
 * touch cancel.
 */
package com.fenvevia.animation.recyclerview;

import android.util.Log;
import android.view.View;
import android.widget.EdgeEffect;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 边缘效果   <br>
 */
public class BydRecyclerViewEdgeEffectCompat extends RecyclerView.EdgeEffectFactory {

    private static final String TAG = "BydRecyclerViewEdgeEffect";
    private final CardEdgeEffectCallBack mEdgeEffectCallBack;


    /**
     * Overwritten by every createEdgeEffect call, so it holds the effect for whichever edge was
     * created last.
     */
    private EdgeEffect edgeEffect;

    public EdgeEffect getEdgeEffect() {
        return edgeEffect;
    }

    public BydRecyclerViewEdgeEffectCompat() {
        this(null);
    }

    /**
     * A null callback is allowed and means every handler runs.
     */
    public BydRecyclerViewEdgeEffectCompat(CardEdgeEffectCallBack edgeEffectCallBack) {
        this.mEdgeEffectCallBack = edgeEffectCallBack;
    }

    /**
     * Each default keeps its handler on. Returning false makes the matching EdgeEffect method
     * return without touching any row.
     */
    public interface CardEdgeEffectCallBack {
        default boolean isOnPull() {
            return true;
        }

        default boolean isOnRelease() {
            return true;
        }

        /**
         * Passed to ViewHolder.startAnim, where only an exact 1500f picks the medium spring and
         * any other value picks the low-stiffness one.
         */
        default float getStiffnessX() {
            return 200f;
        }

        default boolean isOnAbsorb() {
            return true;
        }
    }

    @NonNull
    @Override
    public EdgeEffect createEdgeEffect(@NonNull  RecyclerView view, int direction) {
        Log.d(TAG, "createEdgeEffect: " + direction);
        // Captures view and direction, so each effect acts only on the RecyclerView and the edge
        // it was created for.
        edgeEffect = new EdgeEffect(view.getContext()) {
            // A pull offset is half of the pull fraction times the view size; an absorbed velocity
            // is scaled by 0.8.
            final float OVERSCROLL_TRANSLATION_MAGNITUDE = 0.5f;
            final float FLING_TRANSLATION_MAGNITUDE = 0.8f;

            // Neither pull overload calls super, so the platform effect's own pull state is not
            // updated.
            @Override
            public void onPull(float deltaDistance) {
                Log.d(TAG, "onPull111: " + deltaDistance);
                if (mEdgeEffectCallBack != null && !mEdgeEffectCallBack.isOnPull()) {
                    return;
                }

                handlePull(deltaDistance);

            }

            // Same as the one-argument pull; displacement is not used.
            @Override
            public void onPull(float deltaDistance, float displacement) {
                Log.d(TAG, "onPull222: " + deltaDistance);
                if (mEdgeEffectCallBack != null && !mEdgeEffectCallBack.isOnPull()) {
                    return;
                }
                handlePull(deltaDistance);
            }

            private void handlePull(float deltaDistance) {
                // Pulls at the top and left edges push rows in the positive direction, and pulls
                // at the bottom and right push them in the negative. For example, width 1080 and
                // delta 0.02 on the right edge give -1 * 1080 * 0.02 * 0.5 = -10.8 px added to
                // translationX.
                int sign = (direction == DIRECTION_TOP || direction == DIRECTION_LEFT) ? 1 : -1;
                final RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
                if (layoutManager != null) {
                    int childCount = layoutManager.getChildCount();
                    // The axis follows the layout manager's scroll direction, not the edge.
                    boolean canScrollHorizontally = view.getLayoutManager().canScrollHorizontally();
                    for (int i = 0; i < childCount; i++) {
                        View child = layoutManager.getChildAt(i);
                        if (child != null) {
                            // Holders must be BydRecyclerView.ViewHolder, or this cast throws
                            // ClassCastException.
                            BydRecyclerView.ViewHolder childViewHolder = (BydRecyclerView.ViewHolder) view.getChildViewHolder(child);
                            // A running spring is cancelled first so it does not overwrite the
                            // offset the finger is setting.
                            childViewHolder.cancelAnim();
                            if (canScrollHorizontally) {
                                float translationX = childViewHolder.itemView.getTranslationX();
                                final float translationXDelta = sign * view.getWidth() * deltaDistance * OVERSCROLL_TRANSLATION_MAGNITUDE;
                                childViewHolder.itemView.setTranslationX(translationX + translationXDelta);
                            } else {
                                float translationY = childViewHolder.itemView.getTranslationY();
                                final float translationYDelta = sign * view.getHeight() * deltaDistance * OVERSCROLL_TRANSLATION_MAGNITUDE;
                                childViewHolder.itemView.setTranslationY(translationY + translationYDelta);
                            }
                        }
                    }
                }
            }

            @Override
            public void onRelease() {
                Log.d(TAG, "onRelease()  ");
                // Runs when there is no callback or the callback allows release.
                if ((mEdgeEffectCallBack == null || mEdgeEffectCallBack.isOnRelease())) {
                    final RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
                    if (layoutManager != null) {
                        int childCount = layoutManager.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            View child = layoutManager.getChildAt(i);
                            if (child != null) {
                                BydRecyclerView.ViewHolder childViewHolder = (BydRecyclerView.ViewHolder) view.getChildViewHolder(child);
                                // The axis comes from the row's own translationX being non-zero,
                                // not from the layout direction. The stiffness is 200f when there
                                // is no callback.
                                childViewHolder.startAnim(childViewHolder.itemView.getTranslationX() != 0,
                                        mEdgeEffectCallBack == null ? 200f : mEdgeEffectCallBack.getStiffnessX());
                            }
                        }
                    }
                }
            }

            @Override
            public void onAbsorb(int velocity) {
                Log.d(TAG, "onAbsorb()   velocity=" + velocity);
                if (mEdgeEffectCallBack != null && !mEdgeEffectCallBack.isOnAbsorb()) {
                    return;
                }
                // The sign follows the edge as in handlePull, and velocity keeps its own sign. For
                // example, velocity 2500 at the top edge gives a start velocity of 2000, so each
                // row moves down before its spring settles it back at 0.
                final int sign = (direction == DIRECTION_TOP || direction == DIRECTION_LEFT) ? 1 : -1;
                final float translationRDelta = sign * velocity * FLING_TRANSLATION_MAGNITUDE;
                final RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
                if (layoutManager != null) {
                    int childCount = layoutManager.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = layoutManager.getChildAt(i);
                        if (child != null) {
                            BydRecyclerView.ViewHolder childViewHolder = (BydRecyclerView.ViewHolder) view.getChildViewHolder(child);
                            // Horizontal lists always use the low-stiffness spring here.
                            childViewHolder.startAnimWithValue(view.getLayoutManager().canScrollHorizontally(),
                                    translationRDelta);
                        }
                    }
                }
            }
        };

        return edgeEffect;
    }
}
