package com.zenlatix.hor;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that adapts its span count to the width of the attached RecyclerView.
 */

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The count given to the constructor or to setSpanCount, the base for each recomputation. The
     * adapted count goes to the base class alone, so it never becomes the base.
     */
    protected int spanCount;
    /**
     * The reference is cleared on detach, so computeSpanCount then returns the base count
     * unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * @param context   Current context, will be used to access resources.
     * @param spanCount The number of columns in the grid.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Determines the number of grid spans. On tablets the span count is chosen so that the
     * column width comes closest to the screen width divided by the base count; otherwise
     * the base count is returned unchanged.
     * @param baseSpanCount The span count that will act as a base reference for any adaptive
     *                      computations
     */
    protected final int computeSpanCount(final int baseSpanCount) {
        // baseSpanCount must be positive, because it divides the screen width. The loop tries base
        // to base+8 and stops once the difference starts growing. For example, screen 1200 and
        // base 2 give a target of 600. With a view width of 1800, size 2 gives 300, size 3 gives 0
        // and size 4 gives 150, so the result is 3.
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return baseSpanCount;
        // The width is 0 before the first layout.
        if (recyclerView.getWidth() == 0) {
            // Recompute once the view has been laid out.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(recyclerView));
            return baseSpanCount;
        }
        final Context context = recyclerView.getContext();
        if (!DisplayUtils.isTablet(context)) return baseSpanCount;
        int result = baseSpanCount;
        int minDiff = Integer.MAX_VALUE;
        int prevDiff = Integer.MAX_VALUE;
        final int targetWidth = DisplayUtils.screenWidth(context) / baseSpanCount;
        for (int i = 0; i < 9; i++) {
            int size = baseSpanCount + i;
            int diff = Math.abs(recyclerView.getWidth() / size - targetWidth);
            if (diff < minDiff) {
                minDiff = diff;
                result = size;
            } else if (diff > prevDiff) {
                return result;
            }
            prevDiff = diff;
        }
        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // The count the grid was given is the base.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * The listener removes itself first, so it fires only once. Before API 16 the remover had
         * the older name.
         */
        @SuppressWarnings("deprecation")
        @Override public final void onGlobalLayout() {
            final RecyclerView view = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
