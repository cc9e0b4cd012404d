/*
 * Holders passed to animateAdd and animateRemove are queued, and runPendingAnimations turns each
 * into a translationY ObjectAnimator tracked in mRunning. When an animator ends, the holder is
 * reset and reported finished, and once both queues and mRunning are empty the overall finish is
 * dispatched. endAnimation settles a single holder whether it is queued or running.
 */
package de.quavanex.app.frontend.animators;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Slides added rows in from the bottom of the RecyclerView and removed rows out to it. Moves and
 * changes are not animated.
 */
public class SlideInOutBottomItemAnimator extends SimpleItemAnimator {

    private final RecyclerView mRecyclerView;
    private final ArrayList<RecyclerView.ViewHolder> mPendingAdds = new ArrayList<>();
    private final ArrayList<RecyclerView.ViewHolder> mPendingRemoves = new ArrayList<>();
    /**
     * Animators started but not yet ended, keyed by holder; isRunning depends on it.
     */
    private final HashMap<RecyclerView.ViewHolder, Animator> mRunning = new HashMap<>();

    public SlideInOutBottomItemAnimator(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        // Starts a full list height below its place, so it slides up into view from beyond the
        // bottom edge.
        holder.itemView.setTranslationY(mRecyclerView.getHeight());
        mPendingAdds.add(holder);
        // Returning true makes RecyclerView call runPendingAnimations for the queued holder.
        return true;
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        mPendingRemoves.add(holder);
        return true;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        endAnimation(holder);
        // Reported finished at once and false returned, so the row jumps to its new place without
        // animation.
        dispatchMoveFinished(holder);
        return false;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
                                 int fromLeft, int fromTop, int toLeft, int toTop) {
        endAnimation(oldHolder);
        dispatchChangeFinished(oldHolder, true);
        if (newHolder != null && newHolder != oldHolder) {
            endAnimation(newHolder);
            dispatchChangeFinished(newHolder, false);
        }
        return false;
    }

    /**
     * Copies and clears both queues first, so each holder is no longer pending once its animator
     * is registered, and isRunning is decided by mRunning alone.
     */
    @Override
    public void runPendingAnimations() {
        ArrayList<RecyclerView.ViewHolder> removes = new ArrayList<>(mPendingRemoves);
        ArrayList<RecyclerView.ViewHolder> adds = new ArrayList<>(mPendingAdds);
        mPendingRemoves.clear();
        mPendingAdds.clear();
        for (RecyclerView.ViewHolder holder : removes) {
            slide(holder, mRecyclerView.getHeight(), getRemoveDuration(), false);
        }
        for (RecyclerView.ViewHolder holder : adds) {
            slide(holder, 0, getAddDuration(), true);
        }
    }

    private void slide(final RecyclerView.ViewHolder holder, float toY, long duration, final boolean add) {
        Animator animator = ObjectAnimator.ofFloat(holder.itemView, View.TRANSLATION_Y, toY).setDuration(duration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Dropped before dispatching, so the check in dispatchFinishedWhenDone sees this
                // holder as done.
                mRunning.remove(holder);
                // Resets the offset, so a removed view that gets recycled is not left below the
                // list.
                holder.itemView.setTranslationY(0);
                if (add) {
                    dispatchAddFinished(holder);
                } else {
                    dispatchRemoveFinished(holder);
                }
                dispatchFinishedWhenDone();
            }
        });
        mRunning.put(holder, animator);
        animator.start();
    }

    private void dispatchFinishedWhenDone() {
        if (!isRunning()) dispatchAnimationsFinished();
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        Animator animator = mRunning.get(holder);
        // end() jumps to the final value and runs onAnimationEnd, which does the cleanup and
        // dispatch for running holders.
        if (animator != null) animator.end();
        if (mPendingAdds.remove(holder)) {
            holder.itemView.setTranslationY(0);
            dispatchAddFinished(holder);
            dispatchFinishedWhenDone();
        } else if (mPendingRemoves.remove(holder)) {
            dispatchRemoveFinished(holder);
            dispatchFinishedWhenDone();
        }
    }

    @Override
    public void endAnimations() {
        // Iterates over copies because endAnimation removes entries from these collections.
        for (RecyclerView.ViewHolder holder : new ArrayList<>(mRunning.keySet())) endAnimation(holder);
        for (RecyclerView.ViewHolder holder : new ArrayList<>(mPendingAdds)) endAnimation(holder);
        for (RecyclerView.ViewHolder holder : new ArrayList<>(mPendingRemoves)) endAnimation(holder);
        dispatchAnimationsFinished();
    }

    @Override
    public boolean isRunning() {
        return !mPendingAdds.isEmpty() || !mPendingRemoves.isEmpty() || !mRunning.isEmpty();
    }
}
