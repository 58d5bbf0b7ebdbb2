/*
 * A grid layout manager that, when adaptive columns are turned on in the theme settings, raises
 * the requested span count so each column's width comes closest to a base width divided by the
 * requested count. The span count is worked out when the manager attaches to its RecyclerView; if
 * the view has no width yet, a one-time global layout listener works it out again once layout
 * gives it one.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the manager does not keep a detached view alive; it is empty while detached, and
     * calculateSpanCount then returns the requested count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    protected int spanCount;
    /**
     * Every recalculation starts from the constructor's count, not from the current one, so
     * repeated layouts give the same result.
     */
    final int requestedSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        requestedSpanCount = spanCount;
    }

    protected final int calculateSpanCount(int givenSpanCount) {

        RecyclerView recycler = recyclerRef.get();

        if (recycler == null) {
            return givenSpanCount;
        }

        if (recycler.getWidth() == 0) {
            // not laid out yet: recalculate once the width is known
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanUpdater(recycler));
            return givenSpanCount;
        }

        Context context = recycler.getContext();
        if (ThemeUtils.isAdaptiveColumns(context)) {
            int recyclerWidth = recycler.getWidth();
            // Example: base width 1200 with 2 requested gives an ideal of 600; for a width of
            // 1900, 2 columns give 950 (diff 350), 3 give 633 (diff 33), and 4 give 475 (diff 125,
            // worse than 33), so the loop returns 3.
            int idealWidth = ThemeUtils.getBaseWidth(context) / givenSpanCount;
            int minSpanDiff = Integer.MAX_VALUE;
            int bestSpanCount = givenSpanCount;
            int previousSpanDiff = Integer.MAX_VALUE;

            // try up to nine larger span counts, stopping once the column width drifts away again
            for (int i = 0; i < 9; i++) {
                final int spanCount = givenSpanCount + i;
                final int spanDiff = Math.abs(recyclerWidth / spanCount - idealWidth);
                if (spanDiff < minSpanDiff) {
                    bestSpanCount = spanCount;
                    minSpanDiff = spanDiff;
                } else if (spanDiff > previousSpanDiff) {
                    return bestSpanCount;
                }
                previousSpanDiff = spanDiff;
            }

            return bestSpanCount;
        } else {
            return givenSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        // Sets the span count as soon as the view is known; a zero width here sets the requested
        // count until the listener runs.
        setSpanCount(calculateSpanCount(requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {

            this.recyclerView = recyclerView;

        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once; below Jelly Bean only the
            // older method name is available.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Reads the view's current manager so the new count goes to whichever grid manager the
            // view holds at that point.
            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();

            int updatedSpanCount = calculateSpanCount(requestedSpanCount);
            manager.setSpanCount(updatedSpanCount);
        }
    }
}
