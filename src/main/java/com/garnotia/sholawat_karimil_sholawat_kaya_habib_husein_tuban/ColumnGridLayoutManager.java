/*
 * Sets a grid's column count from its RecyclerView's width. The count is chosen so each column's
 * width stays near the screen width divided by the current count. The count is recomputed when the
 * layout manager is attached to a RecyclerView. If the view has no width yet, a one-time
 * global-layout listener recomputes it once the view has been laid out. Only a weak reference to
 * the view is kept, and it is cleared when the view detaches.
 */
package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * No initializer, so a value stored by setSpanCount while the superclass constructor runs is
     * kept.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns defaultSpanCount unchanged when detached, before layout, or on screens that are not
     * large.
     */
    protected final int computeSpanCount(int defaultSpanCount) {

        int spanCount = defaultSpanCount;

        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView != null) {

            // A width of 0 means the view has not been laid out yet; the listener recomputes once
            // it has, and the default is returned for now.
            if (recyclerView.getWidth() == 0) {

                // Wait for the recycler view to initialise to get its width
                ViewTreeObserver observer = recyclerView.getViewTreeObserver();
                observer.addOnGlobalLayoutListener(new ViewTreeLayoutListener(recyclerView));
            }
            else {

                Context context = recyclerView.getContext();

                if (ScreenUtils.isLargeScreen(context)) {

                    // Width to use as a check when choosing a number of columns
                    int targetWidthPixels = ScreenUtils.getScreenWidthPixels(context) / defaultSpanCount;

                    int difference;
                    int minimumDifference = Integer.MAX_VALUE;
                    int previousDifference = Integer.MAX_VALUE;
                    int newSpanCount;

                    final int recyclerViewWidthPixels = recyclerView.getWidth();

                    // Tries up to nine counts, from the default to the default plus 8; it never
                    // returns fewer columns than the default.
                    for (int i = 0; i < 9; i++) {
                        newSpanCount = defaultSpanCount + i;
                        difference = Math.abs(recyclerViewWidthPixels / newSpanCount - targetWidthPixels);
                        if (difference < minimumDifference) {
                            minimumDifference = difference;
                            spanCount = newSpanCount;
                        }
                        else if (difference > previousDifference)
                        {
                            // We are starting to get worse so give up
                            break;
                        }
                        previousDifference = difference;
                    }
                }
            }
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {

        super.onAttachedToWindow(view);

        this.recyclerViewRef = new WeakReference<>(view);

        // setSpanCount stores the chosen count, so the next computation starts from it and can
        // pick only that count or more.
        this.setSpanCount(this.computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {

        super.onDetachedFromWindow(recyclerView, recycler);

        // With the reference cleared, computeSpanCount returns its argument unchanged until the
        // manager is attached again.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {

        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    protected final class ViewTreeLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ViewTreeLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {

            View view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removes itself first so the recomputation runs once, not on every later layout
                // pass.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager)this.recyclerView.getLayoutManager();
            layoutManager.setSpanCount(
                    computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
