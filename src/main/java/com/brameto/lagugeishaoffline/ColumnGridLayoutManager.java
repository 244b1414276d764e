/*
 * A GridLayoutManager that treats the span count it is given as a base column count and, once
 * attached to a RecyclerView with adaptive layout, switches to the count whose column width is
 * closest to a reference width divided by that base. The requested base lives in columnCount,
 * while computed counts go straight to super.setSpanCount so they never overwrite it. If the view
 * has no width yet, a one-shot global layout listener repeats the computation after layout; the
 * view is held weakly and cleared on detach.
 */
package com.brameto.lagugeishaoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The base count most recently requested through setSpanCount, never a computed one.
     */
    protected int columnCount;
    /**
     * Weak, so the manager does not keep a detached view alive; while empty, computeSpanCount
     * returns the base unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so it runs once; before API 16 only the older
            // method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls the superclass directly, so columnCount keeps the requested base.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        columnCount = spanCount;
    }

    protected final int computeSpanCount(int baseSpanCount) {
        RecyclerView view = recyclerView.get();
        if (view == null) {
            return baseSpanCount;
        }
        // A width of 0 means the view has not been laid out yet, so the base is used for now and a
        // listener is registered to compute again after layout.
        if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(view));
            return baseSpanCount;
        }
        Context context = view.getContext();
        if (ScreenUtils.isAdaptiveLayout(context)) {
            int width = view.getWidth();
            // Example: reference width 1080 and base 3 give a target of 360; with width 1600, 3
            // columns give 533 (off by 173), 4 give 400 (off 40), 5 give 320 (off 40, not better),
            // 6 give 266 (off 94, worse than before), so 4 is returned.
            int targetColumnWidth = ScreenUtils.getReferenceWidth(context) / baseSpanCount;
            int bestDifference = Integer.MAX_VALUE;
            int bestSpanCount = baseSpanCount;
            int previousDifference = Integer.MAX_VALUE;
            // Try up to 9 extra columns, picking the count whose column width is closest to the target.
            for (int extra = 0; extra < 9; extra++) {
                int candidate = baseSpanCount + extra;
                int difference = Math.abs(width / candidate - targetColumnWidth);
                if (difference < bestDifference) {
                    bestSpanCount = candidate;
                    bestDifference = difference;
                } else if (difference > previousDifference) {
                    return bestSpanCount;
                }
                previousDifference = difference;
            }
            return bestSpanCount;
        }
        return baseSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<>(recyclerView);
        // The computed count bypasses the override, so columnCount stays the requested base.
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Clearing the reference makes later computations return the base until the manager is
        // attached again.
        this.recyclerView = new WeakReference<>(null);
    }
}
