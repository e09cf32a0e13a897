package com.welrator.masterankenaringerolpanjangoffline;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * <code>GridLayoutManager</code> that adapts its span count to the width of the attached
 * <code>RecyclerView</code>, so that the column width stays close to a reference width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference, so the layout manager does not keep a detached view alive. It is cleared
     * in onDetachedFromWindow.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    /**
     * Mirrors the last value passed to setSpanCount.
     */
    protected int spanCount;

    /**
     * The constructor's span count, the base of every computation, so that a recompute for the
     * same width gives the same count.
     */
    protected final int baseSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        baseSpanCount = spanCount;
    }

    /**
     * Computes the span count for the current width of the recycler view.
     * @param spanCount the base span count
     * @return the new spanCount
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView rv = recyclerView.get();
        if (rv == null) {
            return spanCount;
        }
        // Before the first layout the width is 0. A one-shot listener repeats the computation once
        // a width exists.
        if (rv.getWidth() == 0) {
            // not laid out yet: recompute once the layout is done
            rv.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountListener(rv));
            return spanCount;
        }
        Context context = rv.getContext();
        if (DisplayUtils.useAdaptiveColumns(context)) {
            int currentWidth = rv.getWidth();
            final int targetWidth = DisplayUtils.getReferenceWidth(context) / spanCount;
            int columns = spanCount;
            int smallestDifference = Integer.MAX_VALUE;
            int lastDifference = Integer.MAX_VALUE;
            // Tries from the base count up to base + 8 columns and stops as soon as the difference
            // grows. Example: width 1200, reference 600 and base 2 give a target of 300. Three
            // columns differ by 100, four by 0, and five by 60, so the loop stops and returns 4.
            for (int i = 0; i < 9; ++i) {
                int proposedColumnCount = spanCount + i;
                int difference = Math.abs(currentWidth / proposedColumnCount - targetWidth);
                if (difference < smallestDifference) {
                    smallestDifference =  difference;
                    columns = proposedColumnCount;
                } else if (difference > lastDifference) {
                    break;
                }
                lastDifference = difference;
            }
            return columns;
        } else {
            return spanCount;
        }
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it fires only once. The older method name is
            // the only one available below API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)this.recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(baseSpanCount));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerView = new WeakReference<>(view);
        setSpanCount(computeSpanCount(baseSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

}
