package com.telsara.music.KoffiOlomide;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid that recomputes its span count from the RecyclerView's width each time it is attached to
 * a window.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the layout manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Holds the last value passed to setSpanCount. Each computation uses it as the minimum, so a
     * result feeds into the next attach and the count never drops below it.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);

        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Computes a suitable {@code spanCount} value for the grid. On tablets, picks the span count
     * (from {@code minimumSpanCount} up to 8 more) whose column width is closest to the screen
     * width divided by {@code minimumSpanCount}.
     * @param minimumSpanCount the smallest span count to consider.
     * @return the computed {@code spanCount} for the current orientation.
     */
    protected final int computeSpanCount(final int minimumSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return minimumSpanCount;

        // Width is 0 before the first layout. A new one-shot listener is added every time this
        // branch runs.
        if (recyclerView.getWidth() == 0) {
            // Can't compute any suitable span count yet, so return default,
            // and try to update it later, one time only:
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanUpdateListener(recyclerView));
            return minimumSpanCount;
        }

        Context recyclerViewContext = recyclerView.getContext();
        if (DisplayUtils.isTablet(recyclerViewContext)) {
            // Tries minimumSpanCount through minimumSpanCount + 8.
            int spanLimit = 9;
            // minimumSpanCount must be at least 1, or this divides by zero. Example: screen 1280,
            // minimum 4 gives a target of 320. A view width of 1280 then gives span 4, error 0.
            // Span 5 gives width 256, error 64, which is worse, so 4 is returned.
            int desiredMinimumWidth = DisplayUtils.getScreenWidth(recyclerViewContext) / minimumSpanCount;

            int minError = Integer.MAX_VALUE;
            int bestSpanCount = minimumSpanCount;
            int previousError = minError;
            for (int i = 0; i < spanLimit; ++i) {
                int spanCount = minimumSpanCount + i;
                int recyclerViewWidth = recyclerView.getWidth();
                int spanWidth = recyclerViewWidth / spanCount;
                int error = Math.abs(spanWidth - desiredMinimumWidth);

                // If this is a better span count, make it your current best and go again
                // _If it's worse than the previous one, we don't need to look any further_, just return the best span count:
                if (error < minError) {
                    minError = error;
                    bestSpanCount = spanCount;
                } else if (error > previousError) {
                    return bestSpanCount;
                }
                previousError = error;
            }

            return bestSpanCount;
        } else {
            // Phone
            return minimumSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener implements
            ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;
        // The observer this listener is added to. After a detach, the view hands out another one.
        private ViewTreeObserver observer;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
            this.observer = recyclerView.getViewTreeObserver();
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself on its first callback, so the span is recomputed only
            // once per zero-width attempt.

            // Remove the listener so the update runs only once:
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                observer.removeGlobalOnLayoutListener(this);
            else
                observer.removeOnGlobalLayoutListener(this);

            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(spanCount));
        }
    }
}
